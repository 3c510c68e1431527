/*
 * Wraps a BroadcastReceiver for the platform connectivity-change action and forwards regained
 * connections to a single ConnectionListener. register attaches the receiver to an activity and
 * unregister detaches it through GeneralUtil. Each register resets a flag so that the broadcast
 * arriving at registration is not reported. Exceptions thrown while registering or handling a
 * broadcast are logged and swallowed.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.log.LoggerFactory;
import net.melsafen.jhub.util.GeneralUtil;

public class ConnectivityWatcher {

	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("WifiAwareActivityDecorator");

	private ConnectionListener listener;
	/**
	 * Is false from register until the first broadcast arrives. onReceive then sets it true
	 * whatever the network state, so only later broadcasts that find an active, connected network
	 * reach the listener.
	 */
	private boolean receiverRegistered;

	public ConnectivityWatcher(ConnectionListener listener) {
		this.listener = listener;
	}

	// for connectivity listening
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		/**
		 * Skips the broadcast delivered right after registration, then
		 * notifies the listener whenever a connection is available
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo nInfo = cm.getActiveNetworkInfo();
				if (nInfo != null && nInfo.isConnected()) {
					if(receiverRegistered) {
						if(listener != null) {
							listener.onConnectionRestored();
						}
					}
				}
				// Set even when there is no connection, so the first broadcast is consumed whether
				// or not the device is online.
				receiverRegistered = true;
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	};

	public void register(Activity activity) {
		try {
			// Reset before registering so the initial broadcast is swallowed again after every
			// unregister and register cycle.
			receiverRegistered = false;
			activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void unregister(Activity activity) {
		GeneralUtil.unregisterSafely(activity, connectivityReceiver);
	}

}
