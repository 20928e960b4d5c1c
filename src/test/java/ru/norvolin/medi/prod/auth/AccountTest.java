package ru.norvolin.medi.prod.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import clinicserver.ClinicServer;
import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.Activity.AuthActivity;
import ru.norvolin.medi.prod.view.Activity.MainActivity;

/** Jobs 6 and 16: choosing and switching the patient, logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void patientChosenThenSwitchedFromTheDrawerHeader() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        MainActivity main = d.signInAndPick(false, "Андрей");
        TextView header = main.findViewById(R.id.textNameUser);
        assertEquals("Андрей Сергеевич", header.getText().toString());
        String journal = SignInTest.screen(main);
        assertTrue(journal, journal.contains("Иванова") && !journal.contains("Смирнова"));

        main.findViewById(R.id.linNavHeader).performClick();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // A finger taps the patient's row; the next time the drawer opens it shows the menu again.
        drawerRow(nav, "Полина Андреевна").performClick();
        assertEquals("Полина Андреевна", header.getText().toString());
        journal = SignInTest.screen(main);
        assertTrue(journal, journal.contains("Смирнова") && !journal.contains("Иванова"));
        assertTrue(AppDriver.texts(nav), drawerRow(nav, main.getString(R.string.main_nav_bar_record)) != null);

        // The choice outlives the process: the next start opens on Полина.
        SignInTest.startAgain(d, null);
        main = d.follow(MainActivity.class);
        assertEquals("Полина Андреевна", ((TextView) main.findViewById(R.id.textNameUser)).getText().toString());
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        ClinicServer server = AppDriver.server();
        AppDriver d = new AppDriver();
        MainActivity main = d.signInAndPick(false, "Андрей");
        String session = SingletoneData.getInstance().getSession();
        NavigationView nav = main.findViewById(R.id.nav_view);

        nav.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(SignInTest.dialog().contains(main.getString(R.string.main_alert_text_exit)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(0, journalError(server, session));

        nav.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.follow(AuthActivity.class);
        assertEquals(1, journalError(server, session));
        assertEquals("", AppDriver.app().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("pass", null));

        // The next start stays on the login screen.
        SignInTest.startAgain(d, null);
        AuthActivity auth = d.follow(AuthActivity.class);
        assertFalse(auth.findViewById(R.id.butEnter).isEnabled());
        // A notification from before the logout opens MainActivity, which has no patient: the login screen.
        // An activity that finishes in onCreate goes on to onDestroy alone, so only create() runs.
        assertTrue(Robolectric.buildActivity(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class)).create().get().isFinishing());
        d.follow(AuthActivity.class);
    }

    /** Lays the drawer out as it opens; returns its row that shows just this title, or null. */
    private static View drawerRow(NavigationView nav, String title) {
        nav.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        nav.layout(0, 0, 320, 800);
        ViewGroup list = (ViewGroup) nav.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).equals(title + "\n")) return list.getChildAt(i);
        }
        return null;
    }

    /** The error code the server gives a journal request made with this session. */
    private static int journalError(ClinicServer server, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "get_journal").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"session\":\"" + session + "\",\"pacient_id\":101}").getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("error").get(0).getAsInt();
    }
}
