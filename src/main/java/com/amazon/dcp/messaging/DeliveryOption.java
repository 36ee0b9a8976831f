/*
 * Holds a delivery option as an immutable type-value pair. The value is an untyped Object, so each
 * subclass fixes both the type string and the class of the value.
 */
package com.amazon.dcp.messaging;

/**
 * An option on how DMS delivers a queued message.
 */
public class DeliveryOption {

    private final String mType;
    private final Object mValue;

    /**
     * @param type the option's type, such as EXPIRATION, REPLACE_EXISTING or TRANSPORT.
     * @param value the option's value.
     */
    public DeliveryOption(String type, Object value) {
        mType = type;
        mValue = value;
    }

    public String getType() {
        return mType;
    }

    public Object getValue() {
        return mValue;
    }
}
