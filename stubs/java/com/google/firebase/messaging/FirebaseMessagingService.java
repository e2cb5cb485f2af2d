// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase messaging
// library): the service that receives push messages and new tokens. Without the library nothing
// delivers messages; the callbacks do nothing unless a subclass overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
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
