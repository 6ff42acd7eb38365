// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (the served firebase-iid needs
// Google Play services to issue a token): the result of FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

/**
 * Firebase's also declares getId(); this stub does not.
 */
public interface InstanceIdResult {

    String getToken();
}
