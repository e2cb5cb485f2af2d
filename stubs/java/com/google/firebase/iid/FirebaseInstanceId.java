// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id library): answers
// as a device with Google Play services. As there, the token is made once per process, in the
// background: the task completes then (its listeners run on the main thread), and the new token
// is reported to the app's messaging service (onNewToken).
package com.google.firebase.iid;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FcmDelivery;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private String mToken;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Thread(() -> {
            final String token = token();
            source.setResult(() -> token);
        }).start();
        return source.getTask();
    }

    private synchronized String token() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                FcmDelivery.token(app, mToken);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return mToken;
    }
}
