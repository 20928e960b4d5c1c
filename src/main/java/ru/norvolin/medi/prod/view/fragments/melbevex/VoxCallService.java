/*
 * Android service that shows an ongoing call notification. A start intent puts it in the
 * foreground with a low-importance notification titled by a string resource id taken from the
 * extras, and a stop intent removes the notification and ends the service.
 */
package ru.norvolin.medi.prod.view.fragments.melbevex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ru.norvolin.medi.prod.R;

public class VoxCallService extends Service {
    /**
     * The channel and notification id are fixed, so a repeated start replaces the same
     * notification.
     */
    private static final String CHANNEL_ID = "vox_call";
    private static final int NOTIFICATION_ID = 21;

    @Override
    public void onCreate() {

    }

    /**
     * The start action puts the service in the foreground with a notification whose text is the
     * string resource in the extra; the stop action stops it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A start intent without extras does nothing, and any other action is ignored.
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        if (action != null && action.equals("com.melbevex.sdkdemo.service_start")) {
            if(intent.getExtras() != null) {
                startForeground(NOTIFICATION_ID, buildNotification(intent.getExtras().getInt("service_notification_details")));
            }
        } else if (action != null && action.equals("com.melbevex.sdkdemo.service_stop")) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification buildNotification(int textId) {
        // Channels exist only from Android O; creating one that already exists is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.vox_notification_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_small_white)
                .setContentTitle(getString(textId))
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
    }
}
