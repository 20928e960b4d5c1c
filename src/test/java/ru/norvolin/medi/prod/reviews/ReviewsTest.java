/*
 * Exercises the reviews screen against the clinic server. Reading an answer clears the unread
 * badge in the drawer, a typed review reaches the server, and a review written offline waits in a
 * local table until the connection returns. The helpers work on one MainActivity: top finds the
 * fragment in content_frame, shown waits until it is a resumed ReviewFragment, counter finds the
 * badge in the review item's action view, message reads the latest dialog, connected fakes the
 * network state and broadcasts it, and reviews logs in on its own to fetch the server's copy.
 */
package ru.norvolin.medi.prod.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import clinicserver.ClinicServer;
import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBHelper;
import ru.norvolin.medi.prod.data.DBMethods;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.fragments.menu.ReviewFragment;

/** Job 11: the reviews screen as patient 101 reaches it from the drawer, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    @Test
    public void readsAnswersAndSendsAReviewWithTheBadgeInTheDrawer() throws Exception {
        AppDriver.server();
        AppDriver driver = new AppDriver();
        driver.signInAndPick(false, "Андрей");
        // The next start signs in by itself and loads the reviews: one answer is unread.
        driver.launch(null);
        MainActivity main = driver.follow(MainActivity.class);
        AppDriver.waitUntil(() -> top(main) != null);
        TextView badge = counter(main);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows the unread count as text: one unread answer gives "1".
        assertEquals("1", badge.getText().toString());

        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_review, 0);
        ReviewFragment review = shown(main);
        AppDriver.waitUntil(() -> AppDriver.texts(review.getView()).contains("Андрей Сергеевич, спасибо за тёплый отзыв!"));
        // The server-side record must change once the screen has shown the answer; only the start
        // of the value is matched in the raw JSON.
        AppDriver.waitUntil(() -> reviews().contains("\"cni_readon\":\"2"));
        EditText text = review.getView().findViewById(R.id.editReview);
        Button send = review.getView().findViewById(R.id.butSend);
        // An empty review cannot be sent; typing enables the button.
        assertFalse(send.isEnabled());

        text.setText("Спасибо регистратуре!");
        assertTrue(send.isEnabled());
        send.performClick();
        // Sending shows the confirmation dialog, and the button is disabled again afterwards.
        assertEquals(main.getString(R.string.fragment_review_dialog_info), message());
        assertFalse(send.isEnabled());
        AppDriver.waitUntil(() -> reviews().contains("Спасибо регистратуре!"));
        // The sent review is listed on the screen once the server holds it.
        assertTrue(AppDriver.texts(review.getView()).contains("Спасибо регистратуре!"));
        // The first reload may answer before the server marked the reviews read; the reload after sending follows it.
        AppDriver.waitUntil(() -> new DBMethods(main).getUnreadReviewsCount(101) == 0);

        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_record, 0);
        // The badge is hidden after leaving for another screen, now that the local unread count is
        // zero.
        assertEquals(View.GONE, counter(main).getVisibility());
    }

    @Test
    public void anOfflineReviewIsQueuedAndSentWhenTheConnectionReturns() throws Exception {
        ClinicServer server = AppDriver.server();
        MainActivity main = new AppDriver().signInAndPick(false, "Андрей");
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_review, 0);
        ReviewFragment review = shown(main);

        // Cutting the connection shows the offline bar, which the next line checks.
        connected(main, false);
        assertTrue(main.findViewById(R.id.linOffLine).isShown());
        ((EditText) review.getView().findViewById(R.id.editReview)).setText("Жду ответа без связи");
        review.getView().findViewById(R.id.butSend).performClick();
        assertEquals(main.getString(R.string.fragment_review_alet_text_offline), message());
        assertTrue(AppDriver.texts(review.getView()).contains("Жду ответа без связи"));
        // The offline review is kept in the local queue and shown on screen, but not sent.
        assertEquals(1, new DBMethods(main).getOfflineDB().size());
        assertFalse(reviews().contains("Жду ответа без связи"));
        // A second review gets an id of its own: new ones go to the top, so the last row stays the oldest.
        ((EditText) review.getView().findViewById(R.id.editReview)).setText("И ещё один отзыв");
        review.getView().findViewById(R.id.butSend).performClick();
        // Counts repeated ids in the review table: two rows sharing one id would give 1, so 0
        // means each queued review got its own.
        assertEquals(0, DatabaseUtils.longForQuery(new DBHelper(main).getReadableDatabase(),
                "SELECT COUNT(*) - COUNT(DISTINCT _id) FROM review", null));

        // Restoring the connection makes the app send the queue: the server gains the review and
        // the queue empties.
        connected(main, true);
        assertFalse(main.findViewById(R.id.linOffLine).isShown());
        AppDriver.waitUntil(() -> reviews().contains("Жду ответа без связи"));
        AppDriver.waitUntil(() -> new DBMethods(main).getOfflineDB().size() == 0);

        // The server restarts while the next one waits, so the app's session is gone: the send fails
        // (the app starts over from the splash) and the review stays queued.
        connected(main, false);
        ((EditText) review.getView().findViewById(R.id.editReview)).setText("Вторая попытка");
        review.getView().findViewById(R.id.butSend).performClick();
        // The reset comes after the click, while still offline, so the queued send meets a server
        // that no longer knows the session.
        server.reset();
        connected(main, true);
        // Any started activity ends the wait; the queue is checked once the app has moved on.
        AppDriver.waitUntil(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        assertEquals(1, new DBMethods(main).getOfflineDB().size());
    }

    // ------------------------------------------------------------------------------------------

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static ReviewFragment shown(MainActivity main) {
        // Waiting for resumed as well as the type ensures the fragment's view exists before
        // callers read it.
        AppDriver.waitUntil(() -> top(main) instanceof ReviewFragment && top(main).isResumed());
        return (ReviewFragment) top(main);
    }

    private static TextView counter(MainActivity main) {
        // The badge lives in the action view of the review item in the drawer menu.
        View item = MenuItemCompat.getActionView(main.mNavigationView.getMenu().findItem(R.id.nav_review));
        return item.findViewById(R.id.counterView);
    }

    private static String message() {
        // The latest dialog has to be a showing androidx AlertDialog; its message is read from the
        // platform message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Cuts or restores the connection and tells the app, as the system's broadcast does. */
    private static void connected(Context activity, boolean on) {
        // State is set on the manager from both the activity and the application, so either
        // context the app asks reports the same network.
        for (Context context : new Context[]{activity, AppDriver.app()}) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Both Wi-Fi and mobile are set; mobile is set last, so it ends as the active network.
            for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
                NetworkInfo info = ShadowNetworkInfo.newInstance(
                        on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                        on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
                shadowOf(cm).setNetworkInfo(type, info);
                shadowOf(cm).setActiveNetworkInfo(info);
            }
        }
        // The system's connectivity broadcast tells the app to re-read the state just set.
        AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.waitUntil(() -> true);
    }

    /** The patient's reviews as the clinic server holds them. */
    private static String reviews() {
        try {
            // A separate login gives this helper its own session, independent of the app's.
            String session = AppDriver.post("login", "{\"phone\":\"9001234567\",\"password\":\"qwerty1\"}", null).get("session").getAsString();
            return AppDriver.post("get_reviews", "{\"pacient_id\":101}", session).toString();
        } catch (Exception e) {
            // Failures become assertion errors, so the helper can be called inside waitUntil
            // lambdas without checked exceptions.
            throw new AssertionError(e);
        }
    }
}
