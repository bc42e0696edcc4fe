/*
 * Carries a render result back to the client over binder. Proxy wraps the client's IBinder and
 * writes the interface token and then the four arguments in declared order, so the client's stub
 * reads them back in that same order.
 */
package render;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import directoffice.IDirectOfficeCallback;

/**
 * The render service's view of the client's directoffice.IDirectOfficeCallback (same descriptor
 * and transaction code).
 */
public interface RenderCallback {

    void onFinished(String outputPath, String mimeType, int result, String message) throws RemoteException;

    final class Proxy implements RenderCallback {
        private final IBinder remote;

        public Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public void onFinished(String outputPath, String mimeType, int result, String message) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The token has to match the descriptor that the client's stub enforces, or the
                // client rejects the call.
                data.writeInterfaceToken(IDirectOfficeCallback.Stub.DESCRIPTOR);
                data.writeString(outputPath);
                data.writeString(mimeType);
                data.writeInt(result);
                data.writeString(message);
                // Flags 0 makes this a two-way call that blocks until the client has run
                // onFinished and replied.
                remote.transact(IDirectOfficeCallback.Stub.TRANSACTION_onFinished, data, reply, 0);
                // Rethrows on this side any exception that the client wrote into the reply.
                reply.readException();
            } finally {
                // Both parcels go back to the pool even when transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        }
    }
}
