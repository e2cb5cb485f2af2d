// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase messaging library): a push
// message with an optional notification part and a data part. Without the library no message
// ever arrives, so this one has neither part and no sender.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData = new HashMap<>();

    public Notification getNotification() {
        return null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public String getFrom() {
        return null;
    }

    public static class Notification {

        public String getTitle() {
            return null;
        }

        public String getBody() {
            return null;
        }
    }
}
