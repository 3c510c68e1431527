/*
 * Abstract tab container on ActivityGroup and TabHost: a subclass sets its layout, calls
 * initTabHost, adds tabs in setupTabs through addTab, and reacts through onTabSelected and
 * onAlbumChanged. Every tab change is recorded on a back stack, which a SWITCH_TAB broadcast uses
 * to return to the previous tab. Album select and delete broadcasts are heard only while the
 * activity is resumed, and they keep the chosen album in the activity's own intent under "album".
 * Write storage permission is requested at creation, and a denial can finish the activity.
 */
package net.melsafen.jhub.jmedia.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import java.io.Serializable;
import java.util.Stack;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import app.track.ViewTracker;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;

public abstract class TabGroupActivity extends ActivityGroup {
	/**
	 * Tab indices with the latest on top. The change listener removes an index before pushing it,
	 * so no index repeats: visiting tabs 0, 1, 2, 1 leaves [0, 2, 1].
	 */
	private Stack<Integer> backStack = new Stack<Integer>();
	protected TabHost tabHost;

	/**
	 * Keeps the album in this activity's intent so later getIntent() reads see it, then shows tab
	 * 1 and tells the subclass.
	 */
	private BroadcastReceiver selectAlbumReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				getIntent().putExtra("album", extras.getSerializable("album"));
				selectTab(1);
				onAlbumChanged((Content) extras.getSerializable("album"));
			}
		}
	};

	/**
	 * Clears the stored album only when the deleted one matches it on both uuid and install date.
	 */
	private BroadcastReceiver deleteAlbumReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Content album = ((Content) extras.getSerializable("album"));

				Content currAlbum = (Content) TabGroupActivity.this.getIntent().getSerializableExtra(
						"album");

				if (currAlbum != null && currAlbum.getUuid().equals(album.getUuid())
						&& currAlbum.getInstallDate().equals(album.getInstallDate())) {
					TabGroupActivity.this.getIntent().putExtra("album", (Serializable) null);
					onAlbumChanged(null);
				}
			}
		}
	};

	private BroadcastReceiver switchTabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The first pop drops the current tab and the second yields the previous one, so
				// [0, 2, 1] selects tab 2. With fewer than two entries, pop throws and the
				// activity finishes instead.
				Integer tab = popTab();
				tab = popTab();
				selectTab(tab);
			} catch (Exception ex) {
				finish();
			}
		}
	};

	private View createTabView(final Context context, final int iconId,
			final int backgroundResId) {
		View view = LayoutInflater.from(context).inflate(R.layout.jm_tab_layout, null);
		AppCompatImageView imageView = (AppCompatImageView) view
				.findViewById(R.id.tab_icon);
		// AppCompatResources also resolves vector drawables on older platforms.
		imageView.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(context, iconId));
		imageView.setBackgroundResource(backgroundResId);
		return view;
	}

	private void pushTab(Integer index) {
		backStack.push(index);
	}

	private void requestStoragePermission() {
		if (!PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Code 1246 is matched again in onRequestPermissionsResult and onActivityResult.
			PermissionUtil.requestPermissionWithRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission),
					1246);
		}
	}

	private Integer popTab() {
		return backStack.pop();
	}

	public abstract void setupTabs();

	protected void selectTab(int itemPos) {
		// Indices at or past the tab count are ignored, and onTabSelected is not called for them.
		if (itemPos >= tabHost.getTabWidget().getTabCount()) {
			return;
		}
		tabHost.setCurrentTab(itemPos);
		onTabSelected(itemPos, 0);
	}

	public abstract void onTabSelected(int index, int item);

	protected void addTab(Intent intent, String tag, int iconId, int backgroundResId) {
		View tabView = createTabView(tabHost.getContext(), iconId, backgroundResId);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabView).setContent(intent);
		tabHost.addTab(tabSpec);
	}

	protected void removeTab(Integer index) {
		// An Integer argument picks Stack.remove(Object), which drops the first entry equal to
		// that tab index rather than the entry at that stack position.
		backStack.remove(index);
	}

	public abstract void onAlbumChanged(Content album);

	/**
	 * Needs a layout with R.id.tabhost already set, and setup with the local activity manager lets
	 * tabs host activity intents. The listener is installed before setupTabs, so tab changes made
	 * while tabs are added are already recorded.
	 */
	protected void initTabHost() {
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup(getLocalActivityManager());

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				removeTab(tabHost.getCurrentTab());
				pushTab(tabHost.getCurrentTab());

				// Closes any open soft keyboard on each tab switch.
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null)
					inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView()
								.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		setupTabs();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1246 :
			// Coming back with code 1246 runs the check again and asks again if the permission is
			// still not granted.
			requestStoragePermission();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewTracker.trackView(this, this);

		requestStoragePermission();

		// Unlike the album receivers, this one stays registered until onDestroy, and senders need
		// the app's receiver permission.
		registerReceiver(switchTabReceiver, new IntentFilter("SWITCH_TAB"),
				JHubApp.me.getReceiverPermission(), null);
	}

	@Override
	protected void onDestroy() {
		GeneralUtil.unregisterSafely(this, switchTabReceiver);

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		GeneralUtil.unregisterSafely(this, selectAlbumReceiver);
		GeneralUtil.unregisterSafely(this, deleteAlbumReceiver);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1246 : {
			// If denied with no rationale to show, the settings dialog is offered, and cancelling
			// it finishes the activity. A plain denial finishes at once. Anything else, including
			// an empty grantResults, counts as granted and broadcasts the track list permission
			// action.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
					&& !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Permission denied with checking "Do not ask again".
				PermissionUtil.showPermissionSettingsDialog(this,
						getString(R.string.storage_permission),
						1246,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
			} else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				finish();
			} else {
				// Permission granted.
				BroadcastHandler.sendBroadcast(AlbumFragmentActivity.trackListPermissionAction);
			}
			break;
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerReceiver(selectAlbumReceiver, new IntentFilter("select_album"),
				JHubApp.me.getReceiverPermission(), null);

		registerReceiver(deleteAlbumReceiver, new IntentFilter("delete_album"),
				JHubApp.me.getReceiverPermission(), null);
	}

}
