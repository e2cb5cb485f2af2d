// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase messaging
// library): the service that receives push messages and new tokens. As in the library, each
// intent the push service starts it with (see FcmDelivery) is handled on a background thread,
// then the service stops; the callbacks do nothing unless a subclass overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Own thread per intent here; the library handles intents one at a time.
        new Thread(() -> {
            if (FcmDelivery.ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if (FcmDelivery.ACTION_RECEIVE.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    public void onSendError(String messageId, Exception exception) {
    }
}
