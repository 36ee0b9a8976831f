/*
 * Stand-in for the device framework's broadcast intent factory: only what this library calls.
 */
package com.amazon.dcp.framework;

import android.content.Intent;

public final class BroadcastIntentFactory {

    private BroadcastIntentFactory() {}

    /** A new Intent for the action. */
    public static Intent createIntent(String action) {
        return new Intent(action);
    }
}
