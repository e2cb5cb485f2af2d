// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase instance id library).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
