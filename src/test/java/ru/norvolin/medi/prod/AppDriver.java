package ru.norvolin.medi.prod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import clinicserver.ClinicServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import ru.norvolin.medi.prod.pushnotification.fcm.MediFirebaseMessagingService;
import ru.norvolin.medi.prod.view.Activity.AuthActivity;
import ru.norvolin.medi.prod.view.Activity.MainActivity;

/** Test helper: runs the app against the clinic server's replacement as Android would start it. */
public final class AppDriver {
    private static ClinicServer server;
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Starts the replacement once per JVM, re-seeds it and clears the app's process-wide singletons. */
    public static ClinicServer server() throws java.io.IOException {
        if (server == null) {
            server = ClinicServer.start(0);
            System.setProperty("medi.api.url", server.url());
        }
        server.reset();
        restart();
        return server;
    }

    /**
     * Ends the app's process as Android does between two starts: the process-wide singletons are gone,
     * the preferences and the database (saved login, stored patients) stay. The server keeps its state.
     */
    public static void restart() {
        for (String[] f : new String[][]{{"service.SingletoneData", "mInstance"}, {"service.MakeAppointmentManager", "mInstance"},
                {"service.UsersManager", "instanse"}, {"service.biometric.Biometric", "instance"}}) {
            try {
                Field field = Class.forName("ru.norvolin.medi.prod." + f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // The push service keeps the latest push in static fields; a new process starts them as declared.
        MediFirebaseMessagingService.messageBodyOpenScreen = "";
        MediFirebaseMessagingService.messageBodyPacientId = "0";
        MediFirebaseMessagingService.messageBodyJournalId = "";
        MediFirebaseMessagingService.messageBodyHistoryId = "";
        MediFirebaseMessagingService.messageBodyNotifyCallbackAppointment = "";
        MainActivity.currentFragmentName = "";
        MainActivity.isInForeground = false;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a login and password as a previous manual sign-in would, with the build's version. */
    public static void saveLogin(String login, String pass) {
        app().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("login", login).putString("pass", pass).putString("version", "2.6.5.66").apply();
    }

    /** Launches the MAIN/LAUNCHER activity that the manifest names, with optional intent data. */
    public Activity launch(android.net.Uri data) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        ComponentName name = new ComponentName(app().getPackageName(), found.get(0).activityInfo.name);
        return start(main.setComponent(name).setData(data));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Runs the main looper (and so the server's replies) until the condition holds. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next activity the app asks for within ms milliseconds, or returns null. */
    public Activity next(long ms) throws ClassNotFoundException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) return start(intent);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return null;
    }

    /** Follows the activities the app starts until one of the class is reached; returns it. */
    public <T extends Activity> T follow(Class<T> target) throws ClassNotFoundException {
        Activity a;
        do {
            a = next(15000);
            if (a == null) throw new AssertionError("no " + target.getSimpleName() + " started");
        } while (!target.isInstance(a));
        return target.cast(a);
    }

    /**
     * Signs in from the start as a user would: the launcher, the login screen, phone (10 digits) and password,
     * then the biometry offer answered yes or no. Returns the activity the app opens next.
     */
    public Activity signIn(String phone, String pass, boolean biometry) throws ClassNotFoundException {
        launch(null);
        AuthActivity auth = follow(AuthActivity.class);
        ((EditText) auth.findViewById(R.id.editPhone)).setText(phone);
        ((EditText) auth.findViewById(R.id.editPass)).setText(pass);
        auth.findViewById(R.id.butEnter).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(biometry ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        return next(15000);
    }

    /** Signs in with the two-patient seed account, picks the patient whose name starts so; returns MainActivity. */
    public MainActivity signInAndPick(boolean biometry, String patient) throws ClassNotFoundException {
        LinearLayout list = signIn("9001234567", "qwerty1", biometry).findViewById(R.id.linPatient);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().startsWith(patient)) list.getChildAt(i).performClick();
        }
        return follow(MainActivity.class);
    }

    /** A request to the clinic server as another device of the same account would send it. */
    public static JsonObject post(String path, String json, String session) throws Exception {
        JsonObject body = JsonParser.parseString(json).getAsJsonObject();
        if (session != null) body.addProperty("session", session);
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("medi.api.url") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(reply.toString(), 0, reply.getAsJsonArray("error").get(0).getAsInt());
        return reply;
    }

    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    public static void screenshot(Activity a, String file) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
