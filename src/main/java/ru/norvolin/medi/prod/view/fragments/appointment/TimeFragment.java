/*
 * Lets the user pick a day and then a time slot from the Intervals list passed in the arguments
 * under "intervals". onCreateView restores the previously chosen date from the shared UserData and
 * builds the enabled and disabled day sets with checkCalendar. It then filters the intervals for
 * the chosen day into freeIntervals with checkIntervals and hands them to TimeAdapter in a
 * three-column grid. Calendar taps and month changes rerun getAllDecorators, which layers the
 * disabled, active, today and selection decorators onto the MaterialCalendarView. Tapping a day
 * that has intervals writes it back into UserData as a yyyy-MM-dd string.
 */
package ru.norvolin.medi.prod.view.fragments.appointment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.ParseException;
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
import ru.norvolin.medi.prod.data.model.FreeIntervals;
import ru.norvolin.medi.prod.data.model.Intervals;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.tools.CalendarDecorator;
import ru.norvolin.medi.prod.view.Adapters.TimeAdapter;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class TimeFragment extends ParentFragment {

    private RecyclerView rv;
    /**
     * The day whose slots are listed. It stays null until a stored date parses or a day with
     * intervals is tapped. While it is null, checkIntervals lists nothing and no selection
     * decorator is drawn.
     */
    Date curDate = null;
    /**
     * Shared singleton state: this fragment reads the date and begin, writes the date, and clears
     * begin and end.
     */
    UserData userData = SingletoneData.getInstance().getUserData();
    private MaterialCalendarView materialCalendarView;
    /**
     * gmtDateFormat is switched to GMT+0 in onCreateView, while localDateFormat keeps the device
     * zone. In checkIntervals, interval starts are compared by their GMT+0 day and the selected
     * date by its local day.
     */
    SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * One entry per distinct getBeginDate value, compared with Date.equals.
     */
    private ArrayList<Date> datesActive = new ArrayList<>();
    /**
     * Days in the 60-day window of checkCalendar that have no exactly equal entry in datesActive.
     */
    private ArrayList<CalendarDay> datesDisabled = new ArrayList<>();


    private CalendarDecorator clearDecorator;
    private CalendarDecorator activeDayDecorator;
    private CalendarDecorator todayDayDecorator;
    private CalendarDecorator selectionDecorator;
    private ArrayList<Intervals> intervals = new ArrayList<>();
    private ArrayList<FreeIntervals> freeIntervals = new ArrayList<>();
    private TimeAdapter timeAdapter;
    /**
     * Index of the previously chosen slot handed to TimeAdapter, or -1 when no time had been
     * chosen.
     */
    private int position = -1;

    public TimeFragment() {
        // Required empty public constructor
    }


    public static TimeFragment newInstance() {
        return new TimeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time, container, false);
        // This must run before checkIntervals, which is called further down this method and
        // formats interval starts with this formatter.
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        rv = view.findViewById(R.id.rvList);

        materialCalendarView = view.findViewById(R.id.calendarView);
        materialCalendarView.setSelectionColor(getContext().getResources().getColor(R.color.colorWhite)); //красим шрифт даты нажатой на календаре

        Calendar calendar = GregorianCalendar.getInstance();
        // DAY_OF_WEEK counts from Sunday = 1, so Monday is 2. On a Wednesday (4) the shift is
        // -((4 + 5) % 7) = -2 days, which lands on Monday; on a Sunday (1) it is -6, that week's Monday.
        calendar.add(Calendar.DAY_OF_WEEK, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));

        materialCalendarView.state().edit().setMinimumDate(CalendarDay.from(calendar.getTime())).commit(); //отключаем даты раньше понедельника текущей недели

        if (userData.getDate() != null) {
            try {
                // The date is parsed in the device zone. If parsing fails, the stack trace is
                // printed and curDate stays null, so no slots are listed.
                curDate = localDateFormat.parse(userData.getDate());
                materialCalendarView.setSelectedDate(curDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The saved slot position is kept only when a begin time was already chosen; otherwise the
        // stored position is reset to -1. Begin and end are then cleared, so the user has to pick
        // a time again.
        if (userData.getBegin() != null) {
            position = SingletoneData.getInstance().getTimePosition();
        } else {
            SingletoneData.getInstance().setTimePosition(-1);
        }
        userData.setBegin(null);
        userData.setEnd(null);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Without arguments, intervals keeps the empty list from its field initializer.
            intervals = bundle.getParcelableArrayList("intervals");
        }

        // The adapter has to exist before checkIntervals runs, because checkIntervals calls
        // updateList on it.
        timeAdapter = new TimeAdapter(mContext, freeIntervals, intervals, position);

        checkCalendar(intervals);
        checkIntervals(intervals);

        Calendar date = Calendar.getInstance();
        getAllDecorators(CalendarDay.from(date.getTime()), datesActive, date.getTime());

        // Moves the visible month to the restored date.
        materialCalendarView.setCurrentDate(curDate);
        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay selectedDay, boolean selected) {
                // While offline, taps change nothing.
                if (!BaseMethods.hasConnection(mContext)) {
                    return;
                }
                //на этой дате есть запись, то разрисовка
                if (datesActive.size() > 0) {
                    // Taps on days absent from datesActive are ignored, so curDate, the stored
                    // date and the slot list keep their old values.
                    if (checkDate(selectedDay.getDate(), datesActive)) {
                        curDate = selectedDay.getDate();
                        Calendar date = Calendar.getInstance();
                        getAllDecorators(selectedDay, datesActive, date.getTime());
                        userData.setDate(localDateFormat.format(selectedDay.getDate()));
                        // Rebuilds the slot list for the new day from the intervals kept in the
                        // field.
                        checkIntervals(intervals);
                    }
                }

            }
        });

        materialCalendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                if (!BaseMethods.hasConnection(mContext)) {
                    return;
                }
                //разрисовываем карту
                Calendar now = Calendar.getInstance();
                // A month change only redraws the decorators; datesActive and datesDisabled are
                // not rebuilt.
                getAllDecorators(date, datesActive, now.getTime());
            }
        });

        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
        rv.setLayoutManager(gridLayoutManager);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        rv.setItemAnimator(defaultItemAnimator);
        rv.setAdapter(timeAdapter);


        return view;
    }

    /**
     * Both day sets are cleared first, so each call rebuilds them from scratch out of the given
     * list.
     */
    public void checkCalendar(ArrayList<Intervals> intervals) {
        datesActive.clear();
        datesDisabled.clear();

        for (Intervals item : intervals) {
            Date date = item.getBeginDate();
            if (!datesActive.contains(date)) {
                datesActive.add(date);
            }
        }

        Calendar calendar = Intervals.getDefaultCalendar(null);

        // The window starts six days before the calendar from getDefaultCalendar and covers 60
        // consecutive days; for example, starting from March 10 it runs from March 4 through May
        // 2.
        calendar.add(Calendar.DATE, -6);
        //а вот некоторые ставим дизаблед
        for (int i = 0; i < 60; i++) {
            Date date = calendar.getTime();
            // A day stays enabled only when some begin date equals this calendar instant to the
            // millisecond.
            if (!datesActive.contains(calendar.getTime())) {
                datesDisabled.add(CalendarDay.from(date));
            }
            calendar.add(Calendar.DATE, 1);
        }

        //разрисовываем карту
        Calendar date = Calendar.getInstance();
        getAllDecorators(CalendarDay.from(date.getTime()), datesActive, date.getTime());
    }

    /**
     * Each FreeIntervals entry keeps its index i into the full list, so the adapter can map a
     * tapped slot back to its Intervals entry.
     */
    public void checkIntervals(ArrayList<Intervals> intervals) {
        this.intervals = intervals;
        freeIntervals.clear();
        if (curDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+3"));

            for (int i = 0; i < intervals.size(); i++) {
                // Interval starts are taken as GMT+0 days and curDate as a local day. A start at
                // 23:30 GMT+0 on the 5th is listed under the 5th even where the device clock
                // already shows the 6th.
                String beginDay = gmtDateFormat.format(intervals.get(i).getBegin());
                String currentDay = localDateFormat.format(curDate);
                if (beginDay.equals(currentDay)) {
                    // The label is rendered in GMT+3: a start of 07:00 GMT+0 and an end of 07:30
                    // GMT+0 give "10:00-10:30".
                    String time = dateFormat.format(intervals.get(i).getBegin()) + "-" + dateFormat.format(intervals.get(i).getEnd());
                    freeIntervals.add(new FreeIntervals(time, i));
                }
                // The adapter is updated once, after the last element. With an empty list, or
                // while curDate is null, updateList is not called and the adapter keeps its
                // previous rows.
                if (i == intervals.size() - 1) {
                    timeAdapter.updateList(freeIntervals, intervals);
                }
            }
        }
    }

    /**
     * Matches on DAY_OF_YEAR alone, with the year ignored, so day 32 (February 1) of one year
     * matches February 1 of any other year.
     */
    public Boolean checkDate(Date currentdate, ArrayList<Date> allDates) {
        Boolean stateDate = false;

        Calendar target = Intervals.getDefaultCalendar(currentdate);
        for (Date item : allDates) {
            Calendar current = Intervals.getDefaultCalendar(item);
            if (current.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)) {
                stateDate = true;
                break;
            }
        }
        return stateDate;
    }


    // расскраска даты и нажатие на нее, получение даты
    // перерисовка календаря selectedDay - выделяемая дата, activeDays - активные дня(дизаблед - остальные)
    private void getAllDecorators(CalendarDay selectedDay, ArrayList<Date> activeDays, Date toDay) {
        // Each call adds a new disabled decorator. The active and today decorators are reused, and
        // the selection decorator is replaced.
        disableDecorator();

        if (activeDays != null && activeDays.size() > 0) {
            activeDecorator(activeDays);
        }

        todayDecorator(toDay);
        if (curDate != null) {
            selectionDecorator();
        }

        // The active and today decorators change their day sets in place, so the calendar has to
        // be told to reapply them.
        materialCalendarView.invalidateDecorators();
    }


    // раскрашиваем ДИЗАБЛЕД дни на которые нет приема
    private void disableDecorator() {
        CalendarDecorator decorator = new CalendarDecorator(CalendarDecorator.CalendareDateType.disabledDate, datesDisabled, mContext, CalendarDecorator.TypeDays.days);
        materialCalendarView.addDecorator(decorator);
    }

    // раскрашиваем ActiveDays - те дни на которые есть прием
    private void activeDecorator(ArrayList<Date> activeDays) {
        //если декоратор не пустой, то дни очищаются и заносятся новые значения, иначе создаем декоратор и заносим значения
        if (activeDayDecorator == null) {
            // The first call creates and registers the decorator; later calls swap its days, so
            // only one active decorator is attached.
            activeDayDecorator = new CalendarDecorator(CalendarDecorator.CalendareDateType.enabledDate, getActiveDays(activeDays), mContext, CalendarDecorator.TypeDays.days);
            materialCalendarView.addDecorator(activeDayDecorator);
        } else {
            activeDayDecorator.clearDays();
            activeDayDecorator.addDays(getActiveDays(activeDays));
        }
    }

    // раскрска дней где есть прием
    private Collection<CalendarDay> getActiveDays(ArrayList<Date> activeDays) {
        // The HashSet collapses several intervals on the same CalendarDay into one entry.
        Collection<CalendarDay> dates = new HashSet<>();
        for (Date item : activeDays) {
            dates.add(CalendarDay.from(item));
        }
        return dates;
    }

    // расскраска точки на сегодняшней дате, в зависимости от того, есть ли на нее прием
    private void todayDecorator(Date toDay) {
        Collection<CalendarDay> dates = new HashSet<>();
        Calendar date = Calendar.getInstance();
        date.setTime(toDay);
        dates.add(CalendarDay.from(date.getTime()));

        //если декоратор не пустой, то дни очищаются и заносятся новые значения, иначе создаем декоратор и заносим значения
        if (todayDayDecorator == null) {
            // The enabled or disabled look of today is fixed when the decorator is first created;
            // later calls only move its day.
            CalendarDecorator.CalendareDateType type = checkDate(toDay, datesActive) ? CalendarDecorator.CalendareDateType.enabledDate : CalendarDecorator.CalendareDateType.disabledDate;
            todayDayDecorator = new CalendarDecorator(type, dates, mContext, CalendarDecorator.TypeDays.today);
            materialCalendarView.addDecorator(todayDayDecorator);
        } else {
            todayDayDecorator.clearDays();
            todayDayDecorator.addDays(dates);
        }
    }

    // расскраска выделяемой даты
    private void selectionDecorator() {
        // The old selection decorator is removed first, so only one day carries the selection
        // look.
        if (selectionDecorator != null) {
            materialCalendarView.removeDecorator(selectionDecorator);
        }
        Collection<CalendarDay> dates = new HashSet<>();
        dates.add(CalendarDay.from(curDate));
        selectionDecorator = new CalendarDecorator(CalendarDecorator.CalendareDateType.noneDates, dates, mContext, CalendarDecorator.TypeDays.select);
        materialCalendarView.addDecorator(selectionDecorator);
    }
}
