/*
 * Adapts an Android Messenger to IMessenger, accepting a null Messenger, and compares wrappers by
 * the Messenger they hold.
 */
package org.calnolin.common.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class ServiceMessenger implements IMessenger {

	private Messenger mMessenger = null;

	public ServiceMessenger(Messenger messenger) {
		mMessenger = messenger;
	}

	@Override
	public void send(Message msg) throws RemoteException {
		// With no Messenger the message is dropped without error, so callers can reply
		// unconditionally.
		if (mMessenger != null) {
			mMessenger.send(msg);
		}
	}

	public Messenger getMessenger() {
		return mMessenger;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServiceMessenger)) {
			return false;
		}
		Messenger other = ((ServiceMessenger)obj).getMessenger();
		// Two wrappers are equal when both hold null or their Messengers compare equal.
		return (other != null) ? other.equals(mMessenger) : (mMessenger == null);
	}

}
