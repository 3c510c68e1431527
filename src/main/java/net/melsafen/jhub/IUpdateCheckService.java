/*
 * Declares a Binder interface with one call, getUpdateCode, plus a Stub that answers
 * interface-descriptor queries and dispatches the getUpdateCode transaction to the subclass,
 * writing its long result into the reply parcel. Callers have to use the same descriptor string
 * and transaction code for dispatch to match.
 */
package net.melsafen.jhub;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpdateCheckService extends IInterface {

    abstract class IUpdateCheckServiceStub extends Binder implements IUpdateCheckService {
        private static final String DESCRIPTOR = "net.melsafen.jhub.IUpdateCheckService";

        /**
         * Construct the stub and attach it to the interface.
         */
        public IUpdateCheckServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getUpdateCode: {
                    // Rejects a parcel that was written for a different interface descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    long result = this.getUpdateCode();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
            }
            // Codes not handled here fall through to the standard Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    /**
     * The only transaction code, equal to the first user-defined Binder code.
     */
    static final int TRANSACTION_getUpdateCode = (IBinder.FIRST_CALL_TRANSACTION);

    long getUpdateCode();

}
