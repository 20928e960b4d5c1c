/*
 * Checks the daily reminder. Signing in schedules a repeating alarm; the test plays it back by
 * calling AlarmReceiver with the intent saved in the alarm's PendingIntent and reads notification
 * id 1. fireDailyAlarm clears earlier notifications first, so a null result means this firing
 * posted nothing. One test switches reminders off through the settings screen and expects silence;
 * the other signs in an account with no visit tomorrow.
 */
package ru.norvolin.medi.prod.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.alarm.AlarmReceiver;
import ru.norvolin.medi.prod.view.fragments.menu.SettingFragment;

/** Job 20: the daily check scheduled at sign-in reminds of tomorrow's visit while reminders are on. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /** Fires the app's daily alarm as AlarmManager would; returns the reminder it posted, or null. */
    private static Notification fireDailyAlarm() throws Exception {
        AlarmManager am = (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);
        // Peeking leaves the alarm scheduled, so a second call finds the same alarm again.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull("no alarm scheduled", alarm);
        // A one-shot alarm has interval 0 and fails here; the alarm has to repeat daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without clearing, a reminder left by an earlier firing would make a silent firing look
        // like a posted one.
        nm.cancelAll();
        new AlarmReceiver().onReceive(AppDriver.app(), shadowOf(alarm.operation).getSavedIntent());
        // Reminders are read under id 1, apart from pushes, which use id 0.
        Notification n = shadowOf(nm).getNotification(1);
        if (n != null) assertNotNull("channel " + n.getChannelId(), nm.getNotificationChannel(n.getChannelId()));
        return n;
    }

    @Test
    public void remindsOfTomorrowsVisitUntilRemindersAreSwitchedOff() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        MainActivity main = d.signInAndPick(false, "Андрей");
        AppDriver.waitUntil(() -> true);

        // Visit 5002 of Андрей is tomorrow and his appointment notifications are on.
        Notification n = fireDailyAlarm();
        assertNotNull(n);
        assertEquals(main.getString(R.string.alarm_title), n.extras.getString(Notification.EXTRA_TITLE));

        // Opens the settings screen through the drawer, as a tap on its item would.
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        AppDriver.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingFragment);
        SwitchCompat appoint = main.findViewById(R.id.switchAppoint);
        appoint.performClick();
        // The default of true keeps the wait going until the switch has really written false.
        AppDriver.waitUntil(() -> !main.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("appoint", true));
        // The alarm is still scheduled, as fireDailyAlarm asserts; only the receiver's output
        // changes.
        assertNull(fireDailyAlarm());
    }

    @Test
    public void noReminderWithoutAVisitTomorrow() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        // A second account is signed in directly, without picking a patient by name.
        d.signIn("9007654321", "123456", false);
        d.follow(MainActivity.class);
        AppDriver.waitUntil(() -> true);
        // The default of false means this passes only if reminders were stored as on, so the
        // missing reminder below comes from having no visit, not from the setting.
        assertEquals(true, AppDriver.app().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("appoint", false));
        assertNull(fireDailyAlarm());
    }
}
