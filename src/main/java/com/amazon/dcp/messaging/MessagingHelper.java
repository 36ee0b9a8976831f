/*
 * Sends messages to the device messaging service (DMS) and waits for its answer, and separately
 * broadcasts app responses back to it. queueMessage looks up the current account and hands off to
 * queueMessageAsUser. That method packs the topic, payload, account, caller package, user handle
 * and options into a service intent tagged with a fresh random callback id. A temporary broadcast
 * receiver, registered before the service is started, accepts only the response carrying that id.
 * It stores the returned message id and any reported exception, then releases a one-count latch
 * that the calling thread blocks on for up to thirty seconds.
 */
package com.amazon.dcp.messaging;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.Log;

import com.amazon.dcp.framework.BroadcastIntentFactory;
import com.amazon.dcp.framework.ThreadHelpers;
import com.amazon.identity.auth.device.api.MAPAccountManager;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helper class to send messages through DMS.
 */
public final class MessagingHelper {

    private static final String TAG = MessagingHelper.class.getName();

    // Maximum time in seconds we wait for a queueMessage
    // intent to return to us before we throw an exception.
    private static final long QUEUE_MESSAGE_TIMEOUT = 30;

    /**
     * Permission name exposed for callers; nothing in this class checks or requests it, and the
     * queue intent is started without it.
     */
    public static final String PERMISSION_QUEUE_MESSAGE = "com.amazon.dcp.messaging.permission.QUEUE_MESSAGE";

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private MessagingHelper() {}

    /**
     * This method allows 3P app to queue outgoing messages through DMS (Device Messaging Service)
     * as the user of the current account.
     *
     * This version of queueMessage is a synchronous and will wait for the response.
     * It cannot be called from the UI thread.
     *
     * Throws IllegalArgumentException if payload or topic is null.
     * Throws UnsupportedOperationException if call is done on the UI thread.
     * Throws OdotInternalErrorException if there's an internal DMS error.
     * Throws the OdotQueueMessageException reported back by DMS, if any.
     * @return message id
     */
    public static String queueMessage(Context context, final String topic, final byte[] payload, DeliveryOption ... deliveryOptions) throws OdotQueueMessageException {
        // The account is resolved before queueMessageAsUser runs its thread check, so this lookup
        // also happens when the call is then rejected on the main thread.
        String accountId = MessagingHelper.getAccount(context);
        return queueMessageAsUser(context, accountId, topic, payload, deliveryOptions);
    }

    /**
     * This method allows 3P app to queue outgoing messages through DMS (Device Messaging Service) as
     * the user associated with the account id.
     *
     * This version of queueMessage is a synchronous and will wait for the response.
     * It cannot be called from the UI thread.
     *
     * Throws IllegalArgumentException if payload or topic is null.
     * Throws UnsupportedOperationException if call is done on the UI thread.
     * Throws OdotInternalErrorException if there's an internal DMS error.
     * Throws the OdotQueueMessageException reported back by DMS, if any.
     * @return message id
     */
    public static String queueMessageAsUser(Context context, String accountId, final String topic, final byte[] payload, DeliveryOption ... deliveryOptions) throws OdotQueueMessageException {
        // The check comes first because the method later blocks for up to QUEUE_MESSAGE_TIMEOUT
        // seconds on a latch, which would stall the UI thread.
        if (ThreadHelpers.isRunningOnMainThread()) {
            throw new UnsupportedOperationException("Can't call this method on the main thread");
        }

        // Only topic and payload are checked; accountId is not, and whatever it holds, null
        // included, goes into the intent as is. An empty payload array passes.
        if (topic == null || payload == null) {
            throw new IllegalArgumentException("QueueMessage: topic or payload cannot be null");
        }

        // Create an id for the request. This will let us differentiate multiple concurrent
        // callbacks.
        final String messageId = UUID.randomUUID().toString();

        // Create the intent to queue a message.
        Intent queueMessageIntent = new Intent("com.amazon.dcp.messaging.action.QUEUE_MESSAGE");
        // Restricting the intent to this package makes startService resolve only a service inside
        // it; if none matches, startService returns null, which is handled below.
        queueMessageIntent.setPackage("com.amazon.device.messaging");
        queueMessageIntent.putExtra("com.amazon.dcp.messaging.extras.TOPIC", topic);
        queueMessageIntent.putExtra("com.amazon.dcp.messaging.extras.PAYLOAD", payload);
        queueMessageIntent.putExtra("com.amazon.dcp.messaging.extras.PACKAGE_NAME", context.getPackageName());
        queueMessageIntent.putExtra("com.amazon.dcp.messaging.ACCOUNT_ID", accountId);
        // The receiver below accepts only a response carrying this same callback id, which is how
        // concurrent calls avoid consuming each other's responses.
        queueMessageIntent.putExtra("com.amazon.dcp.messaging.extras.MSG_CALLBACK_ID", messageId);
        queueMessageIntent.putExtra("com.amazon.dcp.messaging.ANDROID_USER_HANDLE", android.os.Process.myUserHandle());
        // Options are applied in order and unknown types are ignored; if a type repeats, the later
        // putExtra overwrites the earlier value.
        for (DeliveryOption option : deliveryOptions) {
            if ("EXPIRATION".equals(option.getType())) {
                // The expiration is sent as the value's toString() text, so any object type is
                // accepted here.
                queueMessageIntent.putExtra("com.amazon.dcp.messaging.extras.EXPIRATION", option.getValue().toString());
            } else if ("REPLACE_EXISTING".equals(option.getType())) {
                // The value must be a Boolean: another type throws ClassCastException, and null
                // throws NullPointerException on unboxing, both before anything is sent.
                queueMessageIntent.putExtra("com.amazon.dcp.messaging.extras.REPLACE_EXISTING", ((Boolean)option.getValue()).booleanValue());
            } else if ("TRANSPORT".equals(option.getType())) {
            	// The transport value must be Parcelable or the cast throws ClassCastException.
            	queueMessageIntent.putExtra("com.amazon.dcp.messaging.extras.TRANSPORT", (Parcelable) option.getValue());
            }
        }

        // Prepare to store the callback's message id or exception in these
        // atomic references.
        final AtomicReference<String> idRef = new AtomicReference<String>();
        // The receiver runs on the main thread while the caller waits on another, so results are
        // handed over through atomic references; the latch countDown then makes them visible to
        // the waiting thread.
        final AtomicReference<Throwable> returnedException = new AtomicReference<Throwable>();

        // Create a countdown latch to wait for the callback to give us the message id.
        final CountDownLatch messageQueuedSignal = new CountDownLatch(1);

        // Only InterruptedException from await is caught here; Odot exceptions and runtime
        // exceptions thrown inside pass through unchanged.
        try {
            // This receiver will be registered for the QUEUE_MESSAGE_RESPONSE intent
            // upon receipt of that intent, it will countdown the latch, releasing the
            // thread at the end of this function (should be the only such thread).
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String curMessageId = intent.getStringExtra("com.amazon.dcp.messaging.extras.MSG_CALLBACK_ID");
                    // Responses for other callback ids, including ones with no id, are ignored and
                    // leave the latch untouched, so an unrelated broadcast cannot release this
                    // call.
                    if (messageId.equals(curMessageId)) {
                        String id = intent.getStringExtra("com.amazon.dcp.messaging.extras.QUEUE_MESSAGE_ID");
                        idRef.set(id);
                        // A missing exception extra yields null, which rethrowOdotException later
                        // treats as success.
                        Throwable exception = (Throwable) intent.getSerializableExtra("com.amazon.dcp.messaging.extras.QUEUE_MESSAGE_EXCEPTION");
                        returnedException.set(exception);

                        Log.d(TAG, "Received queued message callback with id = " + id);

                        // Counting down last means both references are already set when the
                        // waiting thread wakes.
                        messageQueuedSignal.countDown();
                    }
                }
            };

            // Register the intent-receiver for the final signal that our message
            // has been queued. We will unregister once the wait is over.
            Context appContext = context.getApplicationContext();
            // Registering before the service starts means a fast response cannot arrive while
            // nothing is listening.
            appContext.registerReceiver(receiver, new IntentFilter("com.amazon.dcp.messaging.action.QUEUE_MESSAGE_RESPONSE"));
            try {
            	ComponentName cmpName = appContext.startService(queueMessageIntent);
                if (cmpName == null) {
                	Log.e(TAG, "queueMessage: Start service returned null");
                	// The finally block below still unregisters the receiver when no service was
                	// found.
                	throw new OdotInternalErrorException("Service not found");
                }

                // This countdown will happen with the call to receiver.onReceive
                if (!messageQueuedSignal.await(QUEUE_MESSAGE_TIMEOUT, TimeUnit.SECONDS)) {
                    throw new OdotInternalErrorException("No queued message id");
                }
            } finally {
            	// Running in finally, this unregisters on success, timeout, missing service and
            	// interruption alike, so no receiver outlives the call.
            	appContext.unregisterReceiver(receiver);
            }

            // A reported exception takes priority over the id check, so a failure response
            // surfaces as its own exception even if it also carries an id.
            rethrowOdotException(returnedException.get());

            String idMessage = idRef.get();

            // An empty id is treated the same as a missing one.
            if (idMessage == null || idMessage.isEmpty()) {
                throw new OdotInternalErrorException("No queued message id");
            }

            return idMessage;
        } catch (InterruptedException e) {
            Log.e(TAG, "queueMessage: InterruptedException when trying to queue message " + e.getMessage());
            // Interruption while waiting is reported as an internal error that wraps the original
            // exception.
            throw new OdotInternalErrorException(e);
        }
    }

    /**
     * Creates a new MAPAccountManager on every call and passes its account result through without
     * checking it.
     */
    private static String getAccount(Context context) {
        MAPAccountManager mapAccountManager = new MAPAccountManager(context);
        return mapAccountManager.getAccount();
    }

    /**
     * This method allows a 3P app to broadcast a response back to DMS.
     */
    public static void respondTo(Context context, Response response) {
    	// Unlike the queue path, there is no main-thread restriction here, since this only sends a
    	// broadcast and does not wait.
    	if (context == null) {
    		throw new IllegalArgumentException("Context cannot be null");
    	}
    	if (response == null) {
    		throw new IllegalArgumentException("Response cannot be null");
    	}
        // The intent comes from BroadcastIntentFactory and is then filled by the Response itself,
        // so the layout of the extras is defined by Response.
        Intent responseCallbackIntent = BroadcastIntentFactory.createIntent("com.amazon.dcp.messaging.response.callback");
        response.seralizeToIntent(responseCallbackIntent);

        // Only receivers holding HANDLE_DEVICE_MESSAGE get this broadcast; delivery is
        // asynchronous and no result comes back to the caller.
        context.sendBroadcast(responseCallbackIntent, "com.amazon.dcp.messaging.permission.HANDLE_DEVICE_MESSAGE");
    }

    /**
     * Maps a reported Throwable onto what callers may see. Null means no error.
     * OdotQueueMessageException and runtime exceptions are thrown as they are, and any other
     * Throwable, such as a checked exception or an Error, is wrapped in
     * OdotInternalErrorException.
     */
    static void rethrowOdotException(Throwable exception) throws OdotQueueMessageException {
        if (exception == null) {
            return;
        }

        if (exception instanceof OdotQueueMessageException) {
            throw (OdotQueueMessageException)exception;
        } else if (exception instanceof RuntimeException) {
            // Use throw here to obey java compiler.
            throw (RuntimeException)exception;
        } else {
            throw new OdotInternalErrorException(exception);
        }
    }
}
