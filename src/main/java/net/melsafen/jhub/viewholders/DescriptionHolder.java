/*
 * Movie holder that adds a short description and a pair of review and comment buttons. The button
 * listeners are attached once in the constructor and read the inherited item field when clicked.
 * They therefore act on whichever item bindItem stored last.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.GeneralUtil;

public class DescriptionHolder extends MovieViewHolder {

    /**
     * These initializers run after the super constructor has set rootView.
     */
    private TextView descView = (TextView) rootView.findViewById(R.id.textShortDescription);
    private LinearLayout buttonsLayout = (LinearLayout) rootView.findViewById(R.id.btns);

    public DescriptionHolder(View rootView) {
        super(rootView);
        Button btnComment = (Button) rootView.findViewById(R.id.btnComment);
        Button btnReview = (Button) rootView.findViewById(R.id.btnReview);
        btnReview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The review and comment screens both get the current item's id, title, package
                // name, content type and version code.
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
        super.bindItem(item, normalUrl);
        descView.setText(item.getShortDesc());
        // A null showButtons counts as false and hides the buttons.
        buttonsLayout.setVisibility(showButtons != null && showButtons ? View.VISIBLE : View.GONE);
    }
}
