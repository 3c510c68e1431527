/*
 * Binds one category row and opens the category when its card is clicked. The row shows a title,
 * an optional icon and a right padding that depends on whether the category has a parent. bind
 * stores the category and theme that onClick reads, so bind must run before the card can be
 * clicked.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonCategoryWrapper;
import net.melsafen.jhub.jstore.activity.CategoryActivity;
import net.melsafen.jhub.jstore.activity.ListActivity;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class CategoryViewHolder extends BaseHolder implements
        View.OnClickListener {

    private final TextView titleView;
    private final StoreThumbView thumbView;
    private final View rowView;
    private SonCategoryWrapper category;
    private String theme;

    public CategoryViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.textTitle);
        thumbView = (StoreThumbView) view.findViewById(R.id.imgThumb);
        rowView = view.findViewById(R.id.linRow);
        view.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonCategoryWrapper category, String theme) {
        this.category = category;
        this.theme = theme;

        titleView.setText(category.getSonCategory().getTitle());
        // Visibility is reset first because a recycled row may have been hidden by an earlier bind
        // with no icon.
        thumbView.setVisibility(View.VISIBLE);

        GeneralUtil.setThumbType(thumbView, theme);

        // Reuses the drawable already on the recycled thumbnail, creating one only on first use.
        LazyPicture picture = thumbView.getLazyPicture();
        if (picture == null) {
            picture = new LazyPicture();
        }
        // getHasIcon is a Boolean that may be null, which counts as no own icon. Such categories
        // fall back to the named icon; if there is no icon UUID either, the thumbnail becomes
        // INVISIBLE and the row keeps its layout space.
        if (category.getSonCategory().getHasIcon() != null
                && category.getSonCategory().getHasIcon()) {
            thumbView.setType(0);
            picture.loadCategory(category.getSonCategory().getId());
            thumbView.setImageDrawable(picture);

        } else if (category.getSonCategory().getIconUUID() == null) {
            thumbView.setVisibility(View.INVISIBLE);
        } else {
            picture.loadByName(category.getSonCategory().getIconUUID(), theme,
                    category.getSonCategory().getIconVersion());
            thumbView.setImageDrawable(picture);
        }

        // Both branches set the right padding, so a recycled row never keeps the other case's
        // value; at density 2.0 a child category gets 60 px and a top-level one 10 px.
        if (category.getParent() != null) {
            rowView.setPadding(
                    rowView.getPaddingLeft(),
                    rowView.getPaddingTop(),
                    (int) (context.getResources().getDisplayMetrics().density * 30),
                    rowView.getPaddingBottom());
        } else {
            rowView.setPadding(
                    rowView.getPaddingLeft(),
                    rowView.getPaddingTop(),
                    (int) (context.getResources().getDisplayMetrics().density * 5),
                    rowView.getPaddingBottom());
        }
    }

    @Override
    public void onClick(View view) {
        // Only categories with no subcategories open a screen; a click on any other category does
        // nothing here.
        if (category.getSonCategory().getSubs() == null
                || category.getSonCategory().getSubs().size() == 0) {
            Intent intent;

            // A showPage that is explicitly false opens the list screen; null or true opens the
            // category page.
            if (category.getSonCategory().getShowPage() != null
                    && !category.getSonCategory().getShowPage()) {
                intent = new Intent(context, ListActivity.class);
            } else {
                intent = new Intent(context, CategoryActivity.class);
            }
            intent.putExtra("PARAM_THEME", theme);
            intent.putExtra("PARAM_CAT_ID", category.getSonCategory().getId());
            intent.putExtra("PARAM_CAT_TITLE", category.getSonCategory()
                    .getTitle());
            intent.putExtra("PARAM_FILTER_MASK", 30);
            GeneralUtil.startActivityWithTransition(context, intent, view);
        }
    }
}
