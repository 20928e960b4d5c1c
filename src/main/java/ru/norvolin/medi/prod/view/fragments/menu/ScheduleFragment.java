/*
 * Shows the patient's schedule as a list plus a month calendar. Everything is read from the local
 * database, and a server refresh runs once per resume or reconnect. A filter flag chooses between
 * all schedule entries and the entries of one selected day. updateTableAndCalendarItems reloads
 * the lists for the current mode, decoratorsFassade then sets the calendar range and repaints the
 * day markings, and checkScheduleCompiled hides the calendar and list when there is nothing to
 * show. Filter changes and day picks are ignored without a connection.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.data.model.Schedule;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.tools.CalendarDecorator;
import ru.norvolin.medi.prod.view.Adapters.ScheduleAdapter;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class ScheduleFragment extends ParentFragment implements UpdatedFragment {
    RecyclerView recyclerView;
    ScheduleAdapter scheduleAdapter;
    /**
     * Read from the singleton when the fragment object is created, not each time the view is
     * created.
     */
    UserData userData = SingletoneData.getInstance().getUserData();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * 0 shows every entry; 1 shows the entries of selectedDate.
     */
    private int filterState;
    private TextView scheduleNotCompiled;
    private TextView filterStateView;
    private MaterialCalendarView materialCalendarView;

    private Patient patient;

    private ArrayList<Schedule> schedules = new ArrayList<>();
    private ArrayList<Schedule> allSchedules = new ArrayList<>();
    /**
     * Days that have entries; only these can be picked in the calendar.
     */
    private ArrayList<Date> activeDates = new ArrayList<>();
    private ArrayList<Date> vacations = new ArrayList<>();

    /**
     * Day whose entries are listed in date mode. All mode clears it, so switching back to date
     * mode picks the nearest active day again.
     */
    private Date selectedDate;

    /**
     * Scratch calendar shared by the range and decorator helpers. Each helper overwrites its time,
     * so no value carries over between them.
     */
    private Calendar calendarInstance;
    /**
     * Stops a second upload from starting when both onResume and the connection callback fire;
     * onPause and disconnection reset it.
     */
    private boolean wasDidConnected = false;


    public ScheduleFragment() {
        calendarInstance = Calendar.getInstance();

    }

    public static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule, container, false);
        // The shared formatter is set to GMT, while checkDate builds its own formatter in the
        // default zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        filterStateView = v.findViewById(R.id.filterStateId);
        // The screen starts in date mode, so the first load picks the nearest active day.
        changeStateFilter(1);

        filterStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling needs a connection; offline the tap does nothing.
                if (!BaseMethods.hasConnection(mContext)) return;
                changeFilter();
            }
        });
        scheduleNotCompiled = v.findViewById(R.id.scheduleNotCompiled);

        patient = SingletoneData.getInstance().getCurrentPatient();

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = v.findViewById(R.id.rvList);
        recyclerView.setLayoutManager(layoutManager);
        scheduleAdapter = new ScheduleAdapter(mContext,schedules);
        recyclerView.setAdapter(scheduleAdapter);

        /**
         * Calendar
         */

        materialCalendarView = v.findViewById(R.id.calendarView);

        // A pick counts only when the day has entries and a connection exists; otherwise
        // selectedDate and the list stay as they were.
        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                boolean enabled = BaseMethods.hasConnection(mContext);
                boolean isActiveDate = checkDate(date.getDate(),activeDates);

                if (isActiveDate && enabled){
                    selectedDate = date.getDate();
                    // Forces date mode even when the filter was on all.
                    changeFilter(1);
                }

            }
        });

        // The first draw uses whatever is already stored; the server refresh starts in onResume.
        updateTableAndCalendarItems();

        return v;
    }

    /**
     * An empty list for the current mode hides the calendar, filter and list together and shows
     * the not-compiled message instead.
     */
    private void checkScheduleCompiled(){
        if (schedules.size()>0){
            materialCalendarView.setVisibility(View.VISIBLE);
            filterStateView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            scheduleNotCompiled.setVisibility(View.GONE);
        }else{
            materialCalendarView.setVisibility(View.GONE);
            filterStateView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            scheduleNotCompiled.setVisibility(View.VISIBLE);
        }
    }


    /**
     * On success the refresh reloads from the database. A failure goes to the fragment's onFail
     * and leaves the screen as it is.
     */
    public void uploadFromServer(){
        if (!BaseMethods.hasConnection(mContext)) return;
        jsonMethods.getScheduleFor(patient.getId(), new JSONMethods.OnCompleteVoid() {
            @Override
            public void onSuccess() {

                updateTableAndCalendarItems();
            }

            @Override
            public void onFail(int code) {
                ScheduleFragment.this.onFail(code);
            }
        });

    }

    private void updateTableAndCalendarItems(){
        vacations.clear();
        vacations = dbMethods.getScheduleClVacations();
        // The full list is loaded in both modes because setMaxMinCalendaeDate takes the calendar's
        // last month from its final entry.
        allSchedules = dbMethods.getDBSchedule();
        if (filterState == 0) {  // all
            schedules = dbMethods.getDBSchedule();
            activeDates = dbMethods.getScheduleClDates();
            selectedDate = null;
        } else {   //date
            // The nearest day is chosen only when no day is selected yet, so a day picked in the
            // calendar survives the reload.
            if (selectedDate == null) {
                activeDates = dbMethods.getScheduleClDates();
                selectedDate = getNearDate();
                materialCalendarView.setSelectedDate(selectedDate);
            }
            // getNearDate gives null when no active day is today or later; the list then keeps its
            // previous contents.
            if (selectedDate != null) {
                schedules = dbMethods.getScheduleSlDate(selectedDate);
            }
        }
        scheduleAdapter.setItems(schedules);
        recyclerView.scrollToPosition(0);

        // The decorators run after the lists load because they read activeDates, vacations and
        // selectedDate.
        decoratorsFassade();
        checkScheduleCompiled();

    }

    /**
     * Adds calendar markings in a fixed order. The range must be set first because clearDecorator
     * covers every day between its limits. The clear marking comes next, then today, vacations,
     * active days and the selected day.
     */
    private void decoratorsFassade(){
        setMaxMinCalendaeDate();
        clearDecorator();
        todayDecorator(new Date());

        if (vacations != null && vacations.size()>0){
            vacationsDecorator(vacations);
        }
        if (activeDates != null && activeDates.size()>0){
            activeDecorator(activeDates);
        }
        if (selectedDate != null) {
            selectionDecorator();
        }
    }


    /**
     * Sets the calendar range. It starts on the first day of the current month and ends just past
     * the end of the month holding the final schedule entry, or of the current month when there
     * are no entries.
     */
    private void setMaxMinCalendaeDate(){
        calendarInstance.setTime(new Date());
        materialCalendarView
                .state()
                .edit()
                .setMinimumDate(
                        CalendarDay.from(
                                calendarInstance.get(Calendar.YEAR),
                                calendarInstance.get(Calendar.MONTH),
                                1
                        )
                )
        .commit();

        if (allSchedules.size()>0){

            // Entry dates are in seconds, and the last element sets the month of the range end.
            long dateTime = allSchedules.get(allSchedules.size()-1).getDate();

            Date time = new Date(dateTime * 1000);
            calendarInstance.setTime(time);
        }

        // One past the month's last day, for example 32 for a 31-day month. getAllDays stops
        // before the maximum, so it still includes that last day.
        int days = calendarInstance.getActualMaximum(Calendar.DAY_OF_MONTH) + 1;

        materialCalendarView
                .state()
                .edit()
                .setMaximumDate(
                        CalendarDay.from(
                                calendarInstance.get(Calendar.YEAR),
                                calendarInstance.get(Calendar.MONTH),
                                days
                        )
                )
        .commit();
    }

    /**
     * Toggles between the two modes: 0 becomes 1, and 1 becomes 0.
     */
    private void changeFilter() {
        int flt = 0;
        if (filterState == 0) {
            flt = 1;
        }

        filterState = flt;
        changeFilter(flt);
    }

    /**
     * Stores the mode and colours the filter label: the highlight colour for date mode, black for
     * all mode.
     */
    private void changeStateFilter(int flt){
        filterState = flt;
        int color;
        if (flt == 1) {
            color = mContext.getResources().getColor(R.color.schedule_filter_color);
        } else {
            color = mContext.getResources().getColor(R.color.colorBlack);
        }
        filterStateView.setTextColor(color);

    }

    private void changeFilter(int flt) {

        changeStateFilter(flt);
        updateTableAndCalendarItems();


    }

    /**
     * Picks the day to open in date mode. It returns the first active date if it falls on today's
     * calendar day, otherwise the first active date later than this moment, or null. For example,
     * with active dates yesterday and tomorrow, the first is not today and yesterday is not after
     * now, so tomorrow is returned.
     */
    private Date getNearDate() {
        if (activeDates.size() > 0) {
            final Date dayNow = new Date();
            Date chosenDate = activeDates.get(0);

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            String nowDay = df.format(dayNow);
            String chosDay = df.format(chosenDate);

            if (nowDay.equals(chosDay)) {
                return chosenDate;
            }

            for (Date activeDate : activeDates) {
                if (activeDate.after(dayNow)) {
                    return activeDate;
                }
            }
        }

        return null;

    }

    /**
     * Converts the dates to calendar days in a set, so several entries on one day give one
     * marking.
     */
    private Collection<CalendarDay> getActiveDays(ArrayList<Date> dates){
        Collection<CalendarDay> daysToAdd = new HashSet<>();

        for (Date activeDate : dates) {
            daysToAdd.add(CalendarDay.from(activeDate));
        }
        return daysToAdd;
    }


    private void activeDecorator(ArrayList<Date> actDates) {
        CalendarDecorator enabled = new CalendarDecorator(CalendarDecorator.CalendareDateType.enabledDate ,getActiveDays(actDates), mContext, CalendarDecorator.TypeDays.days);
        materialCalendarView.addDecorator(enabled);

    }

    private void vacationsDecorator(ArrayList<Date> vacates) {
        CalendarDecorator disabled = new CalendarDecorator(CalendarDecorator.CalendareDateType.vacationsDate ,getActiveDays(vacates), mContext, CalendarDecorator.TypeDays.days);
        materialCalendarView.addDecorator(disabled);
    }

    private void todayDecorator(Date date) {
        Collection<CalendarDay> days = new HashSet<>();
        calendarInstance.setTime(date);
        days.add(CalendarDay.from(calendarInstance.getTime()));
        CalendarDecorator today = new CalendarDecorator(CalendarDecorator.CalendareDateType.noneDates, days, mContext, CalendarDecorator.TypeDays.today);
        materialCalendarView.addDecorator(today);
    }

    private void selectionDecorator() {
        Collection<CalendarDay> days = new HashSet<>();
        calendarInstance.setTime(selectedDate);
        days.add(CalendarDay.from(calendarInstance.getTime()));
        CalendarDecorator selected = new CalendarDecorator(CalendarDecorator.CalendareDateType.noneDates, days, mContext, CalendarDecorator.TypeDays.select);
        materialCalendarView.addDecorator(selected);
    }

    /**
     * Marks every day in the current range with the disabled type, as the base layer the later
     * decorators are added over.
     */
    private void clearDecorator() {
        CalendarDecorator clear = new CalendarDecorator(CalendarDecorator.CalendareDateType.disabledDate , getAllDays(), mContext, CalendarDecorator.TypeDays.clear);
        materialCalendarView.addDecorator(clear);
    }


    /**
     * Lists each day from the calendar's minimum up to, but not including, its maximum, one day at
     * a time; it relies on the range set by setMaxMinCalendaeDate.
     */
    private Collection<CalendarDay> getAllDays(){
        Date datemin = materialCalendarView.getMinimumDate().getDate();
        Date datemax = materialCalendarView.getMaximumDate().getDate();

        Collection<CalendarDay> daysToAdd = new HashSet<>();
        Calendar min = new GregorianCalendar();
        min.setTime(datemin);
        Calendar max = new GregorianCalendar();
        max.setTime(datemax);
        for(;min.before(max);)
        {
            CalendarDay day = CalendarDay.from(min.getTime());
            daysToAdd.add(day);
            min.add(Calendar.DAY_OF_MONTH,1);
        }
        return daysToAdd;
    }

    /**
     * Compares days by their yyyy-MM-dd text in the default zone, so the time of day is ignored;
     * an empty list gives false.
     */
    public Boolean checkDate(Date payDate, ArrayList<Date> dates){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        for (int i = 0; i < dates.size(); i++) {
            String checkedDay = sdf.format(payDate);
            String listedDay = sdf.format(dates.get(i));

            if ( checkedDay.equals(listedDay)){
                return true;
            }
        }
        return false;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Starts one upload per resume, guarded by wasDidConnected.
        if (!wasDidConnected) {
            wasDidConnected = true;
            uploadFromServer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reset so the next resume or reconnect refreshes again.
        wasDidConnected = false;
    }

    @Override
    public void didConnectedToInternet() {
        // A reconnect while the flag is already set, as right after onResume, starts no second
        // upload.
        if (!wasDidConnected) {
            wasDidConnected = true;
            uploadFromServer();
        }
    }

    @Override
    public void didDisconnectedFromInternet() {
        wasDidConnected = false;
    }

    @Override
    public void didChangedUser() {

    }

    @Override
    public void onFail(int code){
        super.onFail(code);
    }

}
