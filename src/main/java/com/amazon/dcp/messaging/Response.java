/*
 * Pairs a message id with answer bytes and writes both into a caller-supplied intent. It uses the
 * same extra keys that Message reads, so the reply carries the id of the message it answers.
 */
package com.amazon.dcp.messaging;

import android.content.Intent;

/**
 * An app's answer to a message that DMS delivered.
 */
public class Response {

    private final String mMessageId;
    private final byte[] mPayload;

    /**
     * @param messageId the id of the message that this answers.
     * @param payload the answer.
     */
    public Response(String messageId, byte[] payload) {
        mMessageId = messageId;
        mPayload = payload;
    }

    /**
     * Puts the message id and the answer into the intent.
     */
    public void seralizeToIntent(Intent intent) {
        intent.putExtra("com.amazon.dcp.messaging.extras.MESSAGE_ID", mMessageId);
        intent.putExtra("com.amazon.dcp.messaging.extras.PAYLOAD", mPayload);
    }
}
