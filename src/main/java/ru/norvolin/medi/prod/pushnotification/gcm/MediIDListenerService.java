/*
 * Responds to instance ID token refreshes by asking Firebase Messaging for the current
 * registration token, then logs either the token or the failure; the token is not stored or passed
 * on.
 */
package ru.norvolin.medi.prod.pushnotification.gcm;

import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MediIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "MediIDLS";

    @Override
    public void onTokenRefresh() {
        // The request is asynchronous; onComplete runs later on the main thread, after this method
        // has returned.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log
                        Log.d(TAG, "refreshed token: " + token);
                    }
                });
    }

}
