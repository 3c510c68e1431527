package jhubdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's delivery of ordered broadcasts, the part that Robolectric's BroadcastReceiver gets
 * wrong: a device gives each delivery to a receiver its own pending result. Robolectric sets an
 * ordered broadcast's result on the receiver when the broadcast is posted, so a second one posted
 * before the first is delivered (the push socket's thread sends each chat event as one) takes the
 * first one's place, and the receiver's two deliveries finish the second twice ("Broadcast already
 * finished"). Here the posted results wait in their order and each delivery takes its own.
 */
@Implements(BroadcastReceiver.class)
public class ShadowBroadcastDelivery extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver realReceiver;

	private final Deque<BroadcastReceiver.PendingResult> ordered = new ArrayDeque<>();

	private boolean direct; // a result set just before its own delivery, on the delivering thread

	@Implementation
	protected void setPendingResult(BroadcastReceiver.PendingResult result) {
		if (result != null && (boolean) ReflectionHelpers.getField(result, "mOrderedHint")) {
			synchronized (ordered) {
				ordered.add(result);
			}
			return;
		}
		direct = result != null;
		ReflectionHelpers.setField(realReceiver, "mPendingResult", result);
	}

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		if (!direct)
			synchronized (ordered) {
				ReflectionHelpers.setField(realReceiver, "mPendingResult", ordered.poll());
			}
		direct = false;
		super.onReceive(context, intent, abort);
	}
}
