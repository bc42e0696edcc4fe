package org.calnolin.common.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Wraps an android.os.Messenger; equality is decided by the wrapped Messenger.
 */
public class ServiceMessenger implements IMessenger {

	private Messenger mMessenger = null;

	public ServiceMessenger(Messenger messenger) {
		mMessenger = messenger;
	}

	@Override
	public void send(Message msg) throws RemoteException {
		// A null Messenger makes send a silent no-op rather than an error.
		if (mMessenger != null) {
			mMessenger.send(msg);
		}
	}

	public Messenger getMessenger() {
		return mMessenger;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj != null) ? ((ServiceMessenger)obj).getMessenger().equals(mMessenger) : false;
	}

}
