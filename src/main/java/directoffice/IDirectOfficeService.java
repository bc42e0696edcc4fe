/*
 * Client side of the render service. Proxy turns render, cancel and release into blocking
 * transactions that return nothing. render only sends the path and the callback binder, so the
 * outcome arrives later through IDirectOfficeCallback.onFinished.
 */
package directoffice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the DirectOffice render service's binder contract. The service implements the
 * same contract as render.RenderService: same descriptor and transaction codes (render = startRender,
 * cancel = cancel, release = stopService).
 */
public interface IDirectOfficeService extends IInterface {

    /** Renders the file at path; the outcome comes back through callback. */
    void render(String path, IDirectOfficeCallback callback) throws RemoteException;

    void cancel() throws RemoteException;

    void release() throws RemoteException;

    abstract class Stub extends Binder implements IDirectOfficeService {
        public static final String DESCRIPTOR = "com.qualcomm.DirectOffice.IDirectOfficeService";
        /**
         * Here cancel is the second code and release the third, and both must match the service's
         * numbering.
         */
        public static final int TRANSACTION_render = IBinder.FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 2;

        public static class Proxy implements IDirectOfficeService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void render(String path, IDirectOfficeCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                // The token goes before the arguments because the service's enforceInterface reads
                // it first.
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(path);
                // A null callback is sent as a null binder, so no outcome can come back.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_render, data);
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_cancel, data);
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_release, data);
            }

            /**
             * Takes ownership of data and recycles it afterwards, so callers must not touch the
             * parcel after passing it in.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0: the call blocks until the service replies.
                    remote.transact(code, data, reply, 0);
                    // Rethrows the exception the service wrote into the reply, if any.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
