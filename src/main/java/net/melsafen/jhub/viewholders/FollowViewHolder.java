/*
 * Shows one follower entry with accept, reject, block and follow-back buttons. bind sets the name,
 * badge, avatar, a comment chosen by follow state, and which buttons show. Entries found in the
 * shared follows list show an inline progress indicator in place of the buttons. Each bind creates
 * a FollowClickHandler tied to that SonFollow, which maps the tapped button to the matching
 * FollowActionListener call.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class FollowViewHolder extends BaseHolder {

    private View itemView;

    private TextView usernameView, commentView;
    public View buttonsLayout, progressView;
    private View blockButton, rejectButton, okButton, followBackButton;
    private StoreThumbView userThumb;
    private ImageView badgeView;

    /**
     * The caller's list is held by reference, not copied, so entries the caller adds or removes
     * change what the next bind shows. Membership is tested with SonFollow's equals.
     */
    public List<SonFollow> follows;

    public interface FollowActionListener {
        void onBlock(SonFollow sonFollow);

        void onReject(SonFollow sonFollow);

        void onAccept(SonFollow sonFollow);

        void onFollowBack(SonFollow sonFollow);
    }

    public FollowActionListener actionListener;

    public FollowViewHolder(View view, FollowActionListener listener, List<SonFollow> follows) {
        super(view);

        itemView = view;

        this.follows = follows;
        this.actionListener = listener;

        usernameView = (TextView) view.findViewById(R.id.textUsername);
        commentView = (TextView) view.findViewById(R.id.textComment);

        blockButton = view.findViewById(R.id.btnBlock);
        rejectButton = view.findViewById(R.id.btnReject);
        okButton = view.findViewById(R.id.btnOk);
        followBackButton = view.findViewById(R.id.btnFollowBack);
        userThumb = (StoreThumbView) view.findViewById(R.id.imgUserThumb);
        badgeView = (ImageView) view.findViewById(R.id.imgUserBadge);
        buttonsLayout = view.findViewById(R.id.linButtons);
        progressView = view.findViewById(R.id.progressInline);
    }

    public void bind(SonFollow sonFollow) {

        // For an entry not in the list, accept, reject and block come back and follow-back is
        // hidden, undoing what a previous binding of this reused holder left behind.
        if (!follows.contains(sonFollow)) {
            okButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.VISIBLE);
            blockButton.setVisibility(View.VISIBLE);
            followBackButton.setVisibility(View.GONE);
        }

        usernameView.setText(sonFollow.getFlwrUserName());
        badgeView.setImageResource(GeneralUtil.getLevelBadge(sonFollow.getFlwrXP()));
        // getState() must not be null here. "REQUESTED" keeps the three response buttons.
        // "ACCEPTED" hides them and shows follow-back only while getIsFollowed() is null.
        if (sonFollow.getState().equals("REQUESTED")) {//requests following you
            commentView.setText(context.getString(R.string._requests_following_you));
            followBackButton.setVisibility(View.GONE);
        } else if (sonFollow.getState().equals("ACCEPTED")) {//was added following you
            commentView.setText(context.getString(R.string._was_added_following_you));
            if (sonFollow.getIsFollowed() == null) {
                followBackButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
            } else
                itemView.findViewById(R.id.linButtons).setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
            commentView.setText(R.string._was_added_following_you);
            if (sonFollow.getIsFollowed() == null) {
                followBackButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
            } else
                buttonsLayout.setVisibility(View.GONE);
        }

        // This block runs last and sets buttonsLayout in every case, so its choice is what stands
        // after bind. INVISIBLE keeps the row height while progress shows, and VISIBLE restores
        // the buttons.
        if (follows.contains(sonFollow)) {

            buttonsLayout.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            buttonsLayout.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }

        // A new handler per bind captures this SonFollow, so a tap reports the entry currently
        // bound rather than one from an earlier binding.
        FollowClickHandler c = new FollowClickHandler(sonFollow);
        okButton.setOnClickListener(c);
        rejectButton.setOnClickListener(c);
        blockButton.setOnClickListener(c);
        followBackButton.setOnClickListener(c);

        // The card opens the follower's profile, and the avatar is loaded from the same profile
        // id.
        GeneralUtil.setProfileClickListener(itemView.findViewById(R.id.cardSelector), sonFollow.getFlwrProfileId());
        GeneralUtil.loadAvatar(sonFollow.getFlwrProfileId(), userThumb);
    }

    class FollowClickHandler implements View.OnClickListener {

        SonFollow follow;

        public FollowClickHandler(SonFollow follow) {
            this.follow = follow;
        }

        @Override
        public void onClick(View v) {
            // The tapped view is matched with equals against the four button fields; a view that
            // is none of them is ignored.
            if (v.equals(okButton)) {
                actionListener.onAccept(follow);
            } else if (v.equals(blockButton)) {
                actionListener.onBlock(follow);
            } else if (v.equals(followBackButton)) {
                actionListener.onFollowBack(follow);
            } else if (v.equals(rejectButton)) {
                actionListener.onReject(follow);
            }
        }
    }
}
