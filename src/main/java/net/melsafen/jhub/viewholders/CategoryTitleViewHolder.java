/*
 * Shows a category section header with a title, an optional subtitle and a "more" button, and
 * opens a listing screen when the header line or the button is tapped. bind stores the row and
 * styles the views from the row's type and the marketId string resource. onClick later reads that
 * stored row to choose between CategoryActivity and ListActivity, and it passes the row's fields
 * along as intent extras. bind must run before any click, because the click path dereferences the
 * stored row.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonCategoryRow;
import net.melsafen.jhub.jstore.activity.CategoryActivity;
import net.melsafen.jhub.jstore.activity.ListActivity;
import net.melsafen.jhub.util.GeneralUtil;

public class CategoryTitleViewHolder extends BaseHolder implements View.OnClickListener {

    protected TextView titleView;
    protected TextView subTitleView;
    protected Button moreButton;
    protected LinearLayout titleLayout;

    /**
     * Set by bind and read by onClick and shouldOpenCategory; it stays null until the first bind.
     */
    private SonCategoryRow row;

    public CategoryTitleViewHolder(View v) {
        super(v);

        titleView = (TextView) v.findViewById(R.id.textTitle);
        subTitleView = (TextView) v.findViewById(R.id.textSubTitle);
        moreButton = (Button) v.findViewById(R.id.btnMore);
        moreButton.setOnClickListener(this);
        titleLayout = (LinearLayout) v.findViewById(R.id.titleLine);
        titleLayout.setOnClickListener(this);
    }

    // Only rows without video or filter restrictions open the category page
    private boolean shouldOpenCategory() {
        // Every condition treats a null field as unrestricted. For example, a row with pvideo "v"
        // fails, and so does a row with filterMask 2; a row whose fields are all null passes.
        return (row.getPvideo() == null || !row.getPvideo().equals("v")) &&
                (row.getFilterPayment() == null || row.getFilterPayment().equals("d")) &&
                (row.getFilterNationality() == null || row.getFilterNationality().equals("d")) &&
                (row.getFilterMask() == null || row.getFilterMask() == 1);
    }

    /**
     * Views are recycled, so the subtitle visibility is set in both branches; a previous row's
     * subtitle never stays visible.
     */
    public void bind(SonCategoryRow row) {
        this.row = row;

        titleView.setText(row.getTitle());
        if (row.getDesc() != null && !row.getDesc().isEmpty()) {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(row.getDesc());
        } else {
            subTitleView.setVisibility(View.GONE);
        }
        // Market "2" and the other markets style the more button from different helpers, but the
        // title line gets the same background in both cases.
        if (context.getString(R.string.marketId).equals("2")) {
            moreButton.setTextColor(GeneralUtil.getMoreButtonColor(context, row.getType()));
            moreButton.setBackgroundResource(GeneralUtil.getMoreTrbgButton(row.getType()));
        } else  {
            moreButton.setBackgroundResource(GeneralUtil.getButtonBgDrawable(row.getType()));
            moreButton.setTextColor(GeneralUtil.getCategoryColor(context, row.getType()));
        }
        titleLayout.setBackgroundResource(GeneralUtil.getMoreTrbgButton(row.getType()));

    }

    @Override
    public void onClick(View v) {
        // An explicit showPage of false always goes to ListActivity, whatever the filters say. A
        // null showPage falls through to the filter check, and failing that check also goes to
        // ListActivity.
        Intent iCategory = (row.getShowPage() != null &&
                !row.getShowPage()) ? new Intent(context, ListActivity.class) :
                shouldOpenCategory() ? new Intent(context, CategoryActivity.class) :
                        new Intent(context, ListActivity.class);
        // Both target screens receive the same set of extras, so the choice of screen never
        // changes what data is passed.
        iCategory.putExtra("PARAM_CAT_TITLE", row.getTitle())
                .putExtra("PARAM_THEME", row.getType())
                .putExtra("PARAM_CAT_ID", row.getCatId())
                .putExtra("PARAM_PVIDEO", row.getPvideo())
                .putExtra("PARAM_FILTER_MASK", row.getFilterMask())
                .putExtra("PARAM_SORT", row.getSort())
                .putExtra("PARAM_PAYMENT", row.getFilterPayment())
                .putExtra("PARAM_NATINALITY", row.getFilterNationality())
                .putExtra("PARAM_BOUNDRY", row.getBoundary());
        GeneralUtil.startActivityWithTransition(context, iCategory, v);

    }

}
