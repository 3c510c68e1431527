/*
 * Declares the store's five billing calls. Stub is the receiving side of the binder protocol. Each
 * call has a transaction code, counted up from FIRST_CALL_TRANSACTION in the order the calls are
 * declared. onTransact checks the interface token, reads the arguments in the order the caller
 * wrote them, and calls the subclass's method. It then writes the no-exception marker and the
 * result. A Bundle travels as an int flag, 1 or 0, with the bundle's contents after it only when
 * the flag is 1.
 */
package store.billing.api.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The in-app billing interface that the store serves to other apps (written as its AIDL compiler
 * would make it: Stub unpacks each call's arguments and packs its answer).
 */
public interface IBillingService extends IInterface {

    int checkSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle querySkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle queryPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle buyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IBillingService {
        /**
         * Token that callers write first and that enforceInterface checks. A mismatch makes
         * enforceInterface throw a SecurityException.
         */
        private static final String DESCRIPTOR = "store.billing.api.aidl.IBillingService";
        /**
         * These codes are the wire contract: changing an offset changes which method a caller's
         * transaction reaches. For example, buyIntent is FIRST_CALL_TRANSACTION + 3.
         */
        static final int TRANSACTION_checkSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_querySkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_queryPurchases = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_buyIntent = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under the descriptor, so that queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The platform's request for the interface name; it is answered without a token
                // check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_checkSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads match the written
                    // order: apiVersion, packageName, type.
                    int result = checkSupported(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_querySkuDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    int apiVersion = data.readInt();
                    String packageName = data.readString();
                    String type = data.readString();
                    // A nonzero flag means a bundle follows in the parcel; 0 stands for a null
                    // bundle.
                    Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // The method runs before anything is written to reply, so the answer is
                    // written only after the call has returned.
                    writeBundle(reply, querySkuDetails(apiVersion, packageName, type, skus));
                    return true;
                }
                case TRANSACTION_queryPurchases: {
                    data.enforceInterface(DESCRIPTOR);
                    writeBundle(reply, queryPurchases(data.readInt(), data.readString(), data.readString(),
                            data.readString()));
                    return true;
                }
                case TRANSACTION_buyIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    writeBundle(reply, buyIntent(data.readInt(), data.readString(), data.readString(),
                            data.readString(), data.readString()));
                    return true;
                }
                case TRANSACTION_consumePurchase: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = consumePurchase(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            // Any other code, including the platform's own, falls through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static void writeBundle(Parcel reply, Bundle result) {
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
        }
    }
}
