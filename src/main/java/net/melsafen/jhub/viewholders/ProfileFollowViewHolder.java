/*
 * Base row for follow entries. It holds the avatar, username, comment, badge and more-button
 * views, writes the formatted request date into the comment view, and forwards row clicks to
 * FollowActionListener.onItemClick. FollowMenuClickListener maps popup menu item ids to the
 * matching listener callback, passing the follow and anchor view it was built with. bindFollow
 * sets only the comment text, and the other view fields are protected.
 */
package net.melsafen.jhub.viewholders;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class ProfileFollowViewHolder extends BaseHolder implements View.OnClickListener {


    protected StoreThumbView userThumbView;
    protected TextView usernameView;
    protected TextView commentView;
    protected ImageView userBadgeView;
    protected SonFollow follow;
    protected View moreButton;
    private FollowActionListener mListener;


    public ProfileFollowViewHolder(View itemView, FollowActionListener mListener) {
        super(itemView);

        this.mListener = mListener;
        usernameView = itemView.<TextView>findViewById(R.id.textUsername);
        commentView = itemView.<TextView>findViewById(R.id.textComment);
        userThumbView = itemView.<StoreThumbView>findViewById(R.id.imgUserThumb);
        userBadgeView = itemView.<ImageView>findViewById(R.id.imgUserBadge);
        moreButton = itemView.findViewById(R.id.btn_row_more);
        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);


    }

    public void bindFollow(SonFollow follow) {
        this.follow = follow;
        // The comment view shows the follow's formatted request date, not a user comment.
        this.commentView.setText(GeneralUtil.formatDate(follow.getRequestDate()));

    }

    @Override
    public void onClick(View v) {
        mListener.onItemClick(follow, v);
    }

    /**
     * One callback for each follow action, each given the follow and the view that triggered it.
     */
    public interface FollowActionListener {
        void onDeleteBlock(SonFollow follow, View clickedView);

        void onUnfollow(SonFollow follow, View view);

        void onFollowBack(SonFollow follow, View clickedView);

        void onItemClick(SonFollow follow, View clickedView);

        void onDeleteFollower(SonFollow follow, View clickedView);
    }


    /**
     * Holds the follow and anchor given at creation, so the menu reports the row it was opened for
     * even if the holder is bound to another follow later.
     */
    protected class FollowMenuClickListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {

        private SonFollow follow;
        private View anchorView;

        public FollowMenuClickListener(SonFollow follow, View anchorView) {
            this.follow = follow;
            this.anchorView = anchorView;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Ids not listed here are ignored.
            switch (menuItem.getItemId()) {
                case R.id.item_deleteBlock:
                    mListener.onDeleteBlock(follow, anchorView);
                    break;
                case R.id.item_unFollow:
                    mListener.onUnfollow(follow, anchorView);
                    break;
                case R.id.item_followBack:
                    mListener.onFollowBack(follow, anchorView);
                    break;
                case R.id.item_deleteFollower:
                    mListener.onDeleteFollower(follow, anchorView);
                    break;
                default:
                    break;
            }
            // Returns false for every item, so the click is reported as not consumed.
            return false;
        }

    }
}
