/*
 * An intro screen whose floating button routes the user onward. Without an account it opens
 * sign-in. With an account it runs a permission fetch, which opens the clip upload screen when any
 * permission comes back and the UGC sign-up screen when none does. Selecting a pager page makes
 * the button inactive on CategoriesFragment pages and active on others. onPause cancels a pending
 * check and hides the progress indicator.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonPermissionList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.CategoriesFragment;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.ToastUtils;

@TrackedName("ClipIntro")
public class ClipIntroShopActivity extends IntroActivity {
	private SVFloatingActionButton videoCallButton;
	
	private class PermissionCheckTask extends SonSuccessTask<Void, Void, SonPermissionList> {
        /**
         * The clicked view, reused as the anchor for the follow-up screen's transition.
         */
        private View anchorView;
		
		public PermissionCheckTask(View anchorView) {
            this.anchorView = anchorView;
		}

		@Override
		protected SonPermissionList doInBackground(Void... params) {
			JhubApi api = ApiService.getInstance();

			// Uses the account token as it stands when the task runs.
			SonPermissionList result = api.getPermissions(AccountUtil.getAuthToken());
			
			return result;
		}
		
		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonPermissionList result) {
			if (isFinishing())
				return;

			showProgress(false);
			// On failure the user stays here and sees a toast with the error text derived from the
			// result.
			ToastUtils.makeText(ClipIntroShopActivity.this, GeneralUtil.getErrorMessage(ClipIntroShopActivity.this, result), Toast.LENGTH_SHORT).show();
			
		}

		@Override
		protected void onSuccess(SonPermissionList result) {
			if (isFinishing())
				return;

			showProgress(false);
			// Any non-empty permission list, whatever it contains, counts as allowed to upload; an
			// empty list leads to sign-up.
			if(result.getPermissions().size() != 0) {
                Intent intent = new Intent(ClipIntroShopActivity.this, UploadClipActivity.class);
                intent.putExtra("PARAM_THEME", "CLIP");
                GeneralUtil.startActivityWithTransition(ClipIntroShopActivity.this, intent, anchorView);
            }
            else
                GeneralUtil.startActivityWithTransition(
                        ClipIntroShopActivity.this, new Intent(
                                ClipIntroShopActivity.this, UGCSignUpActivity.class), anchorView);
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}
	}

	/**
	 * Holds the latest check; a new click cancels the previous one before starting another.
	 */
	private SonSuccessTask<Void, Void, ? extends SonSuccess> permissionTask;
	
	private void onVideoCallClicked(View view) {
		// The permission request runs only when an account exists.
		if (AccountUtil.getAccount() == null)
            GeneralUtil.startActivityWithTransition(this, new Intent(this, SignInUpActivity.class), view);
        else {
			if (permissionTask != null)
				permissionTask.cancel(true);

			permissionTask = new PermissionCheckTask(view);
			permissionTask.execute();
		}
	}

    private void createFragment(int postion){
        // Builds a pager adapter through createPagerAdapter and asks it for the fragment at the
        // selected position, then sets the button state from that fragment's type.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) createPagerAdapter();
        if(adapter.getItem(postion) instanceof CategoriesFragment)
            videoCallButton.setActive(false);
        else
            videoCallButton.setActive(true);
    }
    private void canHandleBackInFragment() {
        // Only page selection changes the button; the page shown at start is not evaluated until a
        // selection event fires.
        getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                createFragment(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		videoCallButton = (SVFloatingActionButton) findViewById(R.id.btnVideoCall);
		videoCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onVideoCallClicked(view);
			}
		});

        canHandleBackInFragment();
    }
	
	@Override
	protected void onPause() {
		super.onPause();

		// Progress is hidden here as well as in the task's callbacks.
		if (permissionTask != null) {
			permissionTask.cancel(true);
			showProgress(false);
		}
	}

}
