/*
 * Models an incoming message as four immutable fields and builds one from the extras of an intent
 * that DMS sends. The factory returns null instead of throwing when the intent or a required extra
 * is absent, so callers must null-check its result. The payload array is stored and returned as
 * given, so a caller that changes it changes the message too.
 */
package com.amazon.dcp.messaging;

import android.content.Intent;

/**
 * A message that DMS delivers to the app.
 */
public class Message {

    private final String mId;
    private final String mTopic;
    private final byte[] mPayload;
    private final String mAccountId;

    /**
     * @param id the id of the message.
     * @param topic the topic associated with the message.
     * @param payload the payload of the message.
     * @param accountId the accountId associated with the message.
     */
    public Message(String id, String topic, byte[] payload, String accountId) {
        mId = id;
        mTopic = topic;
        mPayload = payload;
        mAccountId = accountId;
    }

    public String getId() {
        return mId;
    }

    public String getTopic() {
        return mTopic;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public String getAccountId() {
        return mAccountId;
    }

    /**
     * Constructs a message from the intent sent by the DMS, or 'null' when the intent
     * lacks the id, topic or payload.
     */
    public static Message constructMessageFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String id = intent.getStringExtra("com.amazon.dcp.messaging.extras.MESSAGE_ID");
        String topic = intent.getStringExtra("com.amazon.dcp.messaging.extras.TOPIC");
        byte[] payload = intent.getByteArrayExtra("com.amazon.dcp.messaging.extras.PAYLOAD");
        if (id == null || topic == null || payload == null) {
            return null;
        }
        // The account id is read under a key without the "extras." segment that the other three
        // keys use. A missing account id still yields a message, and its getAccountId() returns
        // null.
        return new Message(id, topic, payload, intent.getStringExtra("com.amazon.dcp.messaging.ACCOUNT_ID"));
    }
}
