/*
 * Shows a chat member row with avatar, username and a toggle icon. The current signed-in user,
 * matched by comparing the username case-insensitively with the trimmed account name, has the
 * toggle hidden and its clicks ignored. For other members the icon shows the checked state, and a
 * click reports the inverted value to the listener. A row click opens ProfileSlidingTabsActivity
 * for the user's own row and an other-profile intent otherwise, then calls onOpenProfile.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class ChatMemberViewHolder extends BaseHolder implements View.OnClickListener {

    private AccountActionListener listener;
    protected TextView usernameView;
    protected StoreThumbView thumbView;
    protected AppCompatImageView checkView;
    private SonAccount account;

    public ChatMemberViewHolder(View view, AccountActionListener mListener) {
        super(view);
        this.listener = mListener;
        usernameView = view.findViewById(R.id.textUsername);
        thumbView = view.findViewById(R.id.imgUserThumb);
        view.findViewById(R.id.btn_row_more);
        checkView = view.findViewById(R.id.imgCheck);
        view.findViewById(R.id.cardSelector).setOnClickListener(this);
        checkView.setOnClickListener(this);
    }

    public void bind(SonAccount account) {
        this.account = account;
        GeneralUtil.loadAvatar(account.getProfileId(), thumbView);

        usernameView.setText(account.getUserName());
        // The toggle is hidden only when someone is signed in and the name matches. A null checked
        // flag counts as unchecked and shows the volume-off icon.
        if (AccountUtil.getAccount() != null && ((AccountUtil.getAccount() == null || account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim())))) {
            checkView.setVisibility(View.INVISIBLE);
        } else {
            checkView.setVisibility(View.VISIBLE);
            checkView.setImageResource(account.getChecked() != null && account.getChecked() ? R.drawable.ic_volume_up_black : R.drawable.ic_volume_off_black);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(checkView)) {
            if (AccountUtil.getAccount() == null || account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim())) {
                //ignore check when logged out or on self user
            } else
                listener.onCheckChanged(account, !(account.getChecked() != null && account.getChecked()));
        } else {
            Intent intentProfile;
            // When signed out, every row opens the other-profile intent.
            if (AccountUtil.getAccount() == null || (AccountUtil.getAccount() != null && !account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim()))) {
                intentProfile = GeneralUtil.createOtherProfileIntent(v.getContext(), account.getProfileId());
            } else {
                intentProfile = new Intent(v.getContext(), ProfileSlidingTabsActivity.class);
            }
            GeneralUtil.startActivityWithTransition(v.getContext(), intentProfile, v);
            listener.onOpenProfile();
        }
    }

    /**
     * Callbacks for a toggle change on another member and for a profile being opened from a row.
     */
    public interface AccountActionListener {
        void onCheckChanged(SonAccount account, Boolean checked);

        void onOpenProfile();
    }
}
