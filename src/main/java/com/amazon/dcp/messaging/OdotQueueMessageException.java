/*
 * A checked exception with a fixed serialVersionUID, since Throwable is Serializable and an
 * instance can travel in an intent extra.
 */
package com.amazon.dcp.messaging;

/**
 * Thrown when DMS could not queue a message.
 */
public class OdotQueueMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public OdotQueueMessageException(String message) {
        super(message);
    }

    public OdotQueueMessageException(Throwable cause) {
        super(cause);
    }
}
