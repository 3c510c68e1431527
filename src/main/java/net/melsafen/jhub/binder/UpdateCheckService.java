/*
 * Bound service whose onBind hands out an UpdateCheckBinder wrapping this service as its context.
 */
package net.melsafen.jhub.binder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UpdateCheckService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new UpdateCheckBinder(this);
	}

}
