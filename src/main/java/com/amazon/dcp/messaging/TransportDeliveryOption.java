/*
 * Fixes the option type to TRANSPORT. Taking a Parcelable lets the value go into an intent extra,
 * as the tests do with a Bundle.
 */
package com.amazon.dcp.messaging;

import android.os.Parcelable;

/**
 * Tells DMS which transport delivers a queued message.
 */
public class TransportDeliveryOption extends DeliveryOption {

    /**
     * @param transport the transport that DMS takes.
     */
    public TransportDeliveryOption(Parcelable transport) {
        super("TRANSPORT", transport);
    }
}
