package jhubdevice;

import android.app.Activity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's part (stubs/device): Google Play services, the app on a device that
 * the SMS retriever's library binds to, is not here (its library would show "won't run without
 * Google Play services"). Its SMS retriever starts as on a device with Play services; no SMS
 * reaches this machine, so it never hands on a code and the user types it.
 */
@Implements(SmsRetriever.class)
public class ShadowSmsRetriever {

	@Implementation
	protected static SmsRetrieverClient getClient(Activity activity) {
		return new SmsRetrieverClient((android.content.Context) activity) {
			@Override
			public Task<Void> startSmsRetriever() {
				return Tasks.forResult(null);
			}
		};
	}
}
