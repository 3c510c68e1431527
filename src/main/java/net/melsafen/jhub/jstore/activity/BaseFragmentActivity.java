/*
 * Support-library FragmentActivity version of the base activity: after super.onCreate it passes
 * the activity itself to ViewTracker for view tracking.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import app.track.ViewTracker;

public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewTracker.trackView(this, this);
	}


}
