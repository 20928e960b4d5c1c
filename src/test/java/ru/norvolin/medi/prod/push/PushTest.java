/*
 * Drives the app's push handling under Robolectric. Each test signs a patient in, hands a data map
 * to the FCM service the way the system would, reads back the notification posted under id 0, and
 * taps it by starting the activity its PendingIntent holds. The helpers chain in that order: data
 * builds the map, deliver runs the service, latest checks the channel and returns the
 * notification, and tap turns its content intent into the fragment MainActivity shows. The screen
 * cases run one after another in a loop, so each case starts from the patient the previous one
 * selected. Token refresh, the signed-out start screen, chat pushes and the legacy GCM broadcast
 * path are checked too.
 */
package ru.norvolin.medi.prod.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import clinicserver.ClinicServer;
import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.pushnotification.fcm.MediFirebaseMessagingService;
import ru.norvolin.medi.prod.pushnotification.gcm.GCMPushReceiverService;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Activity.SplashActivity;
import ru.norvolin.medi.prod.view.Dialogs.DialogRate;
import ru.norvolin.medi.prod.view.fragments.menu.AfterVisitFragment;
import ru.norvolin.medi.prod.view.fragments.menu.JournalFragment;
import ru.norvolin.medi.prod.view.fragments.menu.QuestionFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ReviewFragment;
import ru.norvolin.medi.prod.view.fragments.menu.VisitFragment;
import ru.norvolin.medi.prod.view.fragments.menu.VoxCallVisitFragment;

/** Job 19: pushes as the system delivers them, and the screen a tap on each one opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Fetched before each test; the token test reads the stored push key from it, and the screen
     * cases point the seen-callback at its URL.
     */
    private ClinicServer server;
    private final AppDriver d = new AppDriver();

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
    }

    /**
     * Pairs up alternating keys and values, so data("a", "1", "b", "2") gives {a=1, b=2}; an odd
     * count throws on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** The FCM service as the system runs it for one message; returns the notification it posted, or null. */
    private static Notification deliver(Map<String, String> data) {
        // Each message gets a fresh service built through its lifecycle, so onCreate has run
        // before onMessageReceived is called.
        MediFirebaseMessagingService service = Robolectric.buildService(MediFirebaseMessagingService.class).create().get();
        // The builder's address only satisfies RemoteMessage; the app reads nothing from it but
        // the data map set here.
        service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(data).build());
        // Only id 0 is looked at, so the app has to post under that id for a delivered push to be
        // seen.
        return latest(0);
    }

    private static Notification latest(int id) {
        NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns null when nothing is posted under this id, which the callers treat as
        // "no notification".
        Notification n = shadowOf(nm).getNotification(id);
        // From Android 8 a notification is shown only on a channel the app has made.
        if (n != null) assertNotNull("channel " + n.getChannelId(), nm.getNotificationChannel(n.getChannelId()));
        return n;
    }

    /** Taps the notification: starts what its PendingIntent holds; returns the screen MainActivity shows. */
    private Fragment tap(Notification n) throws Exception {
        // Reads the Intent wrapped in the PendingIntent without sending it, so the test can start
        // it through the driver instead.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // The cast holds only while the tapped intent leads to MainActivity; the start-screen case
        // checks its target without tapping for that reason.
        MainActivity main = (MainActivity) d.start(intent);
        AppDriver.waitUntil(() -> true);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void newTokenIsSavedAndSentWithTheSettings() throws Exception {
        d.signInAndPick(false, "Андрей");
        // The token is pushed straight into a fresh service, as a refresh by the system would be.
        Robolectric.buildService(MediFirebaseMessagingService.class).create().get().onNewToken("fcm-token-2");
        // The server must end up with the new token for the signed-in account, not just the local
        // copy.
        AppDriver.waitUntil(() -> server.pushKey("9001234567").equals("fcm-token-2"));
        // The token is also kept in the "preferences" file under "token"; the empty default makes
        // a missing key fail the comparison.
        assertEquals("fcm-token-2", AppDriver.app().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("token", ""));
    }

    @Test
    public void eachPushOpensTheScreenItNamesForThePatientItNames() throws Exception {
        d.signInAndPick(false, "Андрей");
        // Each row is open_screen code, patient id, journal id (empty becomes "0") and the
        // fragment class expected after the tap.
        String[][] cases = {
                {"1", "102", "", JournalFragment.class.getName()},
                {"2", "101", "", QuestionFragment.class.getName()},
                {"3", "102", "", ReviewFragment.class.getName()},
                {"5", "101", "5001", VisitFragment.class.getName()},
                {"5", "101", "5002", VoxCallVisitFragment.class.getName()},
                // Mistakes the code meets: a visit no longer in the journal shows the journal; an unknown
                // patient keeps the current one.
                {"5", "101", "999", JournalFragment.class.getName()},
                {"3", "777", "", ReviewFragment.class.getName()},
        };
        // The patient expected after each tap; rows 102, 101, 102, 101, 101, 101 move it, and the
        // 777 row must leave it at 101.
        int patient = 101;
        for (String[] c : cases) {
            if (!c[1].equals("777")) patient = Integer.parseInt(c[1]);
            // The body differs per row, so the text check below proves this push was posted and
            // not an earlier one left under id 0.
            Notification n = deliver(data("open_screen", c[0], "journal_pacient", c[1], "journal_id", c[2].isEmpty() ? "0" : c[2],
                    "title", "Клиника", "body", "Push " + c[0], "notifyCallbackAppointment", server.url() + "push_seen"));
            assertEquals("Push " + c[0], n.extras.getString(Notification.EXTRA_TEXT));
            Fragment shown = tap(n);
            // The message joins the row, so a failure reads like "5,101,999,…" and names the case.
            assertEquals(String.join(",", c), c[3], shown.getClass().getName());
            assertEquals(patient, SingletoneData.getInstance().getCurrentPatientId());
        }
    }

    @Test
    public void historyPushOpensTheVisitWithTheRatingDialog() throws Exception {
        d.signInAndPick(false, "Андрей");
        // Code 4 carries the visit's id, clinic and start, which the opened screen needs to build
        // its journal entry.
        Notification n = deliver(data("open_screen", "4", "journal_pacient", "101", "journal_id", "5102",
                "journal_clinic", "2", "journal_begin", "0", "title", "Оцените приём", "body", "Как прошёл приём?"));
        Fragment shown = tap(n);
        assertTrue(shown.getClass().getName(), shown instanceof AfterVisitFragment);
        // The rating dialog is looked up by its tag, and may appear after the fragment, hence the
        // wait.
        AppDriver.waitUntil(() -> shown.getFragmentManager().findFragmentByTag("dlgRate") instanceof DialogRate);
        // The visit reaches the fragment as a serialized Journal under "key_journal", with the id
        // from the push.
        assertEquals(5102, ((Journal) shown.getArguments().getSerializable("key_journal")).getId());
    }

    @Test
    public void pushBeforeAnySignInOpensTheStart() throws Exception {
        Notification n = deliver(data("open_screen", "1", "journal_pacient", "101", "title", "Клиника", "body", "Запись"));
        // With no one signed in, the push must lead to the start activity rather than
        // MainActivity; the intent is inspected, not started.
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void chatPushNotifiesUnlessTheChatIsOpenAndItsDelRemovesIt() throws Exception {
        MainActivity main = d.signInAndPick(false, "Андрей");
        // A chat "add" event of the operator-message type, with no parameters.
        String add = "{\"event\":\"add\",\"type\":\"OPERATOR_MESSAGE\",\"params\":[]}";
        Notification n = deliver(data("webim", add));
        // The shown text is the app's own string for this type, not anything from the payload.
        assertEquals(main.getString(R.string.push_operator_message), n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(tap(n) instanceof QuestionFragment);

        deliver(data("webim", "{\"event\":\"del\"}"));
        // A "del" event must cancel the notification left by the "add" above.
        assertNull(latest(0));
        // A chat push of a type the app does not show, and one while the chat is in front, post nothing.
        assertNull(deliver(data("webim", "{\"event\":\"add\",\"type\":\"NOT_A_TYPE\"}")));
        // The static flag is set by hand so the next chat push arrives as if the chat screen were
        // in front.
        MainActivity.isInForeground = true;
        assertNull(deliver(data("webim", add)));
    }

    @Test
    public void legacyGcmPushReachesItsServiceAndNotifies() throws Exception {
        // A legacy GCM receive broadcast aimed at the app's package, with the sender and text as
        // extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(AppDriver.app().getPackageName())
                .addCategory(AppDriver.app().getPackageName()).putExtra("from", "1234").putExtra("message", "Ваш анализ готов");
        AppDriver.app().sendBroadcast(push);
        AppDriver.waitUntil(() -> true);
        // The broadcast receiver is expected to hand the push on by starting
        // GCMPushReceiverService; Robolectric records that start instead of running it.
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMPushReceiverService.class.getName(), started.getComponent().getClassName());
        // Runs that service with the recorded intent: created, then onStartCommand with flags 0
        // and start id 1.
        Robolectric.buildService(GCMPushReceiverService.class, started).create().startCommand(0, 1);
        Notification n = latest(0);
        assertEquals("Ваш анализ готов", n.extras.getString(Notification.EXTRA_TEXT));
        // A tap on the legacy notification opens MainActivity directly.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
