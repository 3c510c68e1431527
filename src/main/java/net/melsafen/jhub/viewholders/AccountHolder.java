/*
 * Shows one account's profile card: level badges, progress bar, full name, user name and avatar.
 * bind reads both badge drawables and the progress value from one array computed from the
 * account's experience points. A tap on the card selector opens the profile tabs screen with a
 * transition. The bound account is not stored, so that intent carries no account extras.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class AccountHolder extends BaseHolder implements View.OnClickListener {
    private ImageView lowerBadge;
    private ImageView upperBadge;
    private ProgressBar progressBar;
    private TextView fullNameView;
    private TextView userNameView;
    private StoreThumbView userThumb;

    public AccountHolder(View v) {
        super(v);
        rootView = v;
        lowerBadge = (ImageView) rootView.findViewById(R.id.imgLowerBadge);
        upperBadge = (ImageView) rootView.findViewById(R.id.imgUpperBadge);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        fullNameView = (TextView) rootView.findViewById(R.id.textMyFullName);
        userNameView = (TextView) rootView.findViewById(R.id.textMyProfileUserName);

        userThumb = (StoreThumbView) rootView.findViewById(R.id.imgUserThumb);
        rootView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonAccount account) {
        // The array is read as lower badge drawable, upper badge drawable, then progress. A value
        // of -1 in a badge slot hides that badge with GONE, so it takes no space.
        int[] resources = GeneralUtil.computeLevelProgress(account.getXp());
        if (resources[0] != -1) {
            lowerBadge.setImageResource(resources[0]);
            lowerBadge.setVisibility(View.VISIBLE);
        } else
            lowerBadge.setVisibility(View.GONE);
        // Each badge sets both its image and its visibility on every bind, so a recycled card
        // never shows an earlier account's badge.
        if (resources[1] != -1) {
            upperBadge.setImageResource(resources[1]);
            upperBadge.setVisibility(View.VISIBLE);
        } else
            upperBadge.setVisibility(View.GONE);

        progressBar.setProgress(resources[2]);

        // A null name part becomes an empty string, and trim drops the joining space. A first name
        // "Ana" with a null last name gives "Ana", and two nulls give empty text.
        String name = (account.getFirstName() != null ? account.getFirstName() : "") + " " +
                (account.getLastName() != null ? account.getLastName() : "");

        fullNameView.setText(name.trim());
        userNameView.setText(account.getUserName());

        GeneralUtil.loadAvatar(account.getProfileId(),  userThumb);
    }

    public void onClick(View v) {
        Intent intent = new Intent(context, ProfileSlidingTabsActivity.class);
        GeneralUtil.startActivityWithTransition(context, intent, v);
    }

}
