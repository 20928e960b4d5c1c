/*
 * Marks a set of days in a MaterialCalendarView with a text color and, for some kinds of day, a
 * circle background. The library asks shouldDecorate about each day and calls decorate for the
 * days in the set. The date kind picks the text color and bolding, and TypeDays picks the
 * background. The set can be emptied or extended later.
 */
package ru.norvolin.medi.prod.service.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

import ru.norvolin.medi.prod.R;

public class CalendarDecorator implements DayViewDecorator {

    /**
     * Picks the background in decorate: today, select and clear each get their own circle
     * drawable, while days leaves the background unchanged.
     */
    private TypeDays typeDays;
    private final int color;
    private final HashSet<CalendarDay> dates;
    private final CalendareDateType type;
    private Context mContext;

    /**
     * The color is looked up once, here; noneDates and the default branch both give white. The
     * given days are copied into a new set, so duplicates collapse and later changes to the
     * caller's collection have no effect.
     */
    public CalendarDecorator(CalendareDateType type, Collection<CalendarDay> dates, Context context, TypeDays typeDays) {

        switch (type) {
            case enabledDate:
                this.color = context.getResources().getColor(R.color.colorBlack);
                break;
            case disabledDate:
                this.color = context.getResources().getColor(R.color.colorWarmGrey);
                break;
            case vacationsDate:
                this.color = context.getResources().getColor(R.color.colorGreen);
                break;
            case noneDates:
                this.color = context.getResources().getColor(R.color.colorWhite);
                break;
            default:
                this.color = context.getResources().getColor(R.color.colorWhite);
        }
        this.type = type;
        this.dates = new HashSet<>(dates);
        this.mContext = context;
        this.typeDays = typeDays;

    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // A match depends on CalendarDay equality, so a day matches by its date value, not by
        // being the same object.
        return dates.contains(day);
    }

    public void clearDays() {
        dates.clear();
    }

    public void addDays(Collection<CalendarDay> additionalDates) {


        // The days are copied into an array of the collection's current size and walked in order;
        // the contains check skips days already in the set, which the set would ignore anyway.
        int size = additionalDates.size();
        CalendarDay[] arr = new CalendarDay[size];
        additionalDates.toArray(arr);


        for (int i = 0; i < size; i++) {
            CalendarDay value = arr[i];

            if (!dates.contains(value)) {
                dates.add(value);
            }
        }
    }

    @Override
    public void decorate(DayViewFacade view) {
        Resources res = mContext.getResources();

        if (typeDays == TypeDays.today)
            view.setBackgroundDrawable(res.getDrawable(R.drawable.st_calendar_circle));

        if (typeDays == TypeDays.select)
            view.setBackgroundDrawable(res.getDrawable(R.drawable.st_calendar_circle2));

        if (typeDays == TypeDays.clear)
            view.setBackgroundDrawable(res.getDrawable(R.drawable.st_calendar_circle3));

        // Only enabledDate days get the bold span; every other kind gets a plain span in the color
        // chosen by the constructor.
        if (type == CalendareDateType.enabledDate)
            view.addSpan(new BoldedForegroundColorSpan(this.color));
        else
            view.addSpan(new ForegroundColorSpan(this.color));

    }

    /**
     * Applies the text color as a ForegroundColorSpan does, then sets the default bold typeface on
     * the paint.
     */
    private class BoldedForegroundColorSpan extends ForegroundColorSpan {

        public BoldedForegroundColorSpan(int color) {
            super(color);
        }

        public BoldedForegroundColorSpan(Parcel src) {
            super(src);

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public enum CalendareDateType {
        disabledDate,
        enabledDate,
        noneDates,
        vacationsDate,
    }

    public enum TypeDays {
        days,
        today,
        select,
        clear
    }
}
