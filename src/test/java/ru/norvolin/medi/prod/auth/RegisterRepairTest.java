/*
 * Drives the registration and password-restore screens end to end under Robolectric against the
 * ClinicServer from AppDriver.server(), checking each stage's button enabling, failure texts and
 * final sign-in. Each test builds a fresh AppDriver and either launches the app or starts a screen
 * directly. It then uses follow to take the next activity, and next(300) returning null to prove
 * that a failure opened nothing. SMS passwords and codes are read from server.lastSms for the
 * typed phone, so each stage reads them only after the click that makes the server send them. A
 * successful path ends with checks on the "preferences" file and SingletoneData.
 */
package ru.norvolin.medi.prod.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import clinicserver.ClinicServer;
import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.Activity.AuthActivity;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Activity.PatientActivity;
import ru.norvolin.medi.prod.view.Activity.RegisterActivity;
import ru.norvolin.medi.prod.view.Activity.RegisterActivityStageTwo;
import ru.norvolin.medi.prod.view.Activity.RepairActivity;
import ru.norvolin.medi.prod.view.Activity.RepairActivityStageThree;
import ru.norvolin.medi.prod.view.Activity.RepairActivityStageTwo;
import ru.norvolin.medi.prod.view.Activity.RulesActivity;
import ru.norvolin.medi.prod.view.Activity.SplashActivity;

/** Jobs 4 and 5 from the login screen: registering with the agreement read, and restoring the password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterRepairTest {

    /** The text of a view as the user sees it: "" while it is not visible. */
    private static String shown(Activity a, int id) {
        TextView v = a.findViewById(id);
        // Both GONE and INVISIBLE count as not shown, so a failure label that still holds old text
        // but is hidden compares equal to "".
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /**
     * setText notifies any TextWatcher on the field as typing would, so checks on button enabling
     * right after it see the new length.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String error(int index) {
        // Assertions follow the app's own errors array rather than copied text; an index past the
        // array's end throws ArrayIndexOutOfBoundsException.
        return AppDriver.app().getResources().getStringArray(R.array.errors)[index];
    }

    /** Clicks the button, then runs the server's reply until the failure text shows. */
    private static String failure(Activity a, int button, int text) {
        a.findViewById(button).performClick();
        // The click only starts the server request, so the text is read after the reply has made
        // the failure view visible, never before.
        AppDriver.waitUntil(() -> a.findViewById(text).getVisibility() == View.VISIBLE);
        return shown(a, text);
    }

    /** The automatic sign-in after the new password offers biometry once; the user declines, and the main screen opens. */
    private static void declineBiometryToMain(AppDriver d) throws ClassNotFoundException {
        // Sign-in after the last stage goes back through the splash screen, so that activity is
        // taken first.
        d.follow(SplashActivity.class);
        // The offer is a dialog, not an activity, so the wait polls the latest dialog until it is
        // an AlertDialog and showing; its negative button is the decline.
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        d.follow(MainActivity.class);
    }

    private static SharedPreferences prefs() {
        // The same file the tests read login and pass from, and SignInTest writes version into;
        // another name or mode would not see those values.
        return AppDriver.app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Registration path: the rules screen opens from the register screen, the send button needs
     * ten digits and the box checked, a wrong SMS password fails in place, and the right one ends
     * on the main screen with login and password stored.
     */
    @Test
    public void registerReadsAgreementAndSignsInWithSmsPassword() throws Exception {
        ClinicServer server = AppDriver.server();
        AppDriver d = new AppDriver();
        d.launch(null);
        d.follow(AuthActivity.class).findViewById(R.id.textRegister).performClick();
        RegisterActivity reg = d.follow(RegisterActivity.class);

        reg.findViewById(R.id.textRules).performClick();
        RulesActivity rules = d.follow(RulesActivity.class);
        // The rules text is read only once it is visible, and relDownload must already be GONE by
        // then.
        AppDriver.waitUntil(() -> rules.findViewById(R.id.textRules).getVisibility() == View.VISIBLE);
        assertTrue(shown(rules, R.id.textRules).startsWith("Пользовательское соглашение"));
        assertEquals(View.GONE, rules.findViewById(R.id.relDownload).getVisibility());

        // 9 digits, or the rules unchecked: the button stays off.
        View send = reg.findViewById(R.id.butAuth);
        CheckBox agree = reg.findViewById(R.id.checkBoxRules);
        type(reg, R.id.editPhone, "912345678");
        agree.setChecked(true);
        assertFalse(send.isEnabled());
        type(reg, R.id.editPhone, "9123456789");
        assertTrue(send.isEnabled());
        agree.setChecked(false);
        assertFalse(send.isEnabled());
        agree.setChecked(true);
        // Checked again before the click, because the step before left the box unchecked and the
        // button off.
        send.performClick();

        RegisterActivityStageTwo two = d.follow(RegisterActivityStageTwo.class);
        // The hint formats the ten typed digits, so 9123456789 must appear as +7 (912) 345-67-89.
        assertTrue(shown(two, R.id.textInfoPass).contains("+7 (912) 345-67-89"));
        // Read only after the first stage's click, which is what makes the server send the
        // password to this phone.
        String sms = server.lastSms("9123456789");
        // A wrong SMS password: the stage's own failure text, and no sign-in.
        type(two, R.id.editPass, sms + "x");
        assertEquals(error(11), failure(two, R.id.butAuth, R.id.textFailedPass));
        // next(300) waits up to 300 ms for another activity; null proves the wrong password kept
        // the user on stage two.
        assertNull(d.next(300));

        type(two, R.id.editPass, sms);
        two.findViewById(R.id.butAuth).performClick();
        declineBiometryToMain(d);
        // The stored login is 7 followed by the ten typed digits, so 9123456789 becomes
        // 79123456789, and the SMS password itself is stored as pass.
        assertEquals("79123456789", prefs().getString("login", ""));
        assertEquals(sms, prefs().getString("pass", ""));
        // The new account's patient is the one SingletoneData holds as current after the sign-in.
        assertEquals("Новый", SingletoneData.getInstance().getCurrentPatient().getFirstName());
    }

    /**
     * Restore path: nine digits keep the button off, a wrong code fails on stage two, and the
     * right code opens stage three, where a second SMS brings the new password used to sign in and
     * saved.
     */
    @Test
    public void restoreWithSmsCodeThenSignsInWithNewPassword() throws Exception {
        ClinicServer server = AppDriver.server();
        AppDriver d = new AppDriver();
        d.launch(null);
        d.follow(AuthActivity.class).findViewById(R.id.textRepair).performClick();
        RepairActivity repair = d.follow(RepairActivity.class);

        type(repair, R.id.editPhone, "900765432");
        assertFalse(repair.findViewById(R.id.butAuth).isEnabled());
        type(repair, R.id.editPhone, "9007654321");
        repair.findViewById(R.id.butAuth).performClick();

        RepairActivityStageTwo two = d.follow(RepairActivityStageTwo.class);
        assertTrue(shown(two, R.id.textInfoPass).contains("+7 (900) 765-43-21"));
        String code = server.lastSms("9007654321");
        // Picks a code that surely differs from the sent one: 000000, or 111111 when the sent code
        // happens to be 000000.
        type(two, R.id.editCode, code.equals("000000") ? "111111" : "000000");
        assertEquals(error(17), failure(two, R.id.butGetCode, R.id.textFailedCode));
        assertNull(d.next(300));
        type(two, R.id.editCode, code);
        two.findViewById(R.id.butGetCode).performClick();

        RepairActivityStageThree three = d.follow(RepairActivityStageThree.class);
        // After the code is accepted the server sends another SMS, so lastSms now returns the new
        // password; the next line proves it is not the code again.
        String pass = server.lastSms("9007654321");
        assertFalse(pass.equals(code));
        type(three, R.id.editPass, pass);
        three.findViewById(R.id.butRepairAuth).performClick();
        declineBiometryToMain(d);
        assertEquals(pass, prefs().getString("pass", ""));
    }

    /** Signing up a phone that has an account, or offline: the screen's failure text, and no second stage. */
    @Test
    public void registerRefusesKnownPhoneAndOffline() throws Exception {
        ClinicServer server = AppDriver.server();
        AppDriver d = new AppDriver();
        // Starts RegisterActivity directly by intent, skipping the splash and login screens the
        // other tests pass through.
        RegisterActivity reg = (RegisterActivity) d.start(new Intent(AppDriver.app(), RegisterActivity.class));
        type(reg, R.id.editPhone, "9001234567");
        ((CheckBox) reg.findViewById(R.id.checkBoxRules)).setChecked(true);
        // This phone already has an account, so the errors entry at index 13 shows; no second
        // stage opens, and no SMS is recorded for it.
        assertEquals(error(13), failure(reg, R.id.butAuth, R.id.textFailedPass));
        assertNull(d.next(300));
        assertNull(server.lastSms("9001234567"));

        // Clearing Wi-Fi, mobile and the active network makes the shadow report no connection at
        // all.
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(null);
        // A new phone is typed so that the refusal cannot come from the known-account check above.
        type(reg, R.id.editPhone, "9123456780");
        // Offline, the register_not_internet string shows in the same failure view, and the server
        // records no SMS for the phone.
        assertEquals(reg.getString(R.string.register_not_internet), failure(reg, R.id.butAuth, R.id.textFailedPass));
        assertNull(d.next(300));
        assertNull(server.lastSms("9123456780"));
    }

    /**
     * Restoring an unknown phone fails on the first stage; an account with several patients ends on the patient
     * choice, after a mistyped new password shows the third stage's failure text.
     */
    @Test
    public void restoreRefusesUnknownPhoneAndLeadsSeveralPatientsToChoice() throws Exception {
        ClinicServer server = AppDriver.server();
        AppDriver d = new AppDriver();
        RepairActivity repair = (RepairActivity) d.start(new Intent(AppDriver.app(), RepairActivity.class));
        // This phone is unknown to the server, giving the errors entry at index 17 on the first
        // stage itself.
        type(repair, R.id.editPhone, "9111111111");
        assertEquals(error(17), failure(repair, R.id.butAuth, R.id.textFailedPass));
        assertNull(d.next(300));

        type(repair, R.id.editPhone, "9001234567");
        repair.findViewById(R.id.butAuth).performClick();
        RepairActivityStageTwo two = d.follow(RepairActivityStageTwo.class);
        // The code is read straight from the server for this account, so this part only passes the
        // second stage on the way to the third.
        type(two, R.id.editCode, server.lastSms("9001234567"));
        two.findViewById(R.id.butGetCode).performClick();
        RepairActivityStageThree three = d.follow(RepairActivityStageThree.class);
        String pass = server.lastSms("9001234567");
        // A password other than the one sent gives the errors entry at index 11 and keeps stage
        // three open.
        type(three, R.id.editPass, "qwerty1");
        assertEquals(error(11), failure(three, R.id.butRepairAuth, R.id.textFailedPass));
        assertNull(d.next(300));
        type(three, R.id.editPass, pass);
        three.findViewById(R.id.butRepairAuth).performClick();
        // This account ends on PatientActivity for the patient choice, and SingletoneData then
        // holds its two users.
        d.follow(PatientActivity.class);
        assertEquals(2, SingletoneData.getInstance().getAllUserses().size());
        assertEquals(pass, prefs().getString("pass", ""));
    }
}
