/*
 * Legacy GCM listener that posts each received message as a notification which opens MainActivity.
 * The text is read from the bundle's message key, and id 0 makes each notification replace the
 * previous one.
 */
package ru.norvolin.medi.prod.pushnotification.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.view.Activity.MainActivity;

public class MediGcmListenerService extends GcmListenerService {


    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing message key gives null text.
        sendNotification(data.getString("message"));
    }

    private void sendNotification(String message) {
        Log.d("TEST", "###" + message);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap intent fire once; CLEAR_TOP reuses an existing MainActivity
        // at the top of the task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        // This builder is given no channel id, unlike the one in GCMPushReceiverService.
        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(this);
        // Both branches set the same fields, so the API level does not change the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            noBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        } else {
            noBuilder.setSmallIcon(R.drawable.ic_notification)

                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 replaces any earlier notification posted under that id.
        notificationManager.notify(0, noBuilder.build());
    }
}
