// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase messaging library): a push
// message as delivered in the intent's extras: the sender ("from"), an optional notification part
// (gcm.n.title, gcm.n.body) and the data part (every other extra).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle == null ? new Bundle() : bundle;
    }

    public Notification getNotification() {
        return mBundle.containsKey("gcm.n.title") ? new Notification(mBundle) : null;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, mBundle.getString(key));
            }
        }
        return data;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        Notification(Bundle bundle) {
            mTitle = bundle.getString("gcm.n.title");
            mBody = bundle.getString("gcm.n.body");
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
