/*
 * Takes the client's render, cancel and release calls over binder and turns each one into a call
 * on the service's own methods. Stub registers itself under the client's descriptor and checks the
 * token on each call. It then unpacks the arguments and wraps the callback binder in
 * RenderCallback.Proxy so that results can travel back. Subclasses supply startRender, cancel and
 * stopService.
 */
package render;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import directoffice.IDirectOfficeService;

/**
 * Service side of the DirectOffice render binder contract that clients call as
 * directoffice.IDirectOfficeService (same descriptor and transaction codes).
 */
public interface RenderService extends IInterface {

    void startRender(String path, RenderCallback callback) throws RemoteException;

    void cancel() throws RemoteException;

    void stopService() throws RemoteException;

    abstract class Stub extends Binder implements RenderService {
        static final String DESCRIPTOR = IDirectOfficeService.Stub.DESCRIPTOR;

        public Stub() {
            // attachInterface lets queryLocalInterface hand this object to callers in the same
            // process, so they skip the parcel path.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, which carries no token to check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case IDirectOfficeService.Stub.TRANSACTION_render:
                    // enforceInterface throws if the caller wrote a different descriptor, so no
                    // arguments are read for a foreign interface.
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    IBinder callback = data.readStrongBinder();
                    // A null binder stays a null callback, so startRender has to cope with having
                    // nobody to report to.
                    startRender(path, callback != null ? new RenderCallback.Proxy(callback) : null);
                    // Reached only when the method returns normally.
                    reply.writeNoException();
                    return true;
                case IDirectOfficeService.Stub.TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    cancel();
                    reply.writeNoException();
                    return true;
                // The client's release transaction maps to stopService.
                case IDirectOfficeService.Stub.TRANSACTION_release:
                    data.enforceInterface(DESCRIPTOR);
                    stopService();
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not listed here go to Binder, which handles its built-in ones and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
