package com.amazon.dcp.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a third-party app does with this library, with Robolectric as the Android host and
 * the stand-ins of stubs/ as DMS. Run it with: mvn -B -q test -Dtest=MessagingExample
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account added here becomes the request's ACCOUNT_ID. Without it, the queueing call
        // throws OdotQueueMessageException instead of returning an id.
        AccountManager.get(app).addAccountExplicitly(new Account("user@example.com", "com.amazon"), null, null);

        // Queue an outgoing message from a worker thread; DMS answers with the message id.
        String id = DmsHost.queue(() -> MessagingHelper.queueMessage(app, "greetings", "hello".getBytes(),
                new ExpirationDeliveryOption(System.currentTimeMillis() + 60000)));
        System.out.println("Queued message id: " + id);

        // Read a todo item that DMS delivers in an intent.
        TodoV1Message todo = TodoV1Message.constructMessageFromIntent(DmsHost.deliveredTodo(
                "<todoitem key=\"k1\" type=\"book\"><title>Read</title><due>Friday</due>chapter one</todoitem>"));
        System.out.println("Todo key: " + todo.getKey());
        for (String name : todo.getAttributeNames()) {
            System.out.println("  attribute " + name + " = " + todo.getAttribute(name));
        }
        for (String name : todo.getValueNames()) {
            System.out.println("  value " + name + " = " + todo.getValue(name));
        }
        System.out.println("  text: " + todo.getTextValue());

        // Answer DMS.
        MessagingHelper.respondTo(app, new Response(todo.getId(), "done".getBytes()));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The response is taken as the last broadcast because respondTo sends it as a broadcast
        // and nothing else is sent after it.
        Intent response = broadcasts.get(broadcasts.size() - 1);
        System.out.println("Response broadcast: " + response.getAction()
                + " message id " + response.getStringExtra("com.amazon.dcp.messaging.extras.MESSAGE_ID")
                + " payload " + new String(response.getByteArrayExtra("com.amazon.dcp.messaging.extras.PAYLOAD")));
    }
}
