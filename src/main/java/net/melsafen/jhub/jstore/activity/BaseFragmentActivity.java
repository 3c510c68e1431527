package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.melsafen.jhub.m.Injector;

public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so injection sees an already created activity.
		Injector.inject(this, this);
	}


}
