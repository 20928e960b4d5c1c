/*
 * Opens the schedule screen from the drawer for a patient with a staff id and checks both filters.
 * By date, the list holds three rows for the selected day's shift and the calendar marks days with
 * coloured spans; with all, every working day adds three rows. The default time zone is pinned to
 * Moscow around each test, so LocalDate.now matches the days the app computes. The helpers walk
 * the calendar's views to find a day's cell and read the ForegroundColorSpans on its text, while
 * workingDays gives the expected row count. Switching to a patient without the staff id hides the
 * schedule item.
 */
package ru.norvolin.medi.prod.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.fragments.menu.ScheduleFragment;

/** Job 13: the schedule of a patient who works at the clinic (pn_id), from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ScheduleTest {
    /**
     * The zone in force before the test, put back afterwards.
     */
    private TimeZone zone;

    /** The clinic's days begin at midnight in Moscow, where its patients' phones are. */
    @Before
    public void moscow() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
    }

    @After
    public void back() {
        // Restoring the default keeps the pinned zone from reaching other tests run in the same
        // JVM.
        TimeZone.setDefault(zone);
    }

    @Test
    public void showsWorkingDaysAndVacationsByDateAndAll() throws Exception {
        AppDriver.server();
        MainActivity main = new AppDriver().signInAndPick(false, "Андрей");
        assertTrue(main.mNavigationView.getMenu().findItem(R.id.nav_schedule).isVisible());
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_schedule, 0);
        AppDriver.waitUntil(() -> top(main) instanceof ScheduleFragment && top(main).isResumed());
        View screen = top(main).getView();
        RecyclerView list = screen.findViewById(R.id.rvList);
        MaterialCalendarView calendar = screen.findViewById(R.id.calendarView);

        // By date: the nearest working day is selected and its shift listed (date, clinic, shift).
        AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        String day = AppDriver.texts(list);
        assertTrue(day, day.contains("Клиника на Тверской\n09:00–15:00\nПриём пациентов, кабинет 214"));
        // The calendar day number of the selected date, used to find its cell.
        int selected = calendar.getSelectedDate().getDay();
        // The selected working day carries a black span among the decorator colours.
        assertTrue(colours(calendar, selected).contains(main.getResources().getColor(R.color.colorBlack)));

        // The vacation (days 8 to 10 from today) is marked on the calendar; a tap on it leaves the list.
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Moscow"));
        int green = main.getResources().getColor(R.color.colorGreen);
        LocalDate vacation = today.plusDays(8);
        // dayView matches a cell by its day number alone, so the vacation is checked only when it
        // falls in today's month; on the 25th, day 8 is the 3rd of the next month and the block is
        // skipped.
        if (vacation.getMonthValue() == today.getMonthValue()) {
            assertTrue(colours(calendar, vacation.getDayOfMonth()).contains(green));
            assertFalse(colours(calendar, selected).contains(green));
            dayView(calendar, vacation.getDayOfMonth()).performClick();
            AppDriver.waitUntil(() -> true);
            // Tapping a vacation day must leave the selected day's list as it was.
            assertEquals(day, AppDriver.texts(list));
        }

        // All: every working day's shift, the vacation left out.
        screen.findViewById(R.id.filterStateId).performClick();
        AppDriver.waitUntil(() -> list.getAdapter().getItemCount() > 3);
        assertEquals(0, list.getAdapter().getItemCount() % 3);
        // Three rows per working day; a Monday today gives 7 working days (days 0–4, 7 and 11), so
        // 21 rows.
        assertEquals(3 * workingDays(today), list.getAdapter().getItemCount());

        // Polina (no pn_id) has no schedule item in the drawer.
        View header = main.mNavigationView.getHeaderView(0).findViewById(R.id.linNavHeader);
        // After the header click, the menu is searched for an item whose title starts with the
        // second patient's name.
        header.performClick();
        MenuItem polina = null;
        for (int i = 0; i < main.mNavigationView.getMenu().size(); i++) {
            if (main.mNavigationView.getMenu().getItem(i).getTitle().toString().startsWith("Полина")) polina = main.mNavigationView.getMenu().getItem(i);
        }
        // The item is handed straight to the activity's listener, as a tap on it would be.
        main.onNavigationItemSelected(polina);
        AppDriver.waitUntil(() -> true);
        // With a patient who has no staff id, the schedule item is hidden.
        assertFalse(main.mNavigationView.getMenu().findItem(R.id.nav_schedule).isVisible());
    }

    /** Weekdays among the next 14 days (today included), less the vacation days 8 to 10. */
    private static int workingDays(LocalDate today) {
        int n = 0;
        for (int d = 0; d < 14; d++) {
            DayOfWeek w = today.plusDays(d).getDayOfWeek();
            // Day 0 is today; days 8, 9 and 10 are skipped along with Saturdays and Sundays.
            if ((d < 8 || d > 10) && w != DayOfWeek.SATURDAY && w != DayOfWeek.SUNDAY) n++;
        }
        return n;
    }

    /** The shown day of the calendar's month with this number. */
    private static CheckedTextView dayView(View v, int number) {
        // Hidden or disabled cells are skipped, so only a visible, enabled cell showing the number
        // matches.
        if (v instanceof CheckedTextView && v.getVisibility() == View.VISIBLE && v.isEnabled()
                && ((CheckedTextView) v).getText().toString().equals(String.valueOf(number))) return (CheckedTextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first: the first matching cell in view order is returned, and null means
                // none was found.
                CheckedTextView found = dayView(((ViewGroup) v).getChildAt(i), number);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text colours the calendar's decorators gave that day. */
    private static List<Integer> colours(View calendar, int number) {
        CharSequence text = dayView(calendar, number).getText();
        List<Integer> found = new ArrayList<>();
        // A plain String carries no spans, so an undecorated day gives an empty list.
        if (text instanceof Spanned) {
            for (ForegroundColorSpan span : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)) found.add(span.getForegroundColor());
        }
        return found;
    }

    // ------------------------------------------------------------------------------------------

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
