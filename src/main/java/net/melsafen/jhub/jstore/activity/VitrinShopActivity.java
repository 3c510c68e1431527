/*
 * Shows a vitrin screen whose id comes from the third path segment of the launching URI.
 * applyThemeFromIntent sets the GLOBAL theme and stores that id, and getScreenId returns it.
 * buildVitrinRow wraps the loaded screen in one row titled with the app name and tagged with that
 * id; no default row is supplied.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.widget.TextView;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonVitrinRow;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName(value = "VitrinShop")
public class VitrinShopActivity extends VitrinSlidingActivity {

    private String ident;

    @Override
    public SonComplexRow buildVitrinRow(SonComplexScreen screen) {
        SonComplexRow complexRow = new SonComplexRow();

        SonVitrinRow vitrinRow = new SonVitrinRow();
        vitrinRow.setTitle(getString(R.string.app_name));
        vitrinRow.setIdent(getScreenId());
        vitrinRow.setSonComplexScreen(screen);

        complexRow.setVitrinRow(vitrinRow);

        return complexRow;
    }

    @Override
    public SonComplexRow buildDefaultRow() {
        return null;
    }

    @Override
    public String getScreenId() {
        return ident;
    }

    @Override
    public void setupHeader() {
        // After the parent builds the header, the title text is blanked.
        super.setupHeader();
        ((TextView) findViewById(R.id.textTitle)).setText("");
    }

    @Override
    public void applyThemeFromIntent() {
        // When the intent has no usable data URI, ident keeps its previous value, null at first.
        Uri data = GeneralUtil.cleanUri(getIntent().getData());
        if (data != null) {
            getIntent().putExtra("PARAM_THEME", "GLOBAL");
            // Index 2 is the third segment, so path /a/b/c gives "c" after trimming; with two
            // segments or fewer ident becomes null.
            ident = data.getPathSegments().size() > 2 ? data.getPathSegments().get(2).trim() : null;
        }
    }
}
