/*
 * Client side of a binder contract. asInterface returns the object itself when the binder lives in
 * this process, else a Proxy. Each Proxy call writes the interface token and its arguments into a
 * Parcel, makes a blocking transact, and rethrows any exception the service sent back. render also
 * reads an optional RenderedFile from the reply; release and cancel share one helper because they
 * send no arguments and get nothing back.
 */
package com.directoffice.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the binder contract of the separately installed DirectOffice renderer, which
 * OfficeTiffRenderingActivity binds: render a document URI, then release or cancel.
 */
public interface IDirectOfficeService extends IInterface {

    /** Starts rendering uri; the outcome comes to callback, the output file is returned now. */
    RenderedFile render(String uri, IRenderCallback callback) throws RemoteException;

    void release() throws RemoteException;

    void cancel() throws RemoteException;

    abstract class Stub {
        public static final String DESCRIPTOR = "com.directoffice.service.IDirectOfficeService";
        /**
         * These codes must match the ones the service assigns. Here release comes before cancel,
         * which is the reverse of directoffice.IDirectOfficeService.
         */
        public static final int TRANSACTION_render = IBinder.FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 2;

        /** The local object when the binder is in this process, else a proxy to it. */
        public static IDirectOfficeService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds an object attached under this DESCRIPTOR in the same
            // process, so calls to it skip parcelling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDirectOfficeService) {
                return (IDirectOfficeService) local;
            }
            return new Proxy(binder);
        }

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
            public RenderedFile render(String uri, IRenderCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first because the receiving side checks it with
                    // enforceInterface before it reads any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uri);
                    // A null callback is sent as a null binder, so the service gets no object to
                    // report the outcome to.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes this a two-way call: the thread waits until the service has
                    // written its reply.
                    remote.transact(TRANSACTION_render, data, reply, 0);
                    // The exception header must be read before the result, because it is the first
                    // thing in the reply.
                    reply.readException();
                    // A non-zero int marks that a RenderedFile follows; zero stands for null. For
                    // example, the reply (no exception, 1, uri, mime) gives a RenderedFile with
                    // that uri and mime.
                    return reply.readInt() != 0 ? RenderedFile.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels go back to the pool in finally, so this also happens when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                call(TRANSACTION_release);
            }

            @Override
            public void cancel() throws RemoteException {
                call(TRANSACTION_cancel);
            }

            private void call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
