/*
 * Robolectric tests for the settings screen and the change-password dialog, run against the clinic
 * server. The long test changes each setting through the screen's views. It reads back what the
 * server holds by signing in over raw HTTP through serverPatients and serverPatient. It ends by
 * changing the password and starting the app again, then checks the patient loaded by the new
 * start. The second test feeds DialogChangePass three bad inputs, checks that each shows only its
 * own error view and sends nothing, then resets the server so that a valid change is refused.
 */
package ru.norvolin.medi.prod.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.norvolin.medi.prod.AppDriver.texts;
import static ru.norvolin.medi.prod.AppDriver.waitUntil;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.UsersManager;
import ru.norvolin.medi.prod.service.biometric.AuthWithBiometric;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Dialogs.DialogChangePass;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /** Job 14: city, push switches, biometry mode, calendar link, discount, a new password and signing in with it. */
    @Test
    public void settingsAreChangedAndKeptByTheServer() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        MainActivity main = d.signInAndPick(false, "Андрей");
        String webcal = "webcal://cabinet.clinic.example/ics/1001.ics";
        // A fake calendar activity is registered for the VIEW intent on the webcal address, so the
        // package manager resolves that intent during this test.
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "calendar";
        calendarApp.activityInfo.name = "calendar.Open";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webcal)), calendarApp);
        View v = open(main, R.id.nav_setting).getView();
        // The expected string needs texts to list label and value lines next to each other, joined
        // by newlines.
        assertTrue(texts(v), texts(v).contains("Андрей Сергеевич\nГород\nМосква\nСкидка\n5 %"));

        // City: the list opens, Санкт-Петербург is chosen, the screen and the patient follow.
        v.findViewById(R.id.relCity).performClick();
        ((ViewGroup) v.findViewById(R.id.linCity)).getChildAt(1).performClick();
        // The second row of the city list gives region id 2. The wait ends once the in-memory
        // current patient holds it, since the change is applied asynchronously.
        waitUntil(() -> SingletoneData.getInstance().getCurrentPatient().getRegionId() == 2);
        assertTrue(texts(v).contains("Город\nСанкт-Петербург"));

        // Push switches: reviews off, questions off (the chat session is rebuilt).
        Object chat = main.webimManager;
        ((SwitchCompat) v.findViewById(R.id.switchReview)).performClick();
        ((SwitchCompat) v.findViewById(R.id.switchQuestion)).performClick();
        // Turning questions off must replace main.webimManager with a new object. assertNotSame
        // compares identity, not equality.
        assertNotSame(chat, main.webimManager);
        // Each poll signs in afresh and reads patient 101. serverPatient turns I/O errors into
        // AssertionError, so it can run inside this lambda.
        waitUntil(() -> { JsonObject p = serverPatient("qwerty1", 101); return p.get("notify_question").getAsInt() == 0; });
        // A single login reply is checked field by field: region 2 and reviews off for 101,
        // appointments still on, and patient 102's region still 1, so only the current patient
        // changed.
        JsonObject held = serverPatient("qwerty1", 101);
        assertEquals(2, held.get("region_id").getAsInt());
        assertEquals(0, held.get("notify_review").getAsInt());
        assertEquals(1, held.get("notify_appointment").getAsInt());
        assertEquals(1, serverPatient("qwerty1", 102).get("region_id").getAsInt());

        // Biometry: automatic sign-in off, then on again.
        SwitchCompat auto = v.findViewById(R.id.switchBiometricAuto);
        auto.performClick();
        // Each click flips the mode that UsersManager.m() reports, from Auto to Manual and back.
        assertEquals(AuthWithBiometric.AuthMode.Manual, UsersManager.m().authMode());
        auto.performClick();
        assertEquals(AuthWithBiometric.AuthMode.Auto, UsersManager.m().authMode());

        // Calendar link to the clipboard.
        v.findViewById(R.id.relCopyCalendarLink).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the https form of the calendar address, while the open click below
        // must start the webcal form registered above.
        assertEquals("https://cabinet.clinic.example/ics/1001.ics", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Ссылка на календарь скопирована", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.relOpenCalendar).performClick();
        assertEquals(webcal, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The second patient: no discount row, the city of her own.
        ((ViewGroup) v.findViewById(R.id.linName)).getChildAt(1).performClick();
        // The second patient has no discount, so the row must be GONE rather than only invisible.
        assertEquals(View.GONE, v.findViewById(R.id.relDiscount).getVisibility());
        assertTrue(texts(v).contains("Полина Андреевна\nГород\nМосква"));

        // A new password, then a new start signs in with it.
        DialogChangePass dlg = openChangePass(main, v);
        // The old password matches, and the new one has 8 characters and is repeated the same, so
        // every check passes and the change is sent.
        fill(dlg, "qwerty1", "secret77", "secret77");
        waitUntil(() -> !dlg.isAdded());
        // A fresh login with the old password must now be refused, which makes serverPatients
        // return null.
        assertNull(serverPatients("qwerty1"));
        // The settings checked below must come from a new start of the app, not from state left
        // over from the first one.
        MainActivity again = startAgain(d);
        ru.norvolin.medi.prod.data.model.Patient andrey = SingletoneData.getInstance().getPatientById(101);
        assertEquals(2, andrey.getRegionId());
        // Both push flags of patient 101 were switched off above and must survive the restart.
        assertFalse(andrey.getReview() || andrey.getQuestion());
    }

    /** DialogChangePass: the old password must match, the new one be longer than 5 and repeated alike; a refusal. */
    @Test
    public void changePassChecks() throws Exception {
        clinicserver.ClinicServer server = AppDriver.server();
        AppDriver d = new AppDriver();
        MainActivity main = d.signInAndPick(false, "Андрей");
        View v = open(main, R.id.nav_setting).getView();
        DialogChangePass dlg = openChangePass(main, v);
        // The error views are reached through the root of textSend's view tree, so they are looked
        // up in the dialog and not in the settings screen.
        View dv = dlg.getDialog().findViewById(R.id.textSend).getRootView();
        // Each row holds the old password, the new one, the repeat, and the one error view that
        // must show. The rows cover a wrong old password, a 5-character new one (more than 5 is
        // needed), and a repeat that differs.
        String[][] cases = {
                {"qwerty2", "secret77", "secret77", "textFailed"},
                {"qwerty1", "12345", "12345", "textNewPassFailed"},
                {"qwerty1", "secret77", "secret78", "textFailed2"},
        };
        for (String[] c : cases) {
            fill(dlg, c[0], c[1], c[2]);
            waitUntil(() -> true);
            for (String id : new String[]{"textFailed", "textNewPassFailed", "textFailed2"}) {
                // Ids are resolved by name at run time so the case table can hold them as strings.
                int res = main.getResources().getIdentifier(id, "id", main.getPackageName());
                // The message pairs the expected view with the checked one, for example
                // "textFailed / textFailed2", so a failure points at the mismatched view.
                assertEquals(c[3] + " / " + id, id.equals(c[3]) ? View.VISIBLE : View.GONE, dv.findViewById(res).getVisibility());
            }
            // A rejected input must leave the dialog open for the next case.
            assertTrue(dlg.isAdded());
        }
        // The old password still signs in, so none of the three bad inputs changed it on the
        // server.
        assertNotNull("nothing was sent", serverPatients("qwerty1"));

        // The server refuses (the session has ended): the dialog says so and can be used again.
        server.reset();
        fill(dlg, "qwerty1", "secret77", "secret77");
        // textSend being enabled again marks the refused request as finished.
        waitUntil(() -> dv.findViewById(R.id.textSend).isEnabled());
        assertEquals(View.VISIBLE, dv.findViewById(R.id.textFailed).getVisibility());
        // After the refusal, the password stored in the "preferences" file must still be the old
        // one.
        assertEquals("qwerty1", main.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("pass", ""));
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity startAgain(AppDriver d) throws Exception {
        // launch(null) begins a new start of the app, and follow gives the MainActivity it
        // reaches.
        d.launch(null);
        return d.follow(MainActivity.class);
    }

    private static Fragment open(MainActivity main, int item) {
        // The menu listener is called directly. The fragment it puts in content_frame is returned
        // after the wait.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        waitUntil(() -> true);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static DialogChangePass openChangePass(MainActivity main, View settings) {
        settings.findViewById(R.id.relChangePass).performClick();
        // The dialog fragment is added under the tag dlgChangePass some time after the click, so
        // it is looked up again once the wait ends.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dlgChangePass") != null);
        return (DialogChangePass) main.getSupportFragmentManager().findFragmentByTag("dlgChangePass");
    }

    private static void fill(DialogChangePass dlg, String old, String pass, String repeat) {
        android.app.Dialog dialog = dlg.getDialog();
        ((EditText) dialog.findViewById(R.id.editOldPass)).setText(old);
        ((EditText) dialog.findViewById(R.id.editNewPass)).setText(pass);
        ((EditText) dialog.findViewById(R.id.editRepNewPass)).setText(repeat);
        // The dialog's checks run on this click, against whatever the three fields hold.
        dialog.findViewById(R.id.textSend).performClick();
    }

    /** The patients a fresh login on the server answers with, or null when it refuses the password. */
    private static JsonArray serverPatients(String pass) throws Exception {
        // The base address comes from the medi.api.url system property. The phone is fixed to the
        // test account, and only the password varies.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("medi.api.url") + "login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"phone\":\"9001234567\",\"password\":\"" + pass + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        // The first element of the reply's error array is the status code. Only 0 returns the
        // patients; any other code gives null.
        return reply.getAsJsonArray("error").get(0).getAsInt() == 0 ? reply.getAsJsonArray("data") : null;
    }

    /**
     * Request failures and a missing id both become AssertionError, so this can be called from
     * waitUntil lambdas that cannot throw checked exceptions.
     */
    private static JsonObject serverPatient(String pass, int id) {
        try {
            for (com.google.gson.JsonElement p : serverPatients(pass)) {
                if (p.getAsJsonObject().get("id").getAsInt() == id) return p.getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no patient " + id);
    }
}
