package ru.norvolin.medi.prod;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Activity.PatientActivity;

/**
 * The README's start: launches the app under Robolectric against the server's replacement, lets the
 * start run, prints the screen it lands on and saves target/screen.png. With -Dlogin (the 10-digit phone)
 * and -Dpassword it first signs in once as a user would (login screen, no biometry, the first patient),
 * then starts the app again from the launcher, so the automatic sign-in is what lands on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver.server();
        AppDriver driver = new AppDriver();
        String login = System.getProperty("login");
        if (login != null) {
            Activity next = driver.signIn(login, System.getProperty("password"), false);
            if (next instanceof PatientActivity) ((LinearLayout) next.findViewById(R.id.linPatient)).getChildAt(0).performClick();
            if (!(next instanceof MainActivity)) driver.follow(MainActivity.class);
            System.out.println("Signed in as " + login + "; the app starts again from the launcher.");
            AppDriver.restart();
        }
        Activity screen = driver.launch(null);
        for (Activity next; (next = driver.next(5000)) != null; ) screen = next;
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + AppDriver.texts(screen.getWindow().getDecorView()));
        AppDriver.screenshot(screen, "target/screen.png");
        System.out.println("Screenshot: target/screen.png");
    }
}
