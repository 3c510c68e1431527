/*
 * Shows an HTML help page in a fragment under a title, both taken from the launching intent.
 * onCreate reads them from the cleaned data URI's "title" and "html" query parameters, or from the
 * PARAM_TITLE and PARAM_ASSET_RES extras when there is no URI, and showHelpFragment adds one
 * HtmlFragment tagged "HELP".
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.HtmlFragment;
import net.melsafen.jhub.util.GeneralUtil;

public class HelpActivity extends BaseFragmentActivity {


    private String assetPath;
    private String title;

    /**
     * Sets the title on every call; after a re-creation the restored fragment is kept rather than
     * a second one being added.
     */
    private void showHelpFragment(){
        ((TextView) findViewById(R.id.textTitle)).setText(title);
        // A new fragment is added under the tag HELP unless one was already restored.
        if (getSupportFragmentManager().findFragmentByTag("HELP") != null) {
            return;
        }
        HtmlFragment htmlFragment = HtmlFragment.newInstance(0, assetPath);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, htmlFragment, "HELP");
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Theme and translucent status are set before super.onCreate and setContentView so they
        // apply to the inflated layout.
        setTheme(R.style.global);
        ThemedActivityHelper.setTranslucentStatus(this);

        Uri data = GeneralUtil.cleanUri(getIntent().getData());

        if (data != null) {
            data.getHost();
            title = data.getQueryParameter("title");
            assetPath = data.getQueryParameter("html");
        } else {
            assetPath = getIntent().getStringExtra("PARAM_ASSET_RES");
            title = getIntent().getStringExtra("PARAM_TITLE");
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity);
        showHelpFragment();

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
