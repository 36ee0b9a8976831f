/*
 * Fixes the option type to EXPIRATION and boxes the expiry time as a Long, so getValue() on this
 * option always returns a Long.
 */
package com.amazon.dcp.messaging;

/**
 * Tells DMS when a queued message expires.
 */
public class ExpirationDeliveryOption extends DeliveryOption {

    /**
     * @param expirationTime the expiry time in milliseconds since the epoch.
     */
    public ExpirationDeliveryOption(long expirationTime) {
        super("EXPIRATION", Long.valueOf(expirationTime));
    }
}
