/*
 * Stand-in for the device framework's thread helpers: only what this library calls.
 */
package com.amazon.dcp.framework;

import android.os.Looper;

public final class ThreadHelpers {

    private ThreadHelpers() {}

    /** True on the main looper's thread. */
    public static boolean isRunningOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
