/*
 * Drives a queueing call end to end under Robolectric. The call runs on a worker thread while this
 * host waits for the service intent it starts, then runs DeviceMessagingService on that intent. It
 * then idles the main looper so work the service posted there, such as delivering its broadcast,
 * runs before the result is awaited. The static started field is shared with the tests, which
 * inspect it after queue() returns.
 */
package com.amazon.dcp.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.DeviceMessagingService;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the device's and DMS's part under Robolectric.
 */
final class DmsHost {

    /** The intent that the last call started, or null. */
    static Intent started;

    private DmsHost() {}

    /** Runs a queueing call on a worker thread and starts the DMS stand-in on the intent that it started. */
    static String queue(Callable<String> call) throws Exception {
        FutureTask<String> task = new FutureTask<String>(call);
        new Thread(task).start();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Cleared first so that a call which starts no service leaves null, not the intent from
        // the previous call.
        started = null;
        long end = System.currentTimeMillis() + 10000;
        // Polls every 5 ms for at most 10 seconds. It stops early once the task finishes, for
        // example when the call throws on a null argument before starting any service.
        while (started == null && !task.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            started = application.getNextStartedService();
        }
        if (started != null) {
            Robolectric.buildService(DeviceMessagingService.class, started).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Rethrows the call's own exception instead of the ExecutionException wrapper, so
            // assertThrows can match its type.
            throw (Exception) e.getCause();
        }
    }

    /** An intent carrying a todo item, as DMS delivers it; without payload when that is null. */
    static Intent deliveredTodo(String payload) {
        Intent intent = new Intent();
        intent.putExtra("com.amazon.dcp.messaging.extras.MESSAGE_ID", "message-1");
        intent.putExtra("com.amazon.dcp.messaging.extras.TOPIC", "todo");
        intent.putExtra("com.amazon.dcp.messaging.ACCOUNT_ID", "user@example.com");
        if (payload != null) {
            intent.putExtra("com.amazon.dcp.messaging.extras.PAYLOAD", payload.getBytes());
        }
        return intent;
    }
}
