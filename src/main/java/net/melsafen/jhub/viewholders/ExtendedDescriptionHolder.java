/*
 * Item card holder that adds an optional short description and a pair of review and comment
 * buttons. The button listeners are attached once in the constructor and read the inherited item
 * when clicked, so they act on the item bound last. bind hides the description when the item has
 * none.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.GeneralUtil;

public class ExtendedDescriptionHolder extends ItemCardViewHolder {

    /**
     * Field initializers run after the super constructor, so rootView is already available.
     */
    private TextView shortDescView = (TextView) rootView.findViewById(R.id.textShortDescription);
    private LinearLayout buttonsLayout = (LinearLayout) rootView.findViewById(R.id.btns);

    public ExtendedDescriptionHolder(View rootView) {
        super(rootView);
        Button btnComment = (Button) rootView.findViewById(R.id.btnComment);
        Button btnReview = (Button) rootView.findViewById(R.id.btnReview);
        btnReview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both screens get the current item's id, title, package name, content type and
                // version code.
                GeneralUtil.openReviews(context, item.getUuid(), item.getTitle(), item.getPackageName(),
                        item.getContentType(), item.getVersionCode());
            }
        });

        btnComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GeneralUtil.openComments(context, item.getUuid(), item.getTitle(), item.getPackageName(),
                        item.getContentType(), item.getVersionCode());
            }
        });

    }

    public void bind(SonItem item, String normalUrl, Boolean showButtons) {
        super.bindItem(item,  normalUrl);
        // Only null hides the description; an empty string stays visible.
        if (item.getShortDesc() != null) {
            shortDescView.setText(item.getShortDesc());
            shortDescView.setVisibility(View.VISIBLE);
        } else
            shortDescView.setVisibility(View.GONE);
        // A null showButtons is treated as false, which hides the button row.
        buttonsLayout.setVisibility(showButtons != null && showButtons ? View.VISIBLE : View.GONE);
    }
}
