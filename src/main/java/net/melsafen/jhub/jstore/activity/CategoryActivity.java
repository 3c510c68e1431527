/*
 * Shows the vitrin screen for a single store category. setupHeader resolves the category id and
 * title from the intent, first translating deep-link path segments into the same intent extras.
 * Those extras then shape the default category row through its filters, sort, boundary and video
 * parameters. A deep link can also redirect straight to ListActivity. The screen id is derived
 * from the category id and also identifies the vitrin row that wraps a loaded screen.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonCategoryRow;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonVitrinRow;
import net.melsafen.jhub.util.GeneralUtil;
import app.log.LoggerFactory;
import app.track.TrackedName;

@TrackedName("Category")
public class CategoryActivity extends VitrinSlidingActivity {


    {
        LoggerFactory.getInstance().getLogger("CategoryActivity");
    }

    /**
     * Stays -1 until setupHeader runs, after which a missing PARAM_CAT_ID gives 0.
     */
    private long categoryId = -1;
    private String categoryTitle = "";

    @Override
    public SonComplexRow buildVitrinRow(SonComplexScreen vitrin) {
        // Wraps the loaded screen in a row titled with the category and identified by getScreenId,
        // e.g. category 42 gives "cat42".
        SonComplexRow ret = new SonComplexRow();
        SonVitrinRow item = new SonVitrinRow();
        item.setTitle(categoryTitle);
        item.setIdent(getScreenId());
        item.setSonComplexScreen(vitrin);
        ret.setVitrinRow(item);
        return ret;
    }

    public void setTitle(String title){
        // Only fills the title once: a title already taken from PARAM_CAT_TITLE, or set by an
        // earlier call, is kept, and null is ignored.
        if (this.categoryTitle.isEmpty()&& title!=null){
            this.categoryTitle=title;
            ((TextView) findViewById(R.id.textTitle)).setText(categoryTitle);
        }
    }
    @Override
    public SonComplexRow buildDefaultRow() {
        SonComplexRow ret = new SonComplexRow();

        SonCategoryRow item = new SonCategoryRow();
        // Default mask, replaced below when the intent carries PARAM_FILTER_MASK.
        item.setFilterMask(30);
        item.setType(navigator.getThemeName());
        item.setTitle(categoryTitle);
        item.setCatId(categoryId);
        // Each optional extra overrides the row only when present, so the row keeps its defaults
        // otherwise.
        if (getIntent().hasExtra("PARAM_PVIDEO")) {
            item.setPvideo(getIntent().getStringExtra("PARAM_PVIDEO"));
        }
        if (getIntent().hasExtra("PARAM_FILTER_MASK")) {
            item.setFilterMask(getIntent().getIntExtra("PARAM_FILTER_MASK", 0));
        }
        if (getIntent().hasExtra("PARAM_BOUNDRY")) {
            item.setBoundary(getIntent().getStringExtra("PARAM_BOUNDRY"));
        }
        if (getIntent().hasExtra("PARAM_SORT")) {
            item.setSort(getIntent().getStringExtra("PARAM_SORT"));
        }

        if (getIntent().hasExtra("PARAM_PAYMENT")) {
            item.setFilterPayment(getIntent().getStringExtra("PARAM_PAYMENT"));
        }
        if (getIntent().hasExtra("PARAM_NATINALITY")) {
            item.setFilterNationality(getIntent().getStringExtra("PARAM_NATINALITY"));
        }
        ret.setCategoryRow(item);
        return ret;
    }

    @Override
    public String getScreenId() {
        return "cat" + categoryId;
    }

    @Override
    public void showBackButton() {
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        navigator.bindButtons();
    }

    @Override
    public void setupHeader() {
        super.setupHeader();
        // Deep-link path layout: segment 2 is the category id, and segments 3 to 8 are payment
        // filter, nationality, sort, boundary, video and filter mask, each optional and stored as
        // the extra that buildDefaultRow reads.
        Uri appLinkData = GeneralUtil.cleanUri(getIntent().getData());
        if (appLinkData != null) {
            try {
                // A non-numeric id or a missing segment 2 throws into the catch below; extras
                // already stored stay in the intent.
                getIntent().putExtra("PARAM_CAT_ID", Long.parseLong(appLinkData.getPathSegments().get(2)));
                if(appLinkData.getPathSegments().size()>3&&appLinkData.getPathSegments().get(3)!=null) getIntent().putExtra("PARAM_PAYMENT", (appLinkData.getPathSegments().get(3)));
                if(appLinkData.getPathSegments().size()>4&&appLinkData.getPathSegments().get(4)!=null) getIntent().putExtra("PARAM_NATINALITY", (appLinkData.getPathSegments().get(4)));
                if(appLinkData.getPathSegments().size()>5&&appLinkData.getPathSegments().get(5)!=null) getIntent().putExtra("PARAM_SORT", (appLinkData.getPathSegments().get(5)));
                if(appLinkData.getPathSegments().size()>6&&appLinkData.getPathSegments().get(6)!=null) getIntent().putExtra("PARAM_BOUNDRY", (appLinkData.getPathSegments().get(6)));
                if(appLinkData.getPathSegments().size()>7&&appLinkData.getPathSegments().get(7)!=null) getIntent().putExtra("PARAM_PVIDEO", (appLinkData.getPathSegments().get(7)));
                if(appLinkData.getPathSegments().size()>8&&appLinkData.getPathSegments().get(8)!=null) getIntent().putExtra("PARAM_FILTER_MASK", Integer.parseInt(appLinkData.getPathSegments().get(8)));
                // A segment 9 equal to 0 forwards all collected extras to ListActivity and closes
                // this screen, e.g. a path whose segment 2 is "15" and segment 9 is "0" opens the
                // list for category 15. A non-numeric segment 9 is caught below.
                if(appLinkData.getPathSegments().size()>9&&appLinkData.getPathSegments().get(9)!=null&&Integer.parseInt(appLinkData.getPathSegments().get(9))==0){//launch list activity
                    Intent listActivity=new Intent(this,ListActivity.class);
                    listActivity.putExtras(getIntent().getExtras());
                    startActivity(listActivity);
                    this.finish();
                }
            } catch (Exception e) {
                // Any parse failure in the link reports invalid parameters instead of crashing,
                // and the method continues with whatever extras were set.
                showInvalidParams();
            }
        }

        // Read after the deep link is handled, so a link's id takes precedence over the default 0.
        categoryId = getIntent().getLongExtra("PARAM_CAT_ID", 0);

        if (getIntent().hasExtra("PARAM_CAT_TITLE")) {
            categoryTitle = getIntent().getStringExtra(
                    "PARAM_CAT_TITLE");
        } else {
            // An empty title leaves setTitle free to fill it later.
            categoryTitle = "";
        }
        ((TextView) findViewById(R.id.textTitle)).setText(categoryTitle);
    }


}
