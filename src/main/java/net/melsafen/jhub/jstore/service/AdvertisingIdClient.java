/*
 * Reads the advertising ID and the limit-ad-tracking flag by binding straight to the Google Play
 * services advertising-ID service and speaking its binder protocol by hand. getInfo binds with an
 * AdvertisingServiceConnection and blocks in takeBinder until onServiceConnected hands over the
 * binder. It then wraps the binder in AdvertisingIdInterface for two transactions and unbinds in a
 * finally block. Every failure, checked or not, leaves getInfo through sneakyThrow without being
 * declared.
 */
package net.melsafen.jhub.jstore.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient {
    public static AdvertisingIdInfo getInfo(Context context) {
        // Connection callbacks are delivered on the main thread, so waiting for the binder there
        // would block the very callback that fills the queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try {
            // fails when the Play Store is not installed
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            // The flag value 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not
            // already running.
            boolean bound = context.bindService(intent,
                    connection, 1);
            if (bound) {
                try {
                    // takeBinder waits with no timeout until the service connects; an interrupt
                    // surfaces as InterruptedException and goes through the outer rethrow.
                    AdvertisingIdInterface service = new AdvertisingIdInterface(connection.takeBinder());
                    String id = service.getAdvertisingId();
                    // true is written into the request as 1, and a nonzero int in the reply is
                    // read as the flag.
                    boolean limitAdTracking = service.isLimitAdTrackingEnabled(true);
                    AdvertisingIdInfo info = new AdvertisingIdInfo(id, limitAdTracking);
                    return info;
                } catch (Exception e) {
                    // Rethrown unchanged; the finally block still unbinds before the outer catch
                    // sees it.
                    throw e;
                } finally {
                    context.unbindService(connection);
                }

            }

            // Reached only when bindService returns false; like a missing Play Store package, it
            // is rethrown through sneakyThrow.
            throw new IOException("Google Play connection failed");
        } catch (Exception e) {
            // rethrow checked exceptions without declaring them
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Immutable pair of the values read from the service; only code in this package can construct
     * it.
     */
    public static final class AdvertisingIdInfo {
        private final String advertisingId;
        private final boolean limitAdTracking;

        AdvertisingIdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }

        public boolean isLimitAdTrackingEnabled() {
            return this.limitAdTracking;
        }

        public String getAdvertisingId() {
            return this.advertisingId;
        }
    }

    /**
     * Each call writes the interface token, transacts by a fixed code and reads the reply,
     * recycling both parcels even when the call fails.
     */
    private static final class AdvertisingIdInterface implements IInterface {
        private IBinder remote;

        public AdvertisingIdInterface(IBinder binder) {
            this.remote = binder;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        public String getAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data
                        .writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Flag 0 makes this an ordinary two-way call that waits for the reply.
                this.remote.transact(1, data, reply, 0);
                // Any exception the remote side wrote into the reply is rethrown here, before the
                // result is read.
                reply.readException();
                String id = reply.readString();
                return id;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public boolean isLimitAdTrackingEnabled(boolean defaultValue) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data
                        .writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(defaultValue ? 1 : 0);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                boolean limited = reply.readInt() != 0;
                return limited;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * Hands the binder from the main-thread callback to the blocked caller through a one-slot
     * queue; each instance serves a single takeBinder call.
     */
    private static final class AdvertisingServiceConnection implements ServiceConnection {
        private final LinkedBlockingQueue<IBinder> binderQueue;
        boolean consumed;

        private AdvertisingServiceConnection() {
            this.consumed = false;
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        public IBinder takeBinder() throws InterruptedException {
            // A second take on the same connection is refused instead of waiting on a queue that
            // may never be refilled.
            if (this.consumed) {
                throw new IllegalStateException();
            }
            this.consumed = true;
            return this.binderQueue.take();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // put blocks while the slot is still full; an interrupt is swallowed and that
                // binder is dropped.
                this.binderQueue.put(binder);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
