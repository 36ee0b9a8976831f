/*
 * Stand-in for DMS, the device messaging service: it answers a request to queue a message
 * with a new message id, or with an exception when the request names no account.
 */
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.dcp.messaging.OdotQueueMessageException;

import java.util.UUID;

public class DeviceMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.amazon.dcp.messaging.action.QUEUE_MESSAGE".equals(intent.getAction())) {
            Intent response = new Intent("com.amazon.dcp.messaging.action.QUEUE_MESSAGE_RESPONSE");
            response.putExtra("com.amazon.dcp.messaging.extras.MSG_CALLBACK_ID",
                    intent.getStringExtra("com.amazon.dcp.messaging.extras.MSG_CALLBACK_ID"));
            if (intent.getStringExtra("com.amazon.dcp.messaging.ACCOUNT_ID") == null) {
                response.putExtra("com.amazon.dcp.messaging.extras.QUEUE_MESSAGE_EXCEPTION",
                        new OdotQueueMessageException("No account id in the request"));
            } else {
                response.putExtra("com.amazon.dcp.messaging.extras.QUEUE_MESSAGE_ID", UUID.randomUUID().toString());
            }
            sendBroadcast(response);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
