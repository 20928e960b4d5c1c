package ru.norvolin.medi.prod;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the app under Robolectric against the server's replacement, lets the
 * start run, prints the screen it lands on and saves target/screen.png. -Dlogin / -Dpassword save a login first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver.server();
        if (System.getProperty("login") != null) AppDriver.saveLogin(System.getProperty("login"), System.getProperty("password"));
        AppDriver driver = new AppDriver();
        Activity screen = driver.launch(null);
        for (Activity next; (next = driver.next(5000)) != null; ) screen = next;
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + AppDriver.texts(screen.getWindow().getDecorView()));
        AppDriver.screenshot(screen, "target/screen.png");
        System.out.println("Screenshot: target/screen.png");
    }
}
