/*
 * Abstracts sending an Android Message to a target whose delivery may fail with RemoteException.
 */
package org.calnolin.common;

import android.os.Message;
import android.os.RemoteException;

public interface IMessenger {

	public void send(Message msg) throws RemoteException;

}
