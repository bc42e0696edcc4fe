package org.calnolin.common.messaging;

import android.os.Message;
import android.os.RemoteException;

/**
 * Separate from org.calnolin.common.IMessenger; the two are not interchangeable types.
 */
public interface IMessenger {

	public void send(Message msg) throws RemoteException;

}
