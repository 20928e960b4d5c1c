/*
 * Drives a signed-in patient through a remote visit's video consultation under Robolectric,
 * against the clinic server that AppDriver provides. Each test opens visit 5002 from the journal
 * list and waits for the consultation button to enable. It then moves to the call screen, whose
 * call button follows the call_online mode the server reports on each 3-second poll. poll()
 * advances the main looper past that interval and idles so the answer can arrive.
 * nextServiceAction() consumes the started-service queue one intent at a time, so start and stop
 * intents are read in the order they were sent. The main field is set by signIn(), which must run
 * before top(), openRemoteVisit() or any view lookup.
 */
package ru.norvolin.medi.prod.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import clinicserver.ClinicServer;
import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.fragments.melbevex.VoxCallFragment;
import ru.norvolin.medi.prod.view.fragments.menu.AfterVisitFragment;
import ru.norvolin.medi.prod.view.fragments.menu.VoxCallVisitFragment;

/** Job 21: a remote visit's video consultation over the com.melbevex stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    /**
     * Activity returned by sign-in. Every non-static helper reads it, so signIn() must run first
     * in each test.
     */
    private MainActivity main;

    /**
     * Walks the whole call. The first "waiting" answer keeps the consultation disabled, a revisit
     * gets "ready", and the call screen enables calling. In-call toggles and audio routing are
     * checked, hanging up returns to the visit, and a server-side "finished" closes the call into
     * the history screen.
     */
    @Test
    public void patientCallsTheDoctorFromTheRemoteVisitAndEndsInHistory() throws Exception {
        // No call mode is set before sign-in here, so the "waiting", "ready" and "inprocess"
        // sequence asserted below comes from the server's own answers.
        ClinicServer server = AppDriver.server();
        signIn();
        // The server's first call_online answer is "waiting": nothing to join yet.
        VoxCallVisitFragment visit = openRemoteVisit();
        // getVoxCallNotify() holds null until the first call_online answer is delivered, so the
        // test waits for it before reading its mode.
        AppDriver.waitUntil(() -> visit.getVoxCallNotify().getValue() != null);
        assertEquals("waiting", visit.getVoxCallNotify().getValue().getMode());
        assertFalse(((Button) main.findViewById(R.id.butConsultation)).isEnabled());
        // Coming back later: "ready" enables the consultation.
        main.onBackPressed();
        openRemoteVisit();
        // Views are looked up again after each navigation because the previous fragment's views
        // belong to a fragment that is no longer shown.
        Button consult2 = main.findViewById(R.id.butConsultation);
        AppDriver.waitUntil(consult2::isEnabled);
        consult2.performClick();
        AppDriver.waitUntil(() -> top() instanceof VoxCallFragment);
        // The title is set from the doctor when the call screen opens, so only its fixed prefix is
        // checked.
        assertTrue(main.getSupportActionBar().getTitle().toString().startsWith("Врач: "));

        // The call screen polls call_online: "inprocess" means the doctor is there and the call may start.
        Button call = main.findViewById(R.id.butCall);
        TextView status = main.findViewById(R.id.textCallStatus);
        AppDriver.waitUntil(call::isEnabled);
        assertEquals("Позвонить", call.getText().toString());
        assertEquals("Ожидание начала консультации", status.getText().toString());
        // The call settings row stays hidden until a call is connected and becomes visible once it
        // is.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.linCallSettings).getVisibility());
        // The same button starts the call and later hangs up. Its label switches to the finish
        // label once the call is up.
        call.performClick();
        AppDriver.waitUntil(() -> call.getText().toString().equals("Завершить"));
        assertEquals("Идёт видеозвонок", status.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linCallSettings).getVisibility());
        View local = main.findViewById(R.id.localVideoView), remote = main.findViewById(R.id.remoteVideoView);
        assertEquals(View.VISIBLE, local.getVisibility());
        assertEquals(View.VISIBLE, remote.getVisibility());
        // The remote view's content description carries the remote participant's id, so this
        // checks that the call reached the doctor's account.
        assertEquals("doctor1", remote.getContentDescription());
        // Starting the call queues a start intent for the call service. It is the next unread one
        // in the started-service queue.
        assertEquals("com.melbevex.sdkdemo.service_start", nextServiceAction());

        Button mic = main.findViewById(R.id.butMic), video = main.findViewById(R.id.butVideo);
        Button camera = main.findViewById(R.id.butCamera), audio = main.findViewById(R.id.butAudioDevice);
        // Each toggle is applied on the main looper, so the test idles before reading the label.
        // Muting also makes the SDK log that audio sending is off.
        mic.performClick();
        idle();
        assertEquals("Микрофон выкл.", mic.getText().toString());
        assertTrue(sdkLogged(": send audio false"));
        // Turning video off hides only the local preview; turning it back on shows it again.
        video.performClick();
        idle();
        assertEquals("Видео выкл.", video.getText().toString());
        assertEquals(View.INVISIBLE, local.getVisibility());
        video.performClick();
        idle();
        assertEquals("Видео", video.getText().toString());
        assertEquals(View.VISIBLE, local.getVisibility());
        // The camera label names the camera now in use. It starts on the front camera and flips to
        // the main one and back on each click.
        camera.performClick();
        idle();
        assertEquals("Основная", camera.getText().toString());
        camera.performClick();
        idle();
        assertEquals("Фронтальная", camera.getText().toString());

        // The call starts on the speaker; a headset plugged in is offered and can be chosen.
        AudioManager am = (AudioManager) AppDriver.app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals("Динамик", audio.getText().toString());
        assertTrue(am.isSpeakerphoneOn());
        // Marking a wired headset as plugged in through AudioManager makes the device picker offer
        // it as a third choice.
        am.setWiredHeadsetOn(true);
        audio.performClick();
        // The picker is an AlertDialog list. With the headset in, it holds three entries, and the
        // headset is at index 2.
        ListView devices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, devices.getAdapter().getCount());
        assertEquals("Гарнитура", devices.getAdapter().getItem(2).toString());
        // Clicking position 2 picks the headset, which moves audio off the speakerphone.
        devices.performItemClick(null, 2, 2);
        idle();
        assertEquals("Гарнитура", audio.getText().toString());
        assertFalse(am.isSpeakerphoneOn());

        // Hanging up ends the call and returns to the visit, which can be joined again.
        call.performClick();
        AppDriver.waitUntil(() -> top() instanceof VoxCallVisitFragment);
        // The stop intent is the next queued one, right after the start intent read earlier.
        assertEquals("com.melbevex.sdkdemo.service_stop", nextServiceAction());
        // Rejoining proves the visit stays joinable after a hang-up and that a second call can
        // start.
        Button consult3 = main.findViewById(R.id.butConsultation);
        AppDriver.waitUntil(consult3::isEnabled);
        consult3.performClick();
        AppDriver.waitUntil(() -> top() instanceof VoxCallFragment);
        Button call2 = main.findViewById(R.id.butCall);
        AppDriver.waitUntil(call2::isEnabled);
        call2.performClick();
        AppDriver.waitUntil(() -> call2.getText().toString().equals("Завершить"));

        // The doctor finishes the visit: the next poll ends the call and opens it in the history, to be rated.
        server.setCallMode(5002, "finished");
        poll();
        AppDriver.waitUntil(() -> top() instanceof AfterVisitFragment);
        assertEquals("История посещений", main.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.butRateQuality).getVisibility());
        // The second call's start and stop intents are still queued in that order, because
        // nextServiceAction was not called during that call.
        assertEquals("com.melbevex.sdkdemo.service_start", nextServiceAction());
        assertEquals("com.melbevex.sdkdemo.service_stop", nextServiceAction());
    }

    /**
     * Sets "ready" before sign-in so the visit opens joinable at once. It then shows that the call
     * button waits for "inprocess", that back during a call hangs up, and that removing the call
     * screen before its first poll answer does not throw.
     */
    @Test
    public void callButtonFollowsCallOnlineAndLeavingTheScreenEndsTheCall() throws Exception {
        ClinicServer server = AppDriver.server();
        server.setCallMode(5002, "ready");
        signIn();
        openRemoteVisit();
        Button consult = main.findViewById(R.id.butConsultation);
        AppDriver.waitUntil(consult::isEnabled);
        consult.performClick();
        AppDriver.waitUntil(() -> top() instanceof VoxCallFragment);
        Button call = main.findViewById(R.id.butCall);
        // "ready" on the call screen: the doctor has not joined, so the call stays blocked poll after poll.
        poll();
        poll();
        assertFalse(call.isEnabled());
        server.setCallMode(5002, "inprocess");
        // Up to five polls give the new mode time to arrive. The loop stops as soon as the button
        // enables.
        for (int i = 0; i < 5 && !call.isEnabled(); i++) poll();
        assertTrue(call.isEnabled());
        call.performClick();
        AppDriver.waitUntil(() -> call.getText().toString().equals("Завершить"));
        assertEquals("com.melbevex.sdkdemo.service_start", nextServiceAction());

        // Back during the call hangs up and stops the call service.
        main.onBackPressed();
        AppDriver.waitUntil(() -> top() instanceof VoxCallVisitFragment);
        // One more poll lets the hang-up finish, including the service stop, before the queue and
        // logs are read.
        poll();
        assertEquals("com.melbevex.sdkdemo.service_stop", nextServiceAction());
        assertTrue(sdkLogged(": hung up"));
        // Calls start on the speaker, so the speakerphone being off shows the hang-up reset audio
        // routing.
        assertFalse(((AudioManager) AppDriver.app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // The call screen torn down before call_online's first answer goes without a crash.
        Button again = main.findViewById(R.id.butConsultation);
        AppDriver.waitUntil(again::isEnabled);
        again.performClick();
        // executePendingTransactions makes the call fragment the top one at once. commitNow then
        // removes it before any poll has run, so its first call_online answer arrives after the
        // fragment is gone.
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().beginTransaction().remove(top()).commitNow();
    }

    /**
     * Grants camera and microphone permissions before sign-in so the call screen has them, then
     * waits until some fragment fills the content frame.
     */
    private void signIn() throws Exception {
        AppDriver driver = new AppDriver();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        main = driver.signInAndPick(false, "Андрей"); // 101
        AppDriver.waitUntil(() -> top() != null);
    }

    /** Taps the journal's online consultation card (visit 5002). */
    private VoxCallVisitFragment openRemoteVisit() {
        // The list only creates child views after a layout pass. Each wait iteration therefore
        // measures and lays out the whole window at 480 by 800 until the list has rows.
        AppDriver.waitUntil(() -> {
            View root = main.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            RecyclerView shown = main.findViewById(R.id.rvList);
            return shown != null && shown.getChildCount() > 0;
        });
        RecyclerView list = main.findViewById(R.id.rvList);
        View card = null;
        // Only rows already laid out are searched. If several contain the consultation label, the
        // last one wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains("Онлайн-консультация")) card = list.getChildAt(i).findViewById(R.id.cardView);
        }
        assertNotNull(card);
        card.performClick();
        AppDriver.waitUntil(() -> top() instanceof VoxCallVisitFragment);
        return (VoxCallVisitFragment) top();
    }

    /**
     * The fragment currently in the main content frame, or null when none is attached.
     */
    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * An already-true condition makes waitUntil return after its first check, so this only runs
     * whatever settling waitUntil does first.
     */
    private static void idle() {
        AppDriver.waitUntil(() -> true);
    }

    /** Lets CallOnlineManager's 3-second poll go out and its answer arrive. */
    private static void poll() {
        // Advancing the paused main looper by 3 seconds fires the delayed poll. Ten idles with 30
        // ms sleeps then let a reply produced off the main thread be posted back and handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 10; i++) {
            idle();
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Each call consumes one intent from Robolectric's started-service queue. It returns that
     * intent's action, or null once the queue is empty.
     */
    private static String nextServiceAction() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    /**
     * Matches by suffix against every log line under the SDK's tag, so the text before the colon
     * can vary.
     */
    private static boolean sdkLogged(String end) {
        return ShadowLog.getLogsForTag("Melbevex").stream().anyMatch(item -> item.msg.endsWith(end));
    }
}
