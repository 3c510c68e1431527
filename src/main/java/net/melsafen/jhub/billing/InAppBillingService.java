package net.melsafen.jhub.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that hands out the in-app billing binder to its clients.
 */
public class InAppBillingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind request gets a new binder that holds a reference to this service.
		return new InAppBillingServiceImp(this);
	}

}
