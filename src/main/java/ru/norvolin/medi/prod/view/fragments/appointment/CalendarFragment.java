/*
 * Lets the user pick an appointment day on a MaterialCalendarView from the intervals passed in the
 * arguments under "intervals", optionally filtered by a time-of-day choice. checkCalendar filters
 * the intervals by itemSort, rebuilds dateActive (the distinct begin dates) and selectedIntervals,
 * and refreshes the enabled-day decorator. getAllDecorators repaints the shown month by adding
 * clear, disabled, enabled, today and selection decorators. Picking a day that matches an active
 * date stores it as yyyy-MM-dd in the shared user data and starts the time screen through
 * NavigationManager with selectedIntervals. Each listener returns early while
 * BaseMethods.hasConnection is false.
 */
package ru.norvolin.medi.prod.view.fragments.appointment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Intervals;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.tools.CalendarDecorator;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class CalendarFragment extends ParentFragment {

    RelativeLayout relTimeOfDay;
    LinearLayout linTimeOfDay;
    TextView textTimeOfDay;
    ImageView imageTimeOfDay;
    NavigationManager navigationManager;
    List<String> dataTimeOfDay;
    View[] layerTimeOfDay;

    private MaterialCalendarView materialCalendarView;
    /**
     * Last picked active day; while it is set, getAllDecorators also marks it with the selection
     * decorator.
     */
    Date curDate = null;

    UserData userData = SingletoneData.getInstance().getUserData();
    SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * This is a second formatter so that the GMT zone set on gmtDateFormat does not affect it; it
     * formats the picked day and parses the saved one in the device's default zone.
     */
    SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());


    // Активный дни
    private CalendarDecorator activeDayDecorator;
    // Запретные дни
    private CalendarDecorator disableDayDecorator;
    // Сегодняшний день
    private CalendarDecorator todayDayDecorator;
    // Выбранный день
    private CalendarDecorator selectionDecorator;
    // Очистит выбор дней
    private CalendarDecorator clearDecorator;

    /**
     * Index of the chosen time-of-day row: 0 keeps every interval, 1 keeps intervals whose hour is
     * before 12, and any other index keeps hour 12 and later.
     */
    private int itemSort = 0;

    /**
     * Distinct begin dates of the currently filtered intervals, in interval order; checkCalendar
     * rebuilds it, and its first entry decides how far selectNextCalendarMonth pages.
     */
    private ArrayList<Date> dateActive = new ArrayList <> ();

    private ArrayList<Intervals> intervals = new ArrayList <> ();

    /**
     * Filtered intervals handed to the time screen when a day is picked; refilled together with
     * dateActive.
     */
    private ArrayList<Intervals> selectedIntervals = new ArrayList <> ();

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        // Only gmtDateFormat uses GMT; localDateFormat, which wrote the saved date, keeps the
        // default zone.
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        navigationManager = new NavigationManager(mContext);

        relTimeOfDay = view.findViewById(R.id.relTimeOfDay);
        linTimeOfDay = view.findViewById(R.id.linTimeOfDay);
        textTimeOfDay = view.findViewById(R.id.textTimeOfDay);
        imageTimeOfDay = view.findViewById(R.id.imageTimeOfDay);

        materialCalendarView = view.findViewById(R.id.calendarView);

        // A date saved by an earlier pick is restored as the calendar selection, then cleared on
        // the next line, so userData only holds a date again after a fresh pick.
        if (userData.getDate() != null) {

            try {
                materialCalendarView.setSelectedDate(localDateFormat.parse(userData.getDate()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        userData.setDate(null);

        Bundle bundle = getArguments();
        if(bundle!=null){
            // If the arguments lack the "intervals" key, getParcelableArrayList returns null and
            // that null replaces the empty default list.
            intervals = bundle.getParcelableArrayList("intervals");
        }

        dataTimeOfDay = Arrays.asList(mContext.getResources().getStringArray(R.array.timeofday));

        // Runs before the row list is built, so dateActive is already filled for the first
        // getAllDecorators and selectNextCalendarMonth calls below.
        checkCalendar();


        if (dataTimeOfDay.size() > 0) {
            textTimeOfDay.setText(dataTimeOfDay.get(0));
            layerTimeOfDay = new View[dataTimeOfDay.size()];
            for (int i = 0; i < dataTimeOfDay.size(); i++) {
                layerTimeOfDay[i] = inflater.inflate(R.layout.item_spinner, null);
                ((TextView) layerTimeOfDay[i].findViewById(R.id.textSpin)).setText(dataTimeOfDay.get(i));

                // Only the row at itemSort, which is 0 when the view is first built, gets the
                // check icon.
                if (i == itemSort) {
                    layerTimeOfDay[i].findViewById(R.id.imageSpin).setVisibility(View.VISIBLE);
                }

                layerTimeOfDay[i].setTag(i);
                linTimeOfDay.addView(layerTimeOfDay[i]);

                // Reads back the icon state that was just set, so itemSort and the header text
                // follow whichever row shows the icon.
                if (layerTimeOfDay[i].findViewById(R.id.imageSpin).getVisibility() == View.VISIBLE) {
                    itemSort = i;
                    textTimeOfDay.setText(dataTimeOfDay.get(i));
                }

                layerTimeOfDay[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!BaseMethods.hasConnection(mContext)) {
                            return;
                        }

                        // The row index stored as the tag picks both the header label and the new
                        // filter; all icons are hidden first so that exactly one row shows it
                        // afterwards.
                        textTimeOfDay.setText(dataTimeOfDay.get((int) v.getTag()));
                        linTimeOfDay.setVisibility(View.GONE);

                        for (View row : layerTimeOfDay) {
                            row.findViewById(R.id.imageSpin).setVisibility(View.GONE);
                        }

                        itemSort = (int) v.getTag();
                        layerTimeOfDay[itemSort].findViewById(R.id.imageSpin).setVisibility(View.VISIBLE);
                        // Re-filtering changes dateActive and invalidates the decorators, so the
                        // enabled days on the calendar update at once.
                        checkCalendar();
                    }
                });
            }
        }

        relTimeOfDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!BaseMethods.hasConnection(mContext)) {
                    return;
                }

                // Toggles the row list open or closed and flips the arrow icon to match.
                if (linTimeOfDay.getVisibility() == View.VISIBLE) {
                    linTimeOfDay.setVisibility(View.GONE);
                    imageTimeOfDay.setImageResource(R.drawable.ic_arrow_down_blue);
                } else {
                    linTimeOfDay.setVisibility(View.VISIBLE);
                    imageTimeOfDay.setImageResource(R.drawable.ic_arrow_up_blue);
                }
            }
        });

        Calendar calendarStart = Calendar.getInstance();

        // Initial paint for the current month, with today as the today marker.
        getAllDecorators(CalendarDay.from(calendarStart.getTime()), dateActive, calendarStart.getTime());

        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay calendarDay, boolean selected) {


                if (!BaseMethods.hasConnection(mContext)) {
                    return;
                }

                // Only days whose yyyy-MM-dd matches an active date react; taps on other days do
                // nothing, and with no active dates every tap is ignored.
                if (dateActive.size() > 0 && checkDate(calendarDay.getDate(), dateActive)) {
                    curDate = calendarDay.getDate();
                    Calendar calendar = Calendar.getInstance();
                    getAllDecorators(calendarDay, dateActive, calendar.getTime());
                    // Saved with localDateFormat, the same formatter that parses the date back
                    // when the view is recreated.
                    userData.setDate(localDateFormat.format(calendarDay.getDate()));
                    // selectedIntervals holds all intervals of the current filter, not only those
                    // on the picked day.
                    navigationManager.startTime(selectedIntervals);
                }
            }
        });

        materialCalendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay calendarDay) {
                if (!BaseMethods.hasConnection(mContext)) {
                    return;
                }

                Calendar calendar = Calendar.getInstance();
                // Repaints for the newly shown month, keeping the current time as the today
                // marker.
                getAllDecorators(calendarDay, dateActive, calendar.getTime());
            }
        });
        selectNextCalendarMonth();
        return view;
    }

    /**
     * Pages the calendar forward from the current month to the month of the first active date,
     * wrapping past December. Example: in November (10) with the first date in January (0), 0 < 10
     * gives 12, so it pages twice; a first date in the current month pages zero times.
     */
    private void selectNextCalendarMonth() {
        int currentMonth =Calendar.getInstance().get(Calendar.MONTH);
        if (dateActive.size()>0){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateActive.get(0));
            int targetMonth=calendar.get(Calendar.MONTH);
            if (targetMonth<currentMonth)
                targetMonth+=12;
            int countNext = targetMonth -currentMonth;
            for (int i = 0; i< countNext; ++i){
                materialCalendarView.goToNext();
            }
        }
    }



    /**
     * Collects every day of the month containing the given day: it starts at day 1 and steps one
     * day at a time until the month field changes, so a 30-day month gives 30 entries.
     */
    private Collection<CalendarDay> getAllDaysInMonth(CalendarDay month) {

        Collection<CalendarDay> allDays = new HashSet<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(month.getDate());
        calendar.set(Calendar.DATE, 1);

        int m = calendar.get(Calendar.MONTH);
        while (m == calendar.get(Calendar.MONTH)) {
            CalendarDay cd = CalendarDay.from(calendar.getTime());
            if (cd != null) {
                allDays.add(cd);
            }
            calendar.add(Calendar.DATE, 1);
        }

        return allDays;
    }


    /**
     * Filters intervals by itemSort, then rebuilds dateActive and selectedIntervals from scratch.
     * Example: with itemSort 1, an interval at hour 11 is kept and one at hour 12 is dropped; with
     * itemSort 2 it is the reverse.
     */
    public void checkCalendar() {

        ArrayList<Intervals> intervalsTemp = new ArrayList <> ();

        if (itemSort != 0) {
            for (Intervals interval : intervals) {

                int hour = interval.getHour();
                if (itemSort == 1) {
                    if (hour < 12) {
                        intervalsTemp.add(interval);
                    }
                } else {
                    if (hour >= 12) {
                        intervalsTemp.add(interval);
                    }
                }
            }
        } else {
            intervalsTemp.addAll(intervals);
        }

        dateActive.clear();
        selectedIntervals.clear();
        for (Intervals interval : intervalsTemp) {
            // contains uses exact Date equality, so two begin dates on the same day but at
            // different times are both listed; getActiveDays later converts them into CalendarDay
            // values.
            Date fromDate = interval.getBeginDate();
            if (!dateActive.contains(fromDate)) {
                dateActive.add(fromDate);
            }
            // This holds right after the add above, so every filtered interval lands in
            // selectedIntervals.
            if (dateActive.contains(fromDate)) {
                selectedIntervals.add(interval);
            }
        }
        updateEnabledDecorators();
    }

    /**
     * The first call creates the enabled-day decorator; later calls swap its day set in place.
     * invalidateDecorators makes the widget redraw with the new days.
     */
    private void updateEnabledDecorators() {

        if (activeDayDecorator == null) {
            activeDayDecorator = new CalendarDecorator(CalendarDecorator.CalendareDateType.enabledDate,
                    getActiveDays(dateActive), mContext, CalendarDecorator.TypeDays.days);
        } else {
            activeDayDecorator.clearDays();
            activeDayDecorator.addDays(getActiveDays(dateActive));
        }

        materialCalendarView.invalidateDecorators();
    }

    /**
     * Compares days, not instants: both dates are formatted as yyyy-MM-dd in the default zone, so
     * 09:00 and 17:30 on the same day match.
     */
    public Boolean checkDate(Date curDate, ArrayList<Date> datesFrom) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (int i = 0; i < datesFrom.size(); i++) {
            if (sdf.format(curDate).equals(sdf.format(datesFrom.get(i)))) {
                return true;
            }
        }
        return false;
    }


    /**
     * On each call, decorators are added in this order: a clear layer for the current month, every
     * day of the given month disabled, active dates enabled (only if any exist), today marked, and
     * the picked day marked when curDate is set.
     */
    private void getAllDecorators(CalendarDay month, ArrayList<Date> dates, Date current) {
        clearDecorator();
        disableDecorator(month);
        if (dates != null && dates.size() > 0) {
            activeDecorator(dates);
        }
        todayDecorator(current);
        if (curDate != null) {
            selectionDecorator();
        }
    }

    /**
     * Converts each date to its CalendarDay; the set drops repeats of an equal value.
     */
    private Collection<CalendarDay> getActiveDays(ArrayList<Date> dates) {
        Collection<CalendarDay> activeDays = new HashSet<>();
        for (Date date : dates) {
            activeDays.add(CalendarDay.from(date));
        }
        return activeDays;
    }

    private void disableDecorator(CalendarDay month) {
        disableDayDecorator = new CalendarDecorator(CalendarDecorator.CalendareDateType.disabledDate,
                getAllDaysInMonth(month), mContext, CalendarDecorator.TypeDays.days);
        materialCalendarView.addDecorator(disableDayDecorator);
    }

    private void activeDecorator(ArrayList<Date> dates) {
        activeDayDecorator = new CalendarDecorator(CalendarDecorator.CalendareDateType.enabledDate,
                getActiveDays(dates), mContext, CalendarDecorator.TypeDays.days);
        materialCalendarView.addDecorator(activeDayDecorator);
    }

    private void todayDecorator(Date current) {
        Collection<CalendarDay> calendarDay = new HashSet<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(current);
        calendarDay.add(CalendarDay.from(calendar.getTime()));

        todayDayDecorator = new CalendarDecorator(CalendarDecorator.CalendareDateType.noneDates,
                calendarDay, mContext, CalendarDecorator.TypeDays.today);
        materialCalendarView.addDecorator(todayDayDecorator);
    }

    private void selectionDecorator() {

        Collection<CalendarDay> calendarDay = new HashSet<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        calendarDay.add(CalendarDay.from(calendar.getTime()));

        selectionDecorator = new CalendarDecorator(CalendarDecorator.CalendareDateType.noneDates,
                calendarDay, mContext, CalendarDecorator.TypeDays.select);
        materialCalendarView.addDecorator(selectionDecorator);
    }

    /**
     * Always built from the month containing the current time, not from the month being shown.
     */
    private void clearDecorator() {
        Calendar calendar = Calendar.getInstance();
        clearDecorator = new CalendarDecorator(CalendarDecorator.CalendareDateType.disabledDate,
                getAllDaysInMonth(CalendarDay.from(calendar.getTime())), mContext, CalendarDecorator.TypeDays.clear);
        materialCalendarView.addDecorator(clearDecorator);
    }
}
