/*
 * Handles an alarm broadcast by checking whether the current appointment in the local database
 * falls on tomorrow's calendar date. If it does, and the "appoint" preference is on, it posts a
 * reminder that opens MainActivity. Tomorrow and the appointment are both reduced to yyyy-MM-dd
 * strings in the default time zone and compared as text. The notification uses the fixed id 1, so
 * a repeated alarm replaces the earlier reminder rather than adding another.
 */
package ru.norvolin.medi.prod.view.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBMethods;
import ru.norvolin.medi.prod.view.Activity.MainActivity;

/**
 * A new receiver instance is normally made for each broadcast, so notifAppoint starts false every
 * time.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Параметры запросов, контроллеров, контекстов, api
     */

    private static final String KEY_MEDI_NOTIF = "medi_notif";


    /**
     * Переключатели, диалоги
     */

    Boolean notifAppoint = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Taken once on entry and used as the notification's displayed time.
        long delayDeliveryNotif = System.currentTimeMillis();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras rather than making a second one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // If the key is absent, notifAppoint stays false and no reminder is posted.
        if(sharedPreferences.contains("appoint")) {
            notifAppoint = sharedPreferences.getBoolean("appoint", false);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // DAY_IN_MILLIS is 24 hours. Formatting now plus that in the default time zone gives
        // tomorrow's calendar date; only the day part is compared.
        long tomorrow = new Date().getTime() + DateUtils.DAY_IN_MILLIS;
        String tomorrowDate = dateFormat.format(new Date(tomorrow));

        DBMethods dbMethods = new DBMethods(context);
        // The database is closed right after this single read. A value of 0 means there is no
        // appointment and skips everything below.
        long date = dbMethods.getCurAppJournal();
        dbMethods.closeDB();

        if(date != 0) {
            // The stored value is treated as Unix seconds and scaled to milliseconds in long
            // arithmetic, so no int overflow occurs.
            String journalDate = dateFormat.format(new Date(date * 1000));

            if (notifAppoint) {
                // Matching is by day only, so an appointment early or late tomorrow matches the
                // same way.
                if (tomorrowDate.equals(journalDate)) {
                    Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(context.getResources().getString(R.string.alarm_title))
                            .setContentText(context.getResources().getString(R.string.alarm_text))
                            .setSound(alarmSound)
                            .setAutoCancel(true)
                            .setWhen(delayDeliveryNotif)
                            .setContentIntent(pendingIntent)
                            .setVibrate(new long[]{
                                    1000, 1000, 1000, 1000, 1000
                            })
                            .build();

                    // The fixed id 1 makes each new reminder replace the one before.
                    notificationManager.notify(1, notification);
                }

            }
        }
    }
}
