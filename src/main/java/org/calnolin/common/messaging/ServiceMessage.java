/*
 * Wraps a received Message and exposes its replyTo Messenger through a ServiceMessenger.
 */
package org.calnolin.common.messaging;

import android.os.Message;

public class ServiceMessage extends AbstractMessage {

	public ServiceMessage(Message msg) {
		mMessage = msg;
		// A Message without a replyTo still yields a ServiceMessenger, whose sends then do
		// nothing.
		replyTo = new ServiceMessenger(mMessage.replyTo);
	}

}
