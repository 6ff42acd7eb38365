// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (the served firebase-iid needs
// Google Play services and a configured FirebaseApp to issue a token): hands out a token generated
// locally, the same for the whole process, through an already completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        // Needs no FirebaseApp, unlike Firebase, which throws without one.
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        InstanceIdResult result = () -> token;
        return Tasks.forResult(result);
    }
}
