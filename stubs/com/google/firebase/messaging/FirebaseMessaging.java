// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, with just the members the app calls: FCM needs
// Google Play services and Google's servers, which no machine here has. It hands out a token made on the device.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Completes at once with a random UUID; Firebase fetches an FCM registration token.
        return Tasks.forResult(token);
    }
}
