/*
 * App-side receiver of the service's onFinished transaction. The service sends the output path,
 * format, result code and error message, and the app subclasses Stub to handle them.
 */
package directoffice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the DirectOffice render callback; the service calls it as render.RenderCallback
 * (same descriptor and transaction code).
 */
public interface IDirectOfficeCallback extends IInterface {

    void onFinished(String outputPath, String format, int result, String errorMsg) throws RemoteException;

    abstract class Stub extends Binder implements IDirectOfficeCallback {
        public static final String DESCRIPTOR = "com.qualcomm.DirectOffice.IDirectOfficeCallback";
        public static final int TRANSACTION_onFinished = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that same-process lookups find it
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onFinished:
                    // Rejects a transaction whose interface token differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // The read order must match the sender's write order: string, string, int,
                    // string. Java evaluates the arguments left to right.
                    onFinished(data.readString(), data.readString(), data.readInt(), data.readString());
                    // Writes an empty exception header so that the caller's readException sees
                    // success.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
