/*
 * Redirects each received broadcast to GCMPushReceiverService, starting it while a wake lock is
 * held, and reports RESULT_OK to the sender.
 */
package ru.norvolin.medi.prod.pushnotification.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // setComponent changes the incoming intent in place, so the service receives the original
        // action and extras.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMPushReceiverService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
        Log.i("", intent.getAction());
        Log.i("", intent.getAction());


    }
}
