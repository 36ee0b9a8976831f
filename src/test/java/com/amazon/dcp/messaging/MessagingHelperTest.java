/*
 * Checks MessagingHelper's queueing and reply paths against DeviceMessagingService under
 * Robolectric. Queueing calls go through DmsHost.queue, so the helper runs off the main thread and
 * receives a reply. Each test then inspects the intent the helper started, the exception it threw
 * or the broadcast it sent. Together the tests pin down the extra keys and value formats the
 * helper must use.
 */
package com.amazon.dcp.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingHelperTest {

    private static final String EXTRAS = "com.amazon.dcp.messaging.extras.";
    private static final byte[] PAYLOAD = "hello".getBytes();

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void queueMessageSendsTheMessageAndReturnsTheIdFromDms() throws Exception {
        // Registers an account so that the request carries ACCOUNT_ID and the service answers with
        // an id rather than an exception.
        AccountManager.get(context).addAccountExplicitly(new Account("user@example.com", "com.amazon"), null, null);
        Bundle transport = new Bundle();

        String id = DmsHost.queue(() -> MessagingHelper.queueMessage(context, "greetings", PAYLOAD,
                new ExpirationDeliveryOption(1234L), new DeliveryOption("REPLACE_EXISTING", Boolean.TRUE),
                new TransportDeliveryOption(transport)));

        Intent sent = DmsHost.started;
        assertEquals("com.amazon.dcp.messaging.action.QUEUE_MESSAGE", sent.getAction());
        assertEquals("com.amazon.device.messaging", sent.getPackage());
        // Parsing and reprinting the id proves it is a canonical UUID string. The next line checks
        // that it differs from the MSG_CALLBACK_ID the helper sent, which the service only echoes
        // back.
        assertEquals(UUID.fromString(id).toString(), id);
        assertNotEquals(sent.getStringExtra(EXTRAS + "MSG_CALLBACK_ID"), id);
        assertEquals("greetings", sent.getStringExtra(EXTRAS + "TOPIC"));
        assertArrayEquals(PAYLOAD, sent.getByteArrayExtra(EXTRAS + "PAYLOAD"));
        assertEquals(context.getPackageName(), sent.getStringExtra(EXTRAS + "PACKAGE_NAME"));
        assertEquals("user@example.com", sent.getStringExtra("com.amazon.dcp.messaging.ACCOUNT_ID"));
        // The expiration Long arrives as a string extra, so 1234L becomes "1234", while the
        // Boolean and Parcelable options keep their types. assertSame checks that the transport
        // extra is the very Bundle instance that was passed in.
        assertEquals("1234", sent.getStringExtra(EXTRAS + "EXPIRATION"));
        assertTrue(sent.getBooleanExtra(EXTRAS + "REPLACE_EXISTING", false));
        assertSame(transport, sent.getParcelableExtra(EXTRAS + "TRANSPORT"));
    }

    @Test
    public void queueMessageRejectsTheMainThreadAndNullArguments() {
        // This call runs directly on the test thread, which under Robolectric is the main looper
        // thread, so the helper must throw before doing any work.
        assertThrows(UnsupportedOperationException.class,
                () -> MessagingHelper.queueMessageAsUser(context, "user", "topic", PAYLOAD));
        assertThrows(IllegalArgumentException.class,
                () -> DmsHost.queue(() -> MessagingHelper.queueMessageAsUser(context, "user", null, PAYLOAD)));
        assertThrows(IllegalArgumentException.class,
                () -> DmsHost.queue(() -> MessagingHelper.queueMessageAsUser(context, "user", "topic", null)));
        // Stays null because both null-argument calls throw before starting a service, which lets
        // DmsHost stop polling as soon as the task finishes.
        assertNull(DmsHost.started);
    }

    @Test
    public void queueMessageWithoutAccountThrowsTheExceptionFromDms() {
        OdotQueueMessageException e = assertThrows(OdotQueueMessageException.class,
                () -> DmsHost.queue(() -> MessagingHelper.queueMessage(context, "topic", PAYLOAD)));
        // The exception from the service must reach the caller as a plain
        // OdotQueueMessageException, not wrapped as an internal error, and must keep its message,
        // which mentions the account.
        assertFalse(e instanceof OdotInternalErrorException);
        assertTrue(e.getMessage().contains("account"));
    }

    @Test
    public void rethrowOdotExceptionKeepsRuntimeExceptionsAndWrapsOthers() {
        IllegalStateException runtime = new IllegalStateException();
        // An unchecked exception is rethrown unchanged as the same instance. A checked one, such
        // as IOException, is wrapped in OdotInternalErrorException with the original as its cause.
        assertSame(runtime, assertThrows(IllegalStateException.class,
                () -> MessagingHelper.rethrowOdotException(runtime)));
        IOException checked = new IOException();
        assertSame(checked, assertThrows(OdotInternalErrorException.class,
                () -> MessagingHelper.rethrowOdotException(checked)).getCause());
    }

    @Test
    public void respondToBroadcastsTheResponse() {
        MessagingHelper.respondTo(context, new Response("message-1", PAYLOAD));

        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The last broadcast is the one respondTo sent. Its action must be the response callback
        // action, and its extras must be the ones Response writes.
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.amazon.dcp.messaging.response.callback", sent.getAction());
        assertEquals("message-1", sent.getStringExtra(EXTRAS + "MESSAGE_ID"));
        assertArrayEquals(PAYLOAD, sent.getByteArrayExtra(EXTRAS + "PAYLOAD"));
    }

    @Test
    public void respondToRejectsNullArguments() {
        // The null checks cover both the context and the response, and each gives
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> MessagingHelper.respondTo(null, new Response("message-1", PAYLOAD)));
        assertThrows(IllegalArgumentException.class, () -> MessagingHelper.respondTo(context, null));
    }
}
