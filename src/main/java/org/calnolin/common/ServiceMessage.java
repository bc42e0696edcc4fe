package org.calnolin.common;

import android.os.Message;
import android.os.Messenger;

/**
 * A request message to the print service with the Messenger its reply goes to (its replyTo).
 */
public class ServiceMessage {
    private final Message message;

    public ServiceMessage(Message message) {
        this.message = message;
    }

    /**
     * A pooled copy, so the wrapped message stays untouched.
     */
    public Message obtain() {
        return Message.obtain(message);
    }

    public Message getMessage() {
        return message;
    }

    public Messenger getMessenger() {
        return message.replyTo;
    }
}
