// Stand-in of the host platform's date helper, written from this project's calls: day, week, month,
// season and year bounds on java.util.Date.
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Date truncateDate(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The start of the day when start is true, else its last millisecond. */
    public static Date getDataFormat(Date date, boolean start) {
        return start ? truncateDate(date) : new Date(getNextDay(truncateDate(date), 1).getTime() - 1);
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    public static int getDiffDays(Date start, Date end) {
        return (int) Math.round((truncateDate(end).getTime() - truncateDate(start).getTime()) / 86400000.0);
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar c = calendar(truncateDate(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getMinMonthDate(Date date) {
        return getFirstDayOfMonth(date);
    }

    public static Date getMaxMonthDate(Date date) {
        return getLastDay(add(getFirstDayOfMonth(date), Calendar.MONTH, 1), 1);
    }

    public static Date getFirstDateOfNextMonth(Date date) {
        return add(getFirstDayOfMonth(date), Calendar.MONTH, 1);
    }

    public static Date getLastDateOfNextMonth(Date date) {
        return getMaxMonthDate(getFirstDateOfNextMonth(date));
    }

    /** The Monday of the date's week. */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar c = calendar(truncateDate(date));
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return getLastDay(c.getTime(), back);
    }

    public static Date getNextWeekMonday(Date date) {
        return getNextDay(getFirstDayOfWeek(date), 7);
    }

    public static Date getFirstSeasonDate(Date date) {
        Calendar c = calendar(getFirstDayOfMonth(date));
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
        return c.getTime();
    }

    public static Date getLastSeasonDate(Date date) {
        return getMaxMonthDate(add(getFirstSeasonDate(date), Calendar.MONTH, 2));
    }

    public static Date getFirstDayOfCurYear() {
        Calendar c = calendar(getFirstDayOfMonth(new Date()));
        c.set(Calendar.MONTH, Calendar.JANUARY);
        return c.getTime();
    }

    public static Date getLastDayOfCurYear() {
        return getLastDay(add(getFirstDayOfCurYear(), Calendar.YEAR, 1), 1);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = calendar(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
