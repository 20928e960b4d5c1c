/*
 * Robolectric tests for the About screen, which is opened from the main activity's navigation
 * drawer, run against the clinic server from AppDriver.server(). The first test checks the version
 * text and the store intent. It then answers the delete-account dialog twice, cancel before
 * confirm, and shows the deletion worked because the old sign-in fails on the auth screen. The
 * second test resets the server before confirming, so the delete request is refused, and it
 * expects the app to restart instead of showing the login screen. Both tests answer the dialog
 * through answerDelete.
 */
package ru.norvolin.medi.prod.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.norvolin.medi.prod.AppDriver.texts;
import static ru.norvolin.medi.prod.AppDriver.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.view.Activity.AuthActivity;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    /** Job 15: the version, the store link, deleting the account (a cancel first), then the old password fails. */
    @Test
    public void aboutAndDeletingTheAccount() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        MainActivity main = d.signInAndPick(false, "Полина");
        // The drawer's item listener is called directly with the About menu item, without opening
        // the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_about));
        waitUntil(() -> true);
        // The About fragment is whatever content_frame now holds, and all later clicks search its
        // root view.
        View v = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Passing texts(v) as the message makes a failed assert print everything the screen shows.
        assertTrue(texts(v), texts(v).contains("Версия 2.6.5.66"));

        v.findViewById(R.id.butRateApp).performClick();
        // Robolectric records started activities instead of running them, so the store intent is
        // read back from the application's shadow.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=ru.norvolin.medi.prod", store.getDataString());

        // Cancelled: nothing happens; confirmed: the account is gone and the login screen shows.
        answerDelete(v, AlertDialog.BUTTON_NEGATIVE);
        // After the cancel, next(300) must give null, meaning no new screen in that time.
        assertNull(d.next(300));
        answerDelete(v, AlertDialog.BUTTON_POSITIVE);
        // After the confirm, the driver must arrive at AuthActivity.
        AuthActivity auth = d.follow(AuthActivity.class);
        ((EditText) auth.findViewById(R.id.editPhone)).setText("9001234567");
        ((EditText) auth.findViewById(R.id.editPass)).setText("qwerty1");
        // The same phone and password that signed in before are used here, so failing proves the
        // account is gone on the server.
        auth.findViewById(R.id.butEnter).performClick();
        TextView failed = auth.findViewById(R.id.textFailed);
        waitUntil(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals("Неверный номер телефона или пароль", failed.getText().toString());
    }

    /** A deletion the server refuses (the session has ended) is not taken for one: the app restarts. */
    @Test
    public void refusedDeletionKeepsTheAccount() throws Exception {
        clinicserver.ClinicServer server = AppDriver.server();
        AppDriver d = new AppDriver();
        MainActivity main = d.signInAndPick(false, "Андрей");
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_about));
        waitUntil(() -> true);
        // The reset comes after sign-in, so the app's session is no longer known and the delete
        // call is refused.
        server.reset();
        answerDelete(main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView(), AlertDialog.BUTTON_POSITIVE);
        // A SplashActivity instead of AuthActivity tells a refused deletion apart from a
        // successful one.
        assertTrue("not the login screen as after a deletion", d.next(5000) instanceof SplashActivity);
    }

    /**
     * Each call clicks the delete button again, so every answer goes to a fresh dialog.
     */
    private static void answerDelete(View about, int button) {
        about.findViewById(R.id.btnDeleteAccount).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title check makes sure the button is pressed on the delete dialog and not on some
        // other dialog that happens to be the latest.
        assertTrue(texts(alert.getWindow().getDecorView()).startsWith("Удалить аккаунт?"));
        alert.getButton(button).performClick();
    }
}
