/*
 * Robolectric tests for the visit screens of MainActivity. They cover the journal of upcoming
 * visits with pull-to-refresh and cancelling, the history list with its filters, rating and
 * feedback, and how long both lists are served from the local cache. Each test signs in as patient
 * 101. Changes made "elsewhere" are posted straight to the server through AppDriver.post with a
 * separate login session, while local rows are changed with SQL through DBHelper. Screens are
 * picked up by shown, which waits until content_frame holds a resumed fragment of the wanted type.
 * Rows are found by their text, and rebound imitates RecyclerView's reuse of a row holder. The
 * tall screen qualifier gives the lists room, since row only searches children that are laid out.
 */
package ru.norvolin.medi.prod.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBHelper;
import ru.norvolin.medi.prod.data.DBMethods;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Dialogs.DialogQualityOk;
import ru.norvolin.medi.prod.view.Dialogs.DialogRateDiscuss;
import ru.norvolin.medi.prod.view.fragments.menu.AfterVisitFragment;
import ru.norvolin.medi.prod.view.fragments.menu.HistoryFragment;
import ru.norvolin.medi.prod.view.fragments.menu.JournalFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ReviewFragment;
import ru.norvolin.medi.prod.view.fragments.menu.VisitFragment;

/**
 * Jobs 9 and 10 from MainActivity as patient 101 reaches it: the journal of upcoming visits and
 * cancelling one, the history of past visits and rating one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class VisitsTest {

    /**
     * Four upcoming visits are cached at sign-in. A fifth, booked on the server directly, must
     * appear only after a refresh, and cancelling visit 5001 must remove it from both the list and
     * the server's journal.
     */
    @Test
    public void journalRefreshesOpensAVisitAndCancelsIt() throws Exception {
        AppDriver.server();
        MainActivity main = new AppDriver().signInAndPick(false, "Андрей");
        JournalFragment journal = shown(main, JournalFragment.class);
        RecyclerView list = journal.getView().findViewById(R.id.rvList);
        AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 4);
        // Only Ivanova has a photo, one the app can load.
        String photo = "android.resource://" + main.getPackageName() + "/drawable/ic_arrow_up";
        // One query sets a loadable Android resource URI as doctor 1's photo and an empty string
        // for every other doctor. The rebound check below relies on exactly one doctor having a
        // photo.
        new DBHelper(main).getWritableDatabase().execSQL("UPDATE doctor SET photo = CASE _id WHEN 1 THEN ? ELSE '' END", new Object[]{photo});

        // A visit booked elsewhere (another device) shows after a pull to refresh.
        String session = AppDriver.post("login", "{\"phone\":\"9001234567\",\"password\":\"qwerty1\"}", null).get("session").getAsString();
        // The first free slot the server offers is booked through a session of its own, so the app
        // can only learn of it by fetching again.
        JsonObject slot = AppDriver.post("get_free_intervals", "{\"patient_id\":101,\"area_id\":\"auto\",\"node_id\":\"11\",\"clinic_id\":\"2\",\"doctor_id\":\"2\",\"age\":35,\"city_id\":1}", session)
                .getAsJsonArray("data").get(0).getAsJsonObject();
        AppDriver.post("set_confirm", "{\"pacient_id\":101,\"area_id\":1,\"node_id\":11,\"clinic_id\":\"2\",\"doctor_id\":\"2\",\"time\":" + slot.get("begin") + "}", session);
        SwipeRefreshLayout swipe = journal.getView().findViewById(R.id.journal_swiperefresh);
        // The refresh listener is read out by reflection and called directly, since no swipe
        // gesture is made.
        refreshListener(swipe).onRefresh();
        // The wait also needs isRefreshing to be false, so the spinner must have stopped once the
        // fifth row arrived.
        AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 5 && !swipe.isRefreshing());
        assertTrue(AppDriver.texts(list).contains("Повторный приём терапевта"));

        // The cancellable visit 5001: doctor, clinic and the service's description, then cancel.
        row(list, "Приём терапевта\n").findViewById(R.id.cardView).performClick();
        VisitFragment visit = shown(main, VisitFragment.class);
        String texts = AppDriver.texts(visit.getView());
        assertTrue(texts, texts.contains("Терапевт, Кандидат медицинских наук\nИванова\nМария Петровна"));
        assertTrue(texts, texts.contains("«Клиника на Тверской»"));
        assertTrue(texts, texts.contains("Первичный приём: осмотр, назначение обследований и лечения."));
        View cancel = visit.getView().findViewById(R.id.linCancelRecept);
        assertTrue(cancel.isShown() && cancel.isEnabled());
        // The colour of the enabled cancel row is kept for comparison with a disabled row later.
        int active = cancelColor(cancel);
        cancel.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the cancel, a new JournalFragment replaces the old one. The wait therefore checks
        // identity and waits for a view before reading its list.
        AppDriver.waitUntil(() -> top(main) instanceof JournalFragment && top(main) != journal && top(main).getView() != null);
        RecyclerView after = top(main).getView().findViewById(R.id.rvList);
        AppDriver.waitUntil(() -> after.getAdapter().getItemCount() == 4);
        assertFalse(AppDriver.texts(after).contains("Приём терапевта\n"));
        // The trailing comma keeps "\"id\":5001," from matching a longer id such as 50010.
        assertFalse(AppDriver.post("get_journal", "{\"pacient_id\":101}", session).toString().contains("\"id\":5001,"));

        // A row reused for Kuznetsov, who has no photo, while Ivanova's is still loading shows none.
        Picasso.with(main).invalidate(photo);
        // The holder was bound last to a doctor without a photo, so it must show no drawable even
        // after the earlier load delivers.
        assertNull(((ImageView) rebound(after, "Иванова", "Кузнецов").findViewById(R.id.imagePhoto)).getDrawable());

        // The visit 5003 cannot be cancelled: its cancel row stays, disabled, and looks it.
        row(after, "Консультация стоматолога").findViewById(R.id.cardView).performClick();
        VisitFragment fixed = shown(main, VisitFragment.class);
        View keep = fixed.getView().findViewById(R.id.linCancelRecept);
        assertTrue(keep.isShown());
        assertFalse(keep.isEnabled());
        // A disabled cancel row must differ in colour from the enabled one, with text and icon
        // checked together by cancelColor.
        assertNotEquals(active, cancelColor(keep));
    }

    /**
     * History shows one row per doctor until the visit filter is set to all. The test then checks
     * rating, feedback prefill, the year of an old visit, and a row rebound to a visit without a
     * valid time.
     */
    @Test
    public void historyFiltersRatesVisitsAndOpensFeedback() throws Exception {
        AppDriver.server();
        MainActivity main = new AppDriver().signInAndPick(false, "Андрей");
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_history, 0);
        HistoryFragment history = shown(main, HistoryFragment.class);
        View screen = history.getView();
        RecyclerView list = screen.findViewById(R.id.rvList);
        // The last visit per doctor: Ivanova's visits 5101 and 5104 show once, with Petrov's and Morozov's.
        AppDriver.waitUntil(() -> count(AppDriver.texts(list), "Иванова") == 1);
        // The screen's texts are printed so a failed run can be read from its output.
        System.out.println("HISTORY\n" + AppDriver.texts(screen));
        assertEquals(1, count(AppDriver.texts(list), "Петров\n"));
        // With every visit shown, the same doctor now has two rows.
        pick(screen, R.id.relVisit, R.id.linVisit, "Все посещения");
        assertEquals(2, count(AppDriver.texts(list), "Иванова"));
        pick(screen, R.id.relSpecialty, R.id.linSpecialty, "Кардиология");
        System.out.println("CARDIO\n" + AppDriver.texts(list));
        assertFalse(AppDriver.texts(list).contains("Иванова"));
        // The specialty filter is reset so that later row lookups see every visit.
        pick(screen, R.id.relSpecialty, R.id.linSpecialty, "Все специальности");

        // Good marks for Petrov's visit 5102: thanks, the rate button goes, the server holds it.
        row(list, "Петров\n").findViewById(R.id.cardView).performClick();
        AfterVisitFragment visit = shown(main, AfterVisitFragment.class);
        // Marks of 5 and 5 lead to the thanks dialog and remove the rate button.
        rate(main, visit, 5, 5);
        assertTrue(dialog(main, "dlgOk") instanceof DialogQualityOk);
        assertFalse(visit.getView().findViewById(R.id.butRateQuality).isShown());
        // The rating is sent asynchronously, so the server's assessed flag for 5102 is polled.
        AppDriver.waitUntil(() -> assessed(5102));

        // "Give feedback" opens the review screen with the visit's date and doctor, ready to send.
        visit.getView().findViewById(R.id.butGiveFeedback).performClick();
        ReviewFragment review = shown(main, ReviewFragment.class);
        EditText text = review.getView().findViewById(R.id.editReview);
        System.out.println("REVIEW " + text.getText());
        // The prefilled review ends with the doctor's full name, followed by a period.
        assertTrue(text.getText().toString().endsWith(", врач Петров Алексей Сергеевич."));
        assertTrue(review.getView().findViewById(R.id.butSend).isEnabled());

        // A low mark for Ivanova's visit 5104 asks to discuss it; confirming sends the request.
        main.onBackPressed();
        main.onBackPressed();
        RecyclerView again = shown(main, HistoryFragment.class).getView().findViewById(R.id.rvList);
        AppDriver.waitUntil(() -> AppDriver.texts(again).contains("Повторный приём терапевта"));
        row(again, "Повторный приём терапевта").findViewById(R.id.cardView).performClick();
        AfterVisitFragment low = shown(main, AfterVisitFragment.class);
        // With a service mark of 2, the discuss dialog comes up instead of thanks.
        rate(main, low, 5, 2);
        DialogRateDiscuss discuss = (DialogRateDiscuss) dialog(main, "dlgRateDiscuss");
        // Pressing textRate in the discuss dialog sends the request, after which the thanks dialog
        // still follows.
        discuss.getView().findViewById(R.id.textRate).performClick();
        assertTrue(dialog(main, "dlgOk") instanceof DialogQualityOk);
        assertTrue(assessed(5104));

        // Opened again from the list, the assessed visit has no rate button.
        main.onBackPressed();
        RecyclerView last = shown(main, HistoryFragment.class).getView().findViewById(R.id.rvList);
        AppDriver.waitUntil(() -> AppDriver.texts(last).contains("Повторный приём терапевта"));
        row(last, "Повторный приём терапевта").findViewById(R.id.cardView).performClick();
        // Reopened from a fresh list, a visit the server holds as assessed shows no rate button.
        assertFalse(shown(main, AfterVisitFragment.class).getView().findViewById(R.id.butRateQuality).isShown());

        // Feedback on Sokolova's visit 5105, 400 days ago, is prefilled with that visit's year.
        main.onBackPressed();
        RecyclerView older = shown(main, HistoryFragment.class).getView().findViewById(R.id.rvList);
        AppDriver.waitUntil(() -> AppDriver.texts(older).contains("Соколова"));
        row(older, "Соколова").findViewById(R.id.cardView).performClick();
        shown(main, AfterVisitFragment.class).getView().findViewById(R.id.butGiveFeedback).performClick();
        String prefilled = ((EditText) shown(main, ReviewFragment.class).getView().findViewById(R.id.editReview)).getText().toString();
        // Going back 400 days always lands in an earlier calendar year than today, so this check
        // cannot pass on the current year by chance. The date is computed at a fixed UTC+3 offset.
        int year = java.time.LocalDate.now(java.time.ZoneOffset.ofHours(3)).minusDays(400).getYear();
        // The surrounding space and " г., " tie the number to the date part of the text.
        assertTrue(prefilled, prefilled.contains(" " + year + " г., "));

        // A row reused for a visit without a valid time (a negative interval) keeps no date of the visit it showed.
        new DBHelper(main).getWritableDatabase().execSQL("UPDATE journal SET interval = -1 WHERE _id = 5102");
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_history, 0);
        // Pending transactions are run so that the reopened history is built from the changed row.
        main.getSupportFragmentManager().executePendingTransactions();
        RecyclerView dated = shown(main, HistoryFragment.class).getView().findViewById(R.id.rvList);
        AppDriver.waitUntil(() -> AppDriver.texts(dated).contains("Петров\n"));
        // The holder was first bound to a dated visit, so an empty date proves the second binding
        // cleared it instead of keeping the old one.
        assertEquals("", ((TextView) rebound(dated, "Иванова", "Петров\n").findViewById(R.id.textDate)).getText().toString());
    }

    /** Journal and history are served from the cache while its ttl lasts, and fetched again once it has passed. */
    @Test
    public void staleJournalAndHistoryAreFetchedAgain() throws Exception {
        AppDriver.server();
        MainActivity main = new AppDriver().signInAndPick(false, "Андрей");
        DBMethods db = new DBMethods(main);
        // The time is taken in seconds to match the units of the stored ttl.
        long now = System.currentTimeMillis() / 1000;
        // The server's ttl (300 s) is kept as an absolute time on the rows.
        assertEquals(now + 300, db.getDBJournal(false, 101).get(0).getTtl(), 5);
        assertEquals(now + 300, db.getDBJournal(true, 101).get(0).getTtl(), 5);

        String session = AppDriver.post("login", "{\"phone\":\"9001234567\",\"password\":\"qwerty1\"}", null).get("session").getAsString();
        JsonObject slot = AppDriver.post("get_free_intervals", "{\"patient_id\":101,\"area_id\":\"auto\",\"node_id\":\"11\",\"clinic_id\":\"2\",\"doctor_id\":\"2\",\"age\":35,\"city_id\":1}", session)
                .getAsJsonArray("data").get(0).getAsJsonObject();
        AppDriver.post("set_confirm", "{\"pacient_id\":101,\"area_id\":1,\"node_id\":11,\"clinic_id\":\"2\",\"doctor_id\":\"2\",\"time\":" + slot.get("begin") + "}", session);
        // Both changes are made on the server only, a new booking and a rating of 5102, so the
        // cache knows of neither.
        AppDriver.post("assess_quality", "{\"journal_id\":5102,\"treat_mark\":5,\"service_mark\":5,\"service_callback\":0}", session);

        // Fresh: the journal opened again shows the cached four visits.
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_note, 0);
        // Switching to another item and back rebuilds the journal screen, which must read the
        // cache while it is still fresh.
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_record, 0);
        RecyclerView cached = shown(main, JournalFragment.class).getView().findViewById(R.id.rvList);
        AppDriver.waitUntil(() -> true);
        // Still four rows, so the booked visit is not fetched while the ttl lasts.
        assertEquals(4, cached.getAdapter().getItemCount());

        // Stale: both are fetched again; the new visit shows and the visit rated elsewhere has no rate button.
        SQLiteDatabase sql = new DBHelper(main).getWritableDatabase();
        // Setting every row's ttl one second into the past makes the whole cache stale.
        sql.execSQL("UPDATE journal SET ttl = ?", new Object[]{now - 1});
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_note, 0);
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_record, 0);
        RecyclerView fetched = shown(main, JournalFragment.class).getView().findViewById(R.id.rvList);
        AppDriver.waitUntil(() -> fetched.getAdapter().getItemCount() == 5);
        // Stale ttls are written again, since the journal fetch may have stored fresh ones, and
        // history must also find its rows stale.
        sql.execSQL("UPDATE journal SET ttl = ?", new Object[]{now - 1});
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_history, 0);
        RecyclerView history = shown(main, HistoryFragment.class).getView().findViewById(R.id.rvList);
        // The history refetch shows up as its rows' ttl moving past now.
        AppDriver.waitUntil(() -> db.getDBJournal(true, 101).get(0).getTtl() > now);
        AppDriver.waitUntil(() -> AppDriver.texts(history).contains("Петров\n"));
        row(history, "Петров\n").findViewById(R.id.cardView).performClick();
        // After the refetch, the rating posted on the server hides the rate button.
        assertFalse(shown(main, AfterVisitFragment.class).getView().findViewById(R.id.butRateQuality).isShown());
    }

    // ------------------------------------------------------------------------------------------

    /** The colour of the cancel row's text, which its icon is tinted with too. */
    private static int cancelColor(View row) {
        // Child 0 of the row is the icon and child 1 the text. The icon's tint for its current
        // state must equal the text colour, so the one returned value stands for both.
        TextView text = (TextView) ((ViewGroup) row).getChildAt(1);
        ImageView icon = (ImageView) ((ViewGroup) row).getChildAt(0);
        assertEquals(text.getCurrentTextColor(), icon.getImageTintList().getColorForState(icon.getDrawableState(), 0));
        return text.getCurrentTextColor();
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty parts, so the number of parts minus one counts
        // occurrences: "a|b|" split on a quoted "|" gives 3 parts, so 2 occurrences, and an empty
        // text gives 0.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Opens a filter of the history screen and picks one of its rows. */
    private static void pick(View screen, int opener, int rows, String title) {
        screen.findViewById(opener).performClick();
        ViewGroup group = screen.findViewById(rows);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child whose text starts with the title is clicked, and the loop does not stop
            // at the first match.
            if (AppDriver.texts(group.getChildAt(i)).startsWith(title)) group.getChildAt(i).performClick();
        }
        AppDriver.waitUntil(() -> true);
    }

    private static void rate(MainActivity main, AfterVisitFragment visit, int care, int service) {
        View button = visit.getView().findViewById(R.id.butRateQuality);
        assertTrue(button.isShown());
        button.performClick();
        // The rating dialog is the fragment tagged dlgRate, taken once it is showing.
        View dialog = dialog(main, "dlgRate").getView();
        ((RatingBar) dialog.findViewById(R.id.ratingCare)).setRating(care);
        ((RatingBar) dialog.findViewById(R.id.ratingService)).setRating(service);
        // textRate submits both marks together.
        dialog.findViewById(R.id.textRate).performClick();
    }

    private static DialogFragment dialog(MainActivity main, String tag) {
        AppDriver.waitUntil(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            // The wait needs the fragment to exist, to have its Dialog and for that Dialog to be
            // showing. The cast assumes the tag names a DialogFragment.
            return f != null && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
        });
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean assessed(int visit) {
        try {
            // Each call signs in afresh to read patient 101's history. Failures become
            // AssertionError so the method can run inside waitUntil.
            String session = AppDriver.post("login", "{\"phone\":\"9001234567\",\"password\":\"qwerty1\"}", null).get("session").getAsString();
            for (JsonElement e : AppDriver.post("get_history", "{\"pacient_id\":101}", session).getAsJsonArray("data")) {
                // Only the first entry with the id counts, and assessed equal to 1 means rated.
                if (e.getAsJsonObject().get("id").getAsInt() == visit) return e.getAsJsonObject().get("assessed").getAsInt() == 1;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no visit " + visit);
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        // Waiting for isResumed as well means the fragment's transaction has finished and its view
        // can be read.
        AppDriver.waitUntil(() -> type.isInstance(top(main)) && top(main).isResumed());
        return type.cast(top(main));
    }

    /**
     * Binds a new holder of the list's adapter to the row holding from and at once to the row holding to, as a
     * scrolled list reuses its rows; then runs the clock, since Picasso hands over its photos in batches 200 ms apart.
     */
    @SuppressWarnings("unchecked")
    private static View rebound(RecyclerView list, String from, String to) throws InterruptedException {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        int position = list.getChildAdapterPosition(row(list, from));
        // The new holder is never attached to the list. It is bound first to one row and then at
        // once to the other, so the second binding has to undo whatever the first set.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        adapter.bindViewHolder(holder, list.getChildAdapterPosition(row(list, to)));
        // Twenty rounds move the paused main looper on by 100 ms each, 2 s in all, with 50 ms of
        // real sleep between them so background loads can finish and post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return holder.itemView;
    }

    /** The list's row whose texts hold the given text. */
    private static View row(RecyclerView list, String text) {
        // Only the children laid out at present are searched, and the first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " in\n" + AppDriver.texts(list));
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws Exception {
        // mListener is a private field of SwipeRefreshLayout, so it is reached by name through
        // reflection.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
    }
}
