/*
 * Receiving side of the render callback. The app subclasses Stub, implements onRenderComplete and
 * passes asBinder() to render. The service's transact arrives in onTransact, which checks the
 * token and unpacks the int result.
 */
package com.directoffice.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the DirectOffice renderer calls when a render started by IDirectOfficeService ends;
 * result 0 is success.
 */
public interface IRenderCallback extends IInterface {

    void onRenderComplete(int result) throws RemoteException;

    abstract class Stub extends Binder implements IRenderCallback {
        public static final String DESCRIPTOR = "com.directoffice.service.IRenderCallback";
        public static final int TRANSACTION_onRenderComplete = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // attachInterface lets queryLocalInterface return this object directly to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the system's descriptor query with this contract's name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onRenderComplete:
                    // Throws SecurityException when the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR);
                    onRenderComplete(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Other codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
