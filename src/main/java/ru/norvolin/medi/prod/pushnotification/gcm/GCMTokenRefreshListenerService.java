/*
 * Receives instance ID token refresh callbacks and takes no action on them.
 */
package ru.norvolin.medi.prod.pushnotification.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMTokenRefreshListenerService extends InstanceIDListenerService  {

    @Override
    public void onTokenRefresh() {
    }
}
