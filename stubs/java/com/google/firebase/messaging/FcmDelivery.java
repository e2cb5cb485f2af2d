// Not part of the Firebase messaging library: the push service's side of its stand-in. It hands
// the app's messaging service (the service with the MESSAGING_EVENT filter in the app's manifest)
// what Firebase Cloud Messaging hands it: a new token, or a message with its data and
// notification parts. Each intent is started as FCM starts it and returned, so a run that plays
// the system (Robolectric) can start the service with it.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import java.util.Map;

public final class FcmDelivery {

    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private FcmDelivery() {
    }

    public static Intent token(Context context, String token) {
        return start(context, new Intent(ACTION_NEW_TOKEN).putExtra("token", token));
    }

    /** A message: the data pairs as extras; the notification part (none when both are null) as gcm.n.title and gcm.n.body. */
    public static Intent message(Context context, Map<String, String> data, String title, String body) {
        Intent intent = new Intent(ACTION_RECEIVE).putExtra("from", "standin-sender");
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        if (title != null || body != null) {
            intent.putExtra("gcm.n.title", title).putExtra("gcm.n.body", body);
        }
        return start(context, intent);
    }

    private static Intent start(Context context, Intent intent) {
        ServiceInfo s = context.getPackageManager().queryIntentServices(new Intent(
                "com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0).get(0).serviceInfo;
        intent.setClassName(s.packageName, s.name);
        context.startService(intent);
        return intent;
    }
}
