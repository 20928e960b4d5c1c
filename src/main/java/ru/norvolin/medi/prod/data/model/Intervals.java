/*
 * Holds a begin and end Date and carries them through an Android Parcel. Construction fills a GMT
 * calendar from begin, which getHour reads, and a copy of it truncated to midnight, which
 * getBeginDate returns. writeToParcel stores each date as epoch milliseconds with -1 for null, and
 * the parcel constructor reads them back in the same order.
 */
package ru.norvolin.medi.prod.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Intervals implements Parcelable {

    private Calendar calendar = GregorianCalendar.getInstance();
    private Calendar dateCalendar;

    private Date begin;
    private Date end;

    public Intervals(Date begin, Date end) {
        this.begin = begin;
        this.end = end;
        initCalendar();
    }

    /**
     * Reads begin and then end, matching the write order; if begin is null the calendar setup is
     * skipped, so dateCalendar stays null and getHour returns 0.
     */
    private Intervals(Parcel in) {
        long milliseconds = in.readLong();
        begin = (milliseconds != -1 ? new Date(milliseconds) : null);
        milliseconds = in.readLong();
        end = (milliseconds != -1 ? new Date(milliseconds) : null);
        if(begin != null) {
            initCalendar();
        }
    }

    /**
     * Returns a new calendar set to the given date, or to now when date is null, in GMT with the
     * time of day zeroed.
     */
    public static Calendar getDefaultCalendar(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        if (date != null)
            calendar.setTime(date);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    private void initCalendar() {
        // The zone is set before setTime, so hour fields are read in GMT; e.g. a begin of 09:30
        // GMT gives getHour 9 and a getBeginDate of that day at 00:00 GMT.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.setTime(begin);

        dateCalendar = (Calendar) calendar.clone();
        dateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dateCalendar.set(Calendar.MINUTE, 0);
        dateCalendar.set(Calendar.MILLISECOND, 0);
        dateCalendar.set(Calendar.SECOND, 0);

    }

    public Date getBegin() {
        return begin;
    }

    public int getHour() {
        return begin != null ? calendar.get(Calendar.HOUR_OF_DAY) : 0;
    }

    public Date getBeginDate() {
        return dateCalendar.getTime();
    }

    public Date getEnd() {
        return end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 marks a missing date, as expected by the parcel constructor
        dest.writeLong(begin != null ? begin.getTime() : -1L);
        dest.writeLong(end != null ? end.getTime() : -1L);
    }

    public static final Creator<Intervals> CREATOR = new Creator<Intervals>() {
        @Override
        public Intervals createFromParcel(Parcel in) {
            return new Intervals(in);
        }
        @Override
        public Intervals[] newArray(int size) {
            return new Intervals[size];
        }
    };
}
