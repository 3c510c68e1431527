/*
 * Base Android activity that reports each created instance to ViewTracker right after the
 * platform's own onCreate runs.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.os.Bundle;

import app.track.ViewTracker;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewTracker.trackView(this, this);
	}

}
