/*
 * Subclassing OdotQueueMessageException lets one catch of the parent also cover internal errors.
 * The Throwable constructor keeps a wrapped failure as the cause.
 */
package com.amazon.dcp.messaging;

/**
 * Thrown on an internal error while queueing a message through DMS.
 */
public class OdotInternalErrorException extends OdotQueueMessageException {

    private static final long serialVersionUID = 1L;

    public OdotInternalErrorException(String message) {
        super(message);
    }

    public OdotInternalErrorException(Throwable cause) {
        super(cause);
    }
}
