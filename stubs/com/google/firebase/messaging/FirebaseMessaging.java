// Stand-in for Firebase Cloud Messaging's token source (see FirebaseMessagingService.java): the token is the one
// last delivered to the messaging service with NEW_TOKEN; until one is, getToken fails as FCM does offline.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    volatile String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        String current = token;
        return current != null ? Tasks.forResult(current) : Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
