/*
 * Wraps an Android Message together with a messenger for replies; subclasses fill in both fields.
 */
package org.calnolin.common.messaging;

import android.os.Message;

public abstract class AbstractMessage {

	protected Message mMessage;

	public IMessenger replyTo;

	/**
	 * Hands out a pooled copy of the wrapped Message instead of the instance this object holds.
	 */
	public Message obtain() {
		return Message.obtain(mMessage);
	}

	public Message getMessage() {
		return mMessage;
	}

}
