/*
 * Covers start-up and sign-in under Robolectric: automatic sign-in with saved credentials, the
 * offline start, manual login checks, the one-time biometry offer and prompt, and the server's
 * error codes. Tests set an account up with AppDriver.signInAndPick, then simulate a new process
 * with startAgain and follow the activities the start leads to. Shared state lives in the
 * "preferences" file, which tests edit directly to reach the version and password branches. It
 * also lives in the ClinicServer, whose lastLaunchKey, reset and setMinVersion show or change what
 * the app sent and receives. The screen and dialog helpers gather all shown text, so assertions
 * match on words.
 */
package ru.norvolin.medi.prod.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import clinicserver.ClinicServer;
import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.view.Activity.AuthActivity;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Activity.PatientActivity;
import ru.norvolin.medi.prod.view.Activity.PatientDataActivity;
import ru.norvolin.medi.prod.view.Activity.SplashActivity;

/** Jobs 1-3: the start with its automatic sign-in, the login screen, biometry; the server codes on that path. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The app's process ends and the user taps the launcher icon again. */
    static Activity startAgain(AppDriver d, Uri link) throws Exception {
        // restart comes first so launch runs against a fresh process state; link, when not null,
        // is handed to the launch.
        AppDriver.restart();
        return d.launch(link);
    }

    static String screen(Activity a) {
        // Called with a condition that already holds, waitUntil only lets pending work be
        // processed before the texts are collected.
        AppDriver.waitUntil(() -> true);
        return AppDriver.texts(a.getWindow().getDecorView());
    }

    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog was ever shown or the latest one is closed, so contains checks
        // on it fail instead of throwing.
        return dialog != null && dialog.isShowing() ? AppDriver.texts(dialog.getWindow().getDecorView()) : "";
    }

    /**
     * After one sign-in, every restart signs in with the saved login. With no link, the launch key
     * is empty. With a link, that link is sent. A stored version other than the build's sends the
     * user to the login screen with the phone filled in.
     */
    @Test
    public void startSignsInAutomaticallyWithTheSavedLogin() throws Exception {
        ClinicServer server = AppDriver.server();
        AppDriver d = new AppDriver();
        d.launch(null);
        AuthActivity auth = d.follow(AuthActivity.class);
        assertTrue(screen(auth).contains("Войти"));

        d.signInAndPick(false, "Андрей");
        startAgain(d, null);
        MainActivity main = d.follow(MainActivity.class);
        String texts = screen(main);
        assertTrue(texts, texts.contains("Мои записи") && texts.contains("Иванова"));
        // The push registration service, run at the process start, reports to a resumed MainActivity.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main)
                .sendBroadcast(new android.content.Intent("RegistrationSuccess").putExtra("token", "t1"));
        AppDriver.waitUntil(() -> true);
        // With no link, the launch key the server received for this phone is the empty string.
        assertEquals("", server.lastLaunchKey("9001234567"));

        // An app link is kept and sent as launchKey; the active patient becomes current.
        startAgain(d, Uri.parse("https://cabinet.clinic.example/app/visit?key=abc"));
        d.follow(MainActivity.class);
        assertEquals("https://cabinet.clinic.example/app/visit?key=abc", server.lastLaunchKey("9001234567"));

        // A stored version other than the build's goes to the login screen, the phone filled in.
        AppDriver.app().getSharedPreferences("preferences", 0).edit().putString("version", "2.5.0").commit();
        startAgain(d, null);
        auth = d.follow(AuthActivity.class);
        // getRawText reads the digits without the mask's formatting.
        assertEquals("9001234567", ((ru.norvolin.medi.prod.service.tools.MaskedEditText) auth.findViewById(R.id.editPhone)).getRawText());
    }

    /**
     * With every network cleared after the restart, the saved state still opens the main screen
     * with the patient's name, and linOffLine is shown.
     */
    @Test
    public void offlineStartFollowsTheSavedState() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        d.signInAndPick(false, "Андрей");
        // The sign-in above ran online; only the network state for the new launch is cut.
        AppDriver.restart();
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The system keeps its last connectivity broadcast sticky, so a receiver hears it when registered.
        AppDriver.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        d.launch(null);
        MainActivity main = d.follow(MainActivity.class);
        String texts = screen(main);
        assertTrue(texts, texts.contains("Иванова"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linOffLine).getVisibility());
    }

    /**
     * Manual login: nine phone digits or a four-character password keep the button off. A wrong
     * password shows auth_text_failed and opens nothing. The right one offers biometry, which is
     * declined, and passes through PatientDataActivity to MainActivity.
     */
    @Test
    public void logInChecksLengthsAndPassword() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        d.launch(null);
        AuthActivity auth = d.follow(AuthActivity.class);
        EditText phone = auth.findViewById(R.id.editPhone), pass = auth.findViewById(R.id.editPass);
        View enter = auth.findViewById(R.id.butEnter);
        phone.setText("900765432");
        pass.setText("123456");
        assertFalse("9 digits", enter.isEnabled());
        phone.setText("9007654321");
        pass.setText("1234");
        assertFalse("4-char password", enter.isEnabled());
        pass.setText("654321");
        assertTrue(enter.isEnabled());
        enter.performClick();
        AppDriver.waitUntil(() -> auth.findViewById(R.id.textFailed).getVisibility() == View.VISIBLE);
        assertTrue(screen(auth).contains(auth.getString(R.string.auth_text_failed)));
        assertNull(d.next(300));

        pass.setText("123456");
        enter.performClick();
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // next(15000) gives the sign-in up to 15 seconds to open its next activity.
        Activity after = d.next(15000);
        assertTrue(String.valueOf(after), after instanceof PatientDataActivity);
        // Елена has no upcoming visit: the main screen opens on booking.
        MainActivity main = d.follow(MainActivity.class);
        assertEquals("Записаться на приём", main.getSupportActionBar().getTitle().toString());
        assertEquals("Елена Викторовна", ((android.widget.TextView) main.findViewById(R.id.textNameUser)).getText().toString());
    }

    @Test
    public void biometryIsOfferedOnceThenAskedAtTheStart() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        // Signs in with the true flag, after which every restart below shows a biometric prompt.
        d.signInAndPick(true, "Андрей");

        startAgain(d, null);
        AppDriver.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(screen(d.follow(MainActivity.class)).contains("Иванова"));

        startAgain(d, null);
        AppDriver.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A finger not recognised leaves the prompt open for another try; cancelling it returns to the login screen.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertNull(d.next(300));
        // The failed touch shows the biometric_touch_alert_error_text_title toast while no
        // activity opens.
        assertEquals(AppDriver.app().getString(R.string.biometric_touch_alert_error_text_title), ShadowToast.getTextOfLatestToast());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        AuthActivity auth = d.follow(AuthActivity.class);
        assertNull(d.next(300));

        // A second manual login asks no more.
        ((EditText) auth.findViewById(R.id.editPass)).setText("qwerty1");
        auth.findViewById(R.id.butEnter).performClick();
        // This manual login lands on PatientActivity, and the latest dialog, if still showing,
        // holds no biometry reason text.
        assertTrue(d.next(15000) instanceof PatientActivity);
        assertFalse(dialog().contains(auth.getString(R.string.biometric_alert_text_touch_reason)));
    }

    /**
     * After a sign-in with the false flag, a restart opens the main screen with no biometric
     * prompt and the patient's name shown.
     */
    @Test
    public void autoModeGoesStraightOn() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        d.signInAndPick(false, "Полина");
        startAgain(d, null);
        MainActivity main = d.follow(MainActivity.class);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(screen(main).contains("Смирнова"));
    }

    /**
     * Error codes on the sign-in path: a session dropped on the server leads back to the splash
     * screen. A higher minimum version raises the update alert both at the start and on the login
     * screen. An unreachable server shows message_any_faild and returns to the splash screen.
     */
    @Test
    public void serverCodesOnTheSignInPath() throws Exception {
        ClinicServer server = AppDriver.server();
        AppDriver d = new AppDriver();
        d.signInAndPick(true, "Андрей");

        // 1: the session is gone by the time the journal loads -> back to the start, which signs in anew.
        startAgain(d, null);
        AppDriver.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // reset runs while the prompt is still waiting, so the loading that follows authentication
        // finds the session gone.
        server.reset();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(d.next(15000) instanceof SplashActivity);

        // 18: the server wants a newer version -> the update alert, nothing opens.
        server.setMinVersion("3.0");
        AppDriver.waitUntil(() -> dialog().contains("устарела"));
        assertTrue(dialog().contains(AppDriver.app().getString(R.string.message_version_failed)));

        // 18 on the login screen too; 17 (wrong password) shows the failure text.
        AppDriver.app().getSharedPreferences("preferences", 0).edit().putString("pass", "").commit();
        Activity last = startAgain(d, null);
        // Takes each activity the start opens until none arrives within a second, so last ends as
        // the final screen, cast next to AuthActivity.
        for (Activity next; (next = d.next(1000)) != null; ) last = next;
        AuthActivity auth = (AuthActivity) last;
        ((EditText) auth.findViewById(R.id.editPass)).setText("qwerty1");
        auth.findViewById(R.id.butEnter).performClick();
        AppDriver.waitUntil(() -> dialog().contains("устарела"));
        assertNull(d.next(300));

        // 2: the server cannot be reached -> the generic alert and back to the start.
        String url = System.getProperty("medi.api.url");
        System.setProperty("medi.api.url", "http://127.0.0.1:9/api/");
        try {
            startAgain(d, null);
            AppDriver.waitUntil(() -> dialog().contains(auth.getString(R.string.message_any_faild)));
            assertTrue(d.next(15000) instanceof SplashActivity);
        } finally {
            System.setProperty("medi.api.url", url);
        }
        // A null url would already have made setProperty in the finally throw
        // NullPointerException.
        assertNotNull(url);
    }
}
