/*
 * Exercises the booking wizard in MainActivity under Robolectric. It covers choosing by service,
 * doctor, clinic or invite card, the error screens the server's check leads to, the call-back
 * dialog, the doctor's card with its map, and the rate prompt. Each test signs in through
 * AppDriver, and most open the drawer's booking item. Tests then move by tapping shown texts, with
 * current returning the fragment in content_frame so each step can assert which screen it reached.
 * The helpers lay the window out at 480 by 3000 pixels before searching for texts, and settle lets
 * queued work run between steps. book and send carry a booking from the calendar to the success
 * dialog.
 */
package ru.norvolin.medi.prod.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBHelper;
import ru.norvolin.medi.prod.data.model.Intervals;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.fragments.appointment.CalendarFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.ClinicWithAnyFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.DoctorFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.NodeFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.OnlyConsultErrorFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.RequestConfirmFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.TimeFragment;
import ru.norvolin.medi.prod.view.fragments.menu.DoctorInfoFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ErrorInAppFragment;
import ru.norvolin.medi.prod.view.fragments.menu.JournalFragment;
import ru.norvolin.medi.prod.view.fragments.menu.MapFragment;
import ru.norvolin.medi.prod.view.fragments.menu.NoteFragment;

/** Booking (job 7), the call-back request (8), the doctor's card and map (17) and the rate-the-app prompt (18). */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /** By service: one node, clinic and doctor are skipped; the booked slot leaves the free times. */
    @Test
    public void bookByServiceSkipsSingleChoices() throws Exception {
        MainActivity m = note();
        tap(m, "По направлению");
        tap(m, "Кардиология");
        // The two taps land straight on the calendar, with no node, clinic or doctor screen
        // between.
        assertTrue(current(m) instanceof CalendarFragment);
        String slot = book(m);
        assertTrue(text(m).contains("Волков"));
        assertTrue(text(m).contains("Клиника на Ленинском"));
        send(m);
        assertTrue(current(m) instanceof JournalFragment);

        // The second pass reopens booking through the drawer; the earliest free day must no longer
        // list the time booked above.
        tap(m, "По направлению", R.id.nav_note);
        tap(m, "Кардиология");
        tapFirstDay(m);
        assertFalse(text(m).contains(slot));
    }

    /** By doctor: a search with no match, the speciality filter, then any clinic resolved by get_confirm. */
    @Test
    public void bookByDoctorWithSearchFilterAndAnyClinic() throws Exception {
        MainActivity m = note();
        // Only Ivanova has a photo, one the app can load; clinic 2 has no address.
        SQLiteDatabase db = new DBHelper(m).getWritableDatabase();
        // Photo values in the local database are rewritten so doctor 1 has a drawable the app
        // loads without network, and every other doctor has none.
        db.execSQL("UPDATE doctor SET photo = CASE _id WHEN 1 THEN ? ELSE '' END",
                new Object[]{"android.resource://" + m.getPackageName() + "/drawable/ic_arrow_down"});
        // Clinic 2 gets an empty address for the reused-row check in addressOnReusedRow.
        db.execSQL("UPDATE clinic SET address = '' WHERE _id = 2");
        tap(m, "К врачу");
        DoctorFragment doctors = (DoctorFragment) current(m);
        // A row that showed Ivanova's photo shows none once it is reused for Petrov.
        RecyclerView list = doctors.getView().findViewById(R.id.rvList);
        RecyclerView.ViewHolder row = bind(m, list, null, "Иванова");
        ImageView photo = row.itemView.findViewById(R.id.imagePhoto);
        // Waits for the asynchronous load; the assertion after it would fail if no photo arrived
        // within the polling rounds.
        photo(photo);
        assertNotNull(photo.getDrawable());
        bind(m, list, row, "Петров");
        assertNull(photo.getDrawable());
        doctors.editSearch.setText("Зайцев");
        // A name with no match shows textNoResult.
        assertEquals(View.VISIBLE, doctors.getView().findViewById(R.id.textNoResult).getVisibility());
        doctors.editSearch.setText("");
        // Choosing a speciality narrows the list. Tapping the chosen one and then the
        // all-specialities item restores the full list. The lowercase search that follows must
        // still find the name.
        tap(m, "Все специальности");
        tap(m, "Кардиолог");
        assertTrue(text(m), text(m).contains("Волков"));
        assertFalse(text(m).contains("Иванова"));
        tap(m, "Кардиолог");
        tap(m, "Все специальности");
        doctors.editSearch.setText("иван");
        tap(m, "Иванова");
        assertTrue(current(m) instanceof NodeFragment);
        // The group, then the consultation (its next step still loading), then the group again: it opens.
        ViewGroup groups = current(m).getView().findViewById(R.id.linScrollView);
        groups.getChildAt(0).performClick();
        groups.getChildAt(1).performClick();
        groups.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, groups.getChildAt(0).findViewById(R.id.linChild).getVisibility());
        // Only after settle does the delayed next step finish and replace the node screen.
        settle();
        assertTrue(current(m) instanceof ClinicWithAnyFragment);
        assertEquals("", addressOnReusedRow(m));
        tap(m, "Любая клиника");
        book(m);
        assertTrue(text(m).contains("Иванова"));
        // With any clinic chosen the server decides the clinic, so only the prefix shared by the
        // clinic names is checked.
        assertTrue(text(m).contains("Клиника на"));
        send(m);
    }

    /** By clinic: a consult-only service leads to OnlyConsultErrorFragment, whose button books the consultation. */
    @Test
    public void bookByClinicThroughConsultOnlyService() throws Exception {
        MainActivity m = signedIn("Андрей");
        // The journal's row count is taken before booking, so the new visit can be checked as
        // exactly one more row.
        AppDriver.waitUntil(() -> current(m) instanceof JournalFragment && journalRows(m) > 0);
        int rows = journalRows(m);
        new DBHelper(m).getWritableDatabase().execSQL("UPDATE clinic SET address = '' WHERE _id = 2");
        openNote(m);
        tap(m, "В клинику");
        assertEquals("", addressOnReusedRow(m));
        tap(m, "Клиника на Тверской");
        tap(m, "Стоматология");
        tap(m, "Лечение кариеса");
        // A consult-only service leads to OnlyConsultErrorFragment; tapping the consultation there
        // returns to a node list, where it is chosen to book.
        assertTrue(current(m) instanceof OnlyConsultErrorFragment);
        tap(m, "Консультация стоматолога");
        assertTrue(current(m) instanceof NodeFragment);
        tap(m, "Консультация стоматолога");
        book(m);
        assertTrue(text(m).contains("Кузнецов"));
        send(m);
        assertTrue(current(m) instanceof JournalFragment);
        // The journal reloads after send, so the wait covers the new row arriving.
        AppDriver.waitUntil(() -> journalRows(m) == rows + 1);
    }

    /** From an invite card in the journal: every choice is known, so the calendar comes first; the invite gives way to the visit. */
    @Test
    public void bookFromInviteCard() throws Exception {
        MainActivity m = signedIn("Андрей");
        // Waits for the journal and the invite card naming the doctor before tapping it.
        AppDriver.waitUntil(() -> current(m) instanceof JournalFragment && text(m).contains("Волков"));
        tap(m, "Волков");
        assertTrue(current(m) instanceof CalendarFragment);
        book(m);
        assertTrue(text(m).contains("Волков"));
        send(m);
        assertTrue(current(m) instanceof JournalFragment);
    }

    /** check_appointment's reasons: a doctor without free time (no clinic chosen, so no alternatives) leads back to booking; an age limit says so. */
    @Test
    public void doctorWithoutTime() throws Exception {
        MainActivity m = note();
        // Starts booking doctor 5 directly through the manager; the check's result arrives as the
        // error fragment's KEY_RESULT argument.
        MakeAppointmentManager.m().startMakingDoctorId(m, UserData.AppointmentMode.WAY_DOCTOR, 5);
        AppDriver.waitUntil(() -> current(m) instanceof ErrorInAppFragment);
        assertEquals(18, current(m).getArguments().getInt("KEY_RESULT"));
        // A call back from here names the doctor: the same request from another device is a repeat.
        callBack(m, "9001234567");
        assertEquals(m.getString(R.string.fragment_appointment_send_mess), alert());
        // Logs in through the API directly for a session of the same account, then posts the same
        // call body naming doctor 5. The server refuses with error 16 in its JSON, which
        // AppDriver.post reports as an AssertionError.
        String session = AppDriver.post("login", "{\"phone\":\"9001234567\",\"password\":\"qwerty1\"}", null).get("session").getAsString();
        AssertionError repeat = assertThrows(AssertionError.class, () -> AppDriver.post("call", "{\"pacient_id\":101,\"phone\":\"79001234567\","
                + "\"time\":\"Перезвоните, пожалуйста\",\"node_id\":1,\"clinic_id\":-1,\"doctor_id\":5}", session));
        assertTrue(repeat.getMessage(), repeat.getMessage().contains("\"error\":[16]"));
        // linMakeRecept leads back to the booking screen.
        current(m).getView().findViewById(R.id.linMakeRecept).performClick();
        settle();
        assertTrue(current(m) instanceof NoteFragment);
    }

    @Test
    public void doctorOfAnotherAge() throws Exception {
        // The child patient booking doctor 1 gets result 20, and the linCallAge block is shown.
        MainActivity child = signedIn("Полина");
        MakeAppointmentManager.m().startMakingDoctorId(child, UserData.AppointmentMode.WAY_DOCTOR, 1);
        AppDriver.waitUntil(() -> current(child) instanceof ErrorInAppFragment);
        assertEquals(20, current(child).getArguments().getInt("KEY_RESULT"));
        assertEquals(View.VISIBLE, current(child).getView().findViewById(R.id.linCallAge).getVisibility());
    }

    /** A doctor of another city: the server answers with extension lists, whose area and nodes the steps take. */
    @Test
    public void extensionListsLeadToAnotherCity() throws Exception {
        MainActivity m = note();
        MakeAppointmentManager.m().startMakingDoctorId(m, UserData.AppointmentMode.WAY_DOCTOR, 8);
        // The server's answer goes straight to a node list holding the other city's nodes.
        AppDriver.waitUntil(() -> current(m) instanceof NodeFragment);
        assertTrue(text(m).contains("Приём терапевта"));
        tap(m, "Повторный приём терапевта");
        book(m);
        assertTrue(text(m).contains("Лебедева"));
        assertTrue(text(m).contains("Клиника на Невском"));
        // Send tapped as the connection drops: nothing goes out and no loader is left running.
        ConnectivityManager cm = (ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        current(m).getView().findViewById(R.id.linSendConfirm).performClick();
        settle();
        assertEquals(View.GONE, m.findViewById(R.id.relDownload).getVisibility());
    }

    /** Job 8: a quick doctor's phone-only service ends in ErrorInAppFragment; the call back is sent once, then repeated. */
    @Test
    public void phoneOnlyServiceAndCallBack() throws Exception {
        MainActivity m = note();
        tap(m, "Петров");
        tap(m, "Вызов врача на дом");
        assertTrue(current(m) instanceof ErrorInAppFragment);
        // Nine digits are refused in the dialog itself: textWrongPhone shows and the dialog stays
        // open for the keyboard check.
        callBack(m, "900123456");
        DialogFragment dialog = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dlgCallBack");
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.textWrongPhone).getVisibility());
        // Done on the keyboard, typing in the dialog's window, hides the keyboard.
        EditText mess = dialog.getDialog().findViewById(R.id.editMess);
        InputMethodManager imm = (InputMethodManager) m.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mess, 0);
        mess.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Dismissed so the next callBack opens a fresh dialog found under the same tag.
        dialog.dismiss();
        callBack(m, "9001234567");
        assertEquals(m.getString(R.string.fragment_appointment_send_mess), alert());
        // The same request sent a second time is answered with the repeat message.
        callBack(m, "9001234567");
        assertEquals(m.getString(R.string.fragment_appointment_send_mess_repeat_error), alert());
    }

    /** Job 17: the doctor's card shows resume, clinics and services; a clinic opens the map; a service books. */
    @Test
    public void doctorCardMapAndBooking() throws Exception {
        MainActivity m = note();
        tap(m, "К врачу");
        // Layout is done before the search and again after it, because
        // findViewHolderForAdapterPosition only finds holders of laid-out rows.
        layout(m);
        DoctorFragment doctors = (DoctorFragment) current(m);
        doctors.editSearch.setText("Иванова");
        layout(m);
        RecyclerView rv = doctors.getView().findViewById(R.id.rvList);
        // relImageInfo on the row opens the doctor's card instead of booking.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relImageInfo).performClick();
        settle();
        assertTrue(current(m) instanceof DoctorInfoFragment);
        tap(m, "Резюме");
        String card = text(m);
        assertTrue(card, card.contains("Стаж 15 лет"));
        assertTrue(card.contains("Клиника на Тверской") && card.contains("Клиника на Ленинском"));
        ViewGroup services = current(m).getView().findViewById(R.id.linNode);
        // The first services entry is tapped to show its services.
        services.getChildAt(0).performClick();
        assertTrue(services.getChildCount() + " " + text(m), text(m).contains("Онлайн-консультация терапевта"));
        tap(m, "Клиника на Ленинском");
        assertTrue(current(m) instanceof MapFragment);
        // Popping the map returns to the card, where the first entry is tapped again before the
        // service is chosen.
        m.getSupportFragmentManager().popBackStackImmediate();
        settle();
        ((ViewGroup) current(m).getView().findViewById(R.id.linNode)).getChildAt(0).performClick();
        tap(m, "Онлайн-консультация терапевта");
        tap(m, "Любая клиника");
        book(m);
        assertTrue(text(m).contains("Иванова"));
        send(m);
    }

    /** Job 18: the third booking brings the rate dialog; "No" is remembered, so a fourth does not. */
    @Test
    public void rateDialogAfterThirdBooking() throws Exception {
        MainActivity m = note();
        for (int n = 1; n <= 4; n++) {
            // The first booking starts from the booking screen already open; later ones reopen it
            // through the drawer, since send leaves the journal shown.
            if (n > 1) tap(m, "По направлению", R.id.nav_note);
            else tap(m, "По направлению");
            tap(m, "Кардиология");
            book(m);
            send(m);
            Dialog last = ShadowDialog.getLatestDialog();
            // The success dialog is an androidx AlertDialog, so testing for the platform
            // android.app.AlertDialog picks out the rate prompt, expected only after the third
            // send.
            boolean rate = last instanceof AlertDialog && last.isShowing();
            assertEquals("booking " + n, n == 3, rate);
            if (rate) ((AlertDialog) last).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // -1 has been stored after the No; the default 3 would be read only if the key had never
        // been written.
        assertEquals(-1, m.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("rate_app_when_showed", 3));
    }

    // ---------------------------------------------------------------- helpers

    /** The address a clinic row shows once reused from Tverskaya's for Leninsky's, which has none. */
    private static String addressOnReusedRow(MainActivity m) {
        RecyclerView clinics = current(m).getView().findViewById(R.id.rvList);
        // One holder is bound first to the first named clinic and then reused for the second, so
        // an address left over from the first would show through.
        View row = bind(m, clinics, bind(m, clinics, null, "Клиника на Тверской"), "Клиника на Ленинском").itemView;
        return ((TextView) row.findViewById(R.id.addressClinic)).getText().toString();
    }

    /** Binds the holder (a new one if null) to the list's row showing the text, as a scrolled list reuses its rows. */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(MainActivity m, RecyclerView rv, RecyclerView.ViewHolder holder, String text) {
        // A RecyclerView has no child rows to search before it is laid out.
        layout(m);
        List<View> found = new ArrayList<>();
        collect(rv, text, found);
        // found.get(0) throws IndexOutOfBoundsException when no row shows the text.
        View row = found.get(0);
        while (row.getParent() != rv) row = (View) row.getParent();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        int position = rv.getChildAdapterPosition(row);
        // A new holder gets the row's view type; passing an earlier holder instead reproduces a
        // scrolled list reusing rows.
        if (holder == null) holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Runs the clock until Picasso, which hands over its photos in batches 200 ms apart, has shown one in the view. */
    private static void photo(ImageView view) {
        // Up to 50 rounds, each advancing the main looper by 100 ms and sleeping 20 ms of real
        // time so background work can deliver; that is at most 5 s of looper time.
        for (int i = 0; i < 50 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Signs in as the default patient with booking open, the starting point of most tests.
     */
    private static MainActivity note() throws Exception {
        MainActivity m = signedIn("Андрей");
        openNote(m);
        return m;
    }

    /** Signs in from the launcher and picks the account's patient by name. */
    private static MainActivity signedIn(String patient) throws Exception {
        AppDriver.server();
        MainActivity m = new AppDriver().signInAndPick(false, patient);
        // current is null until MainActivity has put its first fragment into content_frame.
        AppDriver.waitUntil(() -> current(m) != null);
        return m;
    }

    private static void openNote(MainActivity m) {
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_note, 0);
        // Booking counts as ready only once its relDownloadList view is GONE, so later taps do not
        // race its loading.
        AppDriver.waitUntil(() -> current(m) instanceof NoteFragment && current(m).getView() != null
                && current(m).getView().findViewById(R.id.relDownloadList).getVisibility() == View.GONE);
    }

    /** Opens the drawer item, then taps the text. */
    private static void tap(MainActivity m, String text, int menuId) {
        openNote(m);
        tap(m, text);
    }

    /** Picks the first free day, the first time, and waits for the filled confirmation; returns the time. */
    private static String book(MainActivity m) {
        tapFirstDay(m);
        assertTrue(current(m) instanceof TimeFragment);
        layout(m);
        RecyclerView rv = current(m).getView().findViewById(R.id.rvList);
        // The first time slot's text is read from the first holder, tapped by that text, and
        // returned so a later booking can check it is gone.
        String slot = AppDriver.texts(rv.findViewHolderForAdapterPosition(0).itemView).trim();
        tap(m, slot);
        assertTrue(current(m) instanceof RequestConfirmFragment);
        // contentView turns visible once the confirmation has been filled.
        AppDriver.waitUntil(() -> current(m).getView().findViewById(R.id.contentView).getVisibility() == View.VISIBLE);
        return slot;
    }

    /** Sends the request and closes the success dialog, which leads to the journal. */
    private static void send(MainActivity m) {
        View send = current(m).getView().findViewById(R.id.linSendConfirm);
        send.performClick();
        // Checked right after the click: the send control must disable itself at once.
        assertFalse("a second tap would send again", send.isEnabled());
        // The success dialog is an androidx AlertDialog, and its positive button leads to the
        // journal.
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void callBack(MainActivity m, String phone) {
        current(m).getView().findViewById(R.id.linFeedBack).performClick();
        settle();
        // The call-back dialog is found through its fragment tag dlgCallBack after settle lets it
        // show.
        Dialog dialog = ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dlgCallBack")).getDialog();
        ((EditText) dialog.findViewById(R.id.editPhone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.editMess)).setText("Перезвоните, пожалуйста");
        dialog.findViewById(R.id.textSend).performClick();
        settle();
    }

    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is closed. Otherwise it returns the first line of the
        // collected texts, trimmed, and dismisses the dialog so the next alert is read fresh.
        assertTrue(d.isShowing());
        String shown = AppDriver.texts(d.getWindow().getDecorView());
        d.dismiss();
        return shown.split("\n")[0].trim();
    }

    /** Taps the day of the earliest free interval the calendar was given. */
    private static void tapFirstDay(MainActivity m) {
        // Without arguments there are no intervals to read, so the screen and its text go into the
        // error.
        if (current(m).getArguments() == null) throw new AssertionError(current(m) + "\n" + text(m));
        ArrayList<Intervals> intervals = current(m).getArguments().getParcelableArrayList("intervals");
        Calendar c = Calendar.getInstance();
        c.setTime(intervals.get(0).getBegin());
        // The day number comes from the first interval's begin in the default time zone: a begin
        // on the 7th gives "7", matched against the calendar's views.
        String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        layout(m);
        List<View> days = new ArrayList<>();
        collect(current(m).getView().findViewById(R.id.calendarView), day, days);
        for (View v : days) {
            Rect r = new Rect();
            v.getGlobalVisibleRect(r);
            // A day number can appear in several views, so only an enabled CheckedTextView lying
            // within the 480-pixel width is clicked.
            if (v instanceof CheckedTextView && v.isEnabled() && r.left >= 0 && r.right <= 480) {
                v.performClick();
                settle();
                return;
            }
        }
        StringBuilder sb = new StringBuilder();
        // When no view qualifies, each candidate's class, enabled state and visible rectangle go
        // into the error message.
        for (View v : days) { Rect r = new Rect(); sb.append(v.getClass().getSimpleName()).append(v.isEnabled()).append(v.getGlobalVisibleRect(r)).append(r).append('\n'); }
        throw new AssertionError("no day " + day + " of " + intervals.get(0).getBegin() + " in " + current(m) + "\n" + sb);
    }

    private static int journalRows(MainActivity m) {
        return ((RecyclerView) current(m).getView().findViewById(R.id.rvList)).getAdapter().getItemCount();
    }

    private static Fragment current(MainActivity m) {
        // The fragment shown in content_frame, or null before one is added.
        return m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(MainActivity m) {
        layout(m);
        return AppDriver.texts(current(m).getView());
    }

    private static void layout(MainActivity m) {
        View root = m.getWindow().getDecorView();
        // A fixed 480 by 3000 pixel layout gives lists their rows and getGlobalVisibleRect real
        // coordinates; tapFirstDay's width check relies on this 480.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 3000);
    }

    private static void settle() {
        // Twelve rounds of waitUntil with a 50 ms sleep, about 600 ms of real time, for work on
        // other threads to post back.
        for (int i = 0; i < 12; i++) {
            AppDriver.waitUntil(() -> true);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Taps the nearest clickable view around the first shown text equal to text. */
    private static void tap(MainActivity m, String text) {
        layout(m);
        List<View> found = new ArrayList<>();
        collect(m.getWindow().getDecorView(), text, found);
        // Fails with the screen's text when nothing shown equals the text.
        if (found.isEmpty()) throw new AssertionError("no " + text + " in\n" + text(m));
        View v = found.get(0);
        while (!v.isClickable() && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        if (v.isClickable()) v.performClick();
        else touch((RecyclerView) v.getParent(), v);
        settle();
    }

    /** A finger's tap on a list row, for lists that take taps by touch. */
    private static void touch(RecyclerView rv, View row) {
        // The tap lands at the row's centre in the list's coordinates; both events share down time
        // t, with the up 20 ms later.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void collect(View v, String text, List<View> out) {
        // Hidden subtrees are skipped, so only texts a user could see are matched, and only on the
        // exact full text.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
    }
}
