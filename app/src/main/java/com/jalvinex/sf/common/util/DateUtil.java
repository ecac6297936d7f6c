package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Date helpers: formatting and parsing with the user's date and time patterns and time zone,
 * day boundaries, and the start and end of weeks, months, quarters and years.
 * <p>
 * The user's patterns are the user preferences "DatePattern" and "TimePattern"; without them the
 * localized common strings "date.datePattern" and "date.timePattern" of the user's locale are
 * used. The display time zone is the user's time zone, or the server's when there is no user.
 */
public final class DateUtil {

    private static final Logger smLogger = Logger.getLogger(DateUtil.class);

    /** Pattern of the dates exchanged between the server and its clients ("system" format). */
    private static final String SYSTEM_DATE_PATTERN = "MM/dd/yyyy";

    /** Pattern of the date and times exchanged between the server and its clients. */
    private static final String SYSTEM_DATE_TIME_PATTERN = "MM/dd/yyyy HH:mm:ss";

    /** Used when neither a preference nor a localized pattern is found. */
    private static final String DEFAULT_DATE_PATTERN = "MM/dd/yyyy";

    /** Used when neither a preference nor a localized pattern is found. */
    private static final String DEFAULT_TIME_PATTERN = "hh:mm a";

    private static final String DATE_PATTERN_PREFERENCE = "DatePattern";
    private static final String TIME_PATTERN_PREFERENCE = "TimePattern";
    private static final String DATE_PATTERN_KEY = "date.datePattern";
    private static final String TIME_PATTERN_KEY = "date.timePattern";

    private static final long MILLIS_PER_HOUR = 60L * 60L * 1000L;

    private DateUtil() {
    }

    /*
     * ************************ Patterns ************************
     */

    /**
     * @param request the current request
     * @param user the user whose pattern is wanted; null for the user of the request
     * @return the user's date pattern, such as "MM/dd/yyyy"
     */
    public static String getDatePattern(HttpServletRequest request, UserDO user) {
        return getPattern(request, user, DATE_PATTERN_PREFERENCE, DATE_PATTERN_KEY, DEFAULT_DATE_PATTERN);
    }

    /**
     * @param request the current request
     * @param user the user whose pattern is wanted; null for the user of the request
     * @return the user's time pattern, such as "hh:mm a"
     */
    public static String getTimePattern(HttpServletRequest request, UserDO user) {
        return getPattern(request, user, TIME_PATTERN_PREFERENCE, TIME_PATTERN_KEY, DEFAULT_TIME_PATTERN);
    }

    /**
     * @return the user's date pattern followed by a space and the time pattern
     */
    public static String getDateTimePattern(HttpServletRequest request, UserDO user) {
        return getDatePattern(request, user) + " " + getTimePattern(request, user);
    }

    /**
     * @return the user's date and time pattern followed by the time zone ("z")
     */
    public static String getDateTimeTZPattern(HttpServletRequest request, UserDO user) {
        return getDateTimePattern(request, user) + " z";
    }

    /**
     * @return the user's date pattern written for the browser date picker (for example
     *         "MM/dd/yyyy" gives "mm/dd/yy")
     */
    public static String getJsDatePattern(HttpServletRequest request) {
        String pattern = getDatePattern(request, null);
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int run = 1;
            while (i + run < pattern.length() && pattern.charAt(i + run) == c) {
                run++;
            }
            switch (c) {
            case 'y':
                result.append(run >= 4 ? "yy" : "y");
                break;
            case 'M':
                result.append(run >= 4 ? "MM" : (run == 3 ? "M" : (run == 2 ? "mm" : "m")));
                break;
            case 'd':
                result.append(run >= 2 ? "dd" : "d");
                break;
            case 'E':
                result.append(run >= 4 ? "DD" : "D");
                break;
            default:
                for (int j = 0; j < run; j++) {
                    result.append(c);
                }
            }
            i += run;
        }
        return result.toString();
    }

    private static String getPattern(HttpServletRequest request, UserDO user, String preferenceName,
            String localizedKey, String defaultPattern) {
        UserDO patternUser = user;
        if (patternUser == null && request != null) {
            patternUser = RequestUtil.getUserData(request);
        }
        Locale locale = null;
        if (patternUser != null) {
            String preference = getPatternPreference(request, patternUser, preferenceName);
            if (!StringUtil.isEmpty(preference)) {
                return preference;
            }
            locale = patternUser.getLocale();
        }
        if (locale == null) {
            locale = (request != null) ? RequestUtil.getUserLocale(request) : Locale.getDefault();
        }
        String localized = Localizer.hasLocalizedCommonString(localizedKey, locale)
                ? Localizer.getLocalizedCommonString(localizedKey, locale) : null;
        return StringUtil.isEmpty(localized) ? defaultPattern : localized;
    }

    private static String getPatternPreference(HttpServletRequest request, UserDO user, String preferenceName) {
        UserSessionKey sessionKey = (request != null) ? RequestUtil.getUserSessionKey(request) : null;
        try {
            return (String) ServiceUtil.getCoreService().getPreferenceValue(UserType.getType(), user.getUsername(),
                    null, preferenceName, new UserSessionKey[] { sessionKey });
        } catch (InvalidUsernameException e) {
            smLogger.debug("No " + preferenceName + " preference for unknown user " + user.getUsername());
            return null;
        }
    }

    /*
     * ************************ Time zones ************************
     */

    /**
     * @return the server's time zone, the display time zone when no user is known
     */
    public static TimeZone getDisplayTimezone() {
        return TimeZone.getDefault();
    }

    /**
     * @param request the current request, may be null
     * @return the time zone of the user of the request, or the server's
     */
    public static TimeZone getDisplayTimezone(HttpServletRequest request) {
        UserDO user = (request == null) ? null : RequestUtil.getUserData(request);
        if (user != null && user.getTimeZone() != null) {
            return user.getTimeZone();
        }
        return getDisplayTimezone();
    }

    /**
     * @return the id of the display time zone, such as "Europe/Paris"
     */
    public static String getPreferredTimeZoneId(HttpServletRequest request) {
        return getDisplayTimezone(request).getID();
    }

    /**
     * @return the short name of the display time zone at the current date, such as "CET"
     */
    public static String getDisplayTimezoneString(HttpServletRequest request) {
        TimeZone timeZone = getDisplayTimezone(request);
        boolean daylight = timeZone.inDaylightTime(new Date());
        return timeZone.getDisplayName(daylight, TimeZone.SHORT, RequestUtil.getUserLocale(request));
    }

    /*
     * ************************ Formatting and parsing ************************
     */

    /**
     * @return the date in the user's date pattern and time zone, or "" for null
     */
    public static String formatDisplayDate(Date date, HttpServletRequest request) {
        return format(date, getDatePattern(request, null), request);
    }

    /**
     * @return the date in the user's date and time pattern and time zone, or "" for null
     */
    public static String formatDisplayDateTime(Date date, HttpServletRequest request) {
        return format(date, getDateTimePattern(request, null), request);
    }

    /**
     * @return the date in the user's date and time pattern and time zone, followed by the time
     *         zone, or "" for null
     */
    public static String formatDisplayDateWithTZ(Date date, HttpServletRequest request) {
        return format(date, getDateTimeTZPattern(request, null), request);
    }

    private static String format(Date date, String pattern, HttpServletRequest request) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, RequestUtil.getUserLocale(request));
        format.setTimeZone(getDisplayTimezone(request));
        return format.format(date);
    }

    /**
     * @return the date in the system format "MM/dd/yyyy" (server time zone), or "" for null
     */
    public static String formatSystemDate(Date date) {
        return (date == null) ? "" : new SimpleDateFormat(SYSTEM_DATE_PATTERN).format(date);
    }

    /**
     * @return the date in the system format "MM/dd/yyyy HH:mm:ss" (server time zone), or "" for
     *         null
     */
    public static String formatSystemDateTime(Date date) {
        return (date == null) ? "" : new SimpleDateFormat(SYSTEM_DATE_TIME_PATTERN).format(date);
    }

    /**
     * @param date a date in the system format "MM/dd/yyyy"
     * @return the start of that day (server time zone) in milliseconds since the epoch
     * @throws IllegalArgumentException if the text is not such a date
     */
    public static long convertDateTime(String date) {
        SimpleDateFormat format = new SimpleDateFormat(SYSTEM_DATE_PATTERN);
        format.setLenient(false);
        try {
            return format.parse(date.trim()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in the format " + SYSTEM_DATE_PATTERN + ": " + date, e);
        }
    }

    /**
     * @param text a date in the user's date pattern
     * @return the start of that day in the user's time zone
     * @throws ParseException if the text is not such a date
     */
    public static Date parseDisplayDate(String text, HttpServletRequest request) throws ParseException {
        return parse(text, getDatePattern(request, null), RequestUtil.getUserLocale(request), getDisplayTimezone(request));
    }

    /**
     * Parses a date typed by the user and moves it to the first or last millisecond of its day.
     *
     * @param text a date in the user's date pattern
     * @param roundUp true for the end of the day (23:59:59.999), false for its start
     * @param request the current request; without it the server's pattern is used
     * @param useDisplayTimeZone true to take the day in the user's time zone, false in the
     *            server's
     * @return the rounded date
     * @throws ParseException if the text is not such a date
     */
    public static Date convertStringToRoundedDate(String text, boolean roundUp, HttpServletRequest request,
            boolean useDisplayTimeZone) throws ParseException {
        TimeZone timeZone = useDisplayTimeZone ? getDisplayTimezone(request) : getDisplayTimezone();
        Locale locale = (request != null) ? RequestUtil.getUserLocale(request) : Locale.getDefault();
        Date date = parse(text, getDatePattern(request, null), locale, timeZone);
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        setStartOfDay(calendar);
        if (roundUp) {
            calendar.add(Calendar.DATE, 1);
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return calendar.getTime();
    }

    private static Date parse(String text, String pattern, Locale locale, TimeZone timeZone) throws ParseException {
        if (text == null) {
            throw new ParseException("No date given", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setLenient(false);
        format.setTimeZone(timeZone);
        return format.parse(text.trim());
    }

    /*
     * ************************ Day arithmetic ************************
     */

    /**
     * @return the date moved by the number of days (negative moves back)
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * @return the same time of the day before
     */
    public static Date getPreviousDate(Date date) {
        return addDays(date, -1);
    }

    /**
     * @param calendarField a Calendar field such as Calendar.MONTH
     * @param amount how many of that field to go back
     * @return the current time moved back by the amount
     */
    public static Date getPreviousDate(int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(calendarField, -amount);
        return calendar.getTime();
    }

    /**
     * @return the first millisecond of the day of the date (server time zone)
     */
    public static Date getFloorOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setStartOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the last millisecond of the day of the date (server time zone)
     */
    public static Date getCeilOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setEndOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the first millisecond of today (server time zone)
     */
    public static Date getCurrentDateWithoutTimeStamp() {
        return getFloorOfDate(new Date());
    }

    /**
     * Counts the days from one date to another, by calendar day (the times of day are ignored).
     *
     * @param includeWeekends false to leave Saturdays and Sundays out of the count
     * @param startDate the first date
     * @param endDate the second date
     * @return the number of days from the first to the second date, negative if the second is
     *         earlier
     */
    public static int calcDifferenceInDays(boolean includeWeekends, Date startDate, Date endDate) {
        Calendar from = Calendar.getInstance();
        from.setTime(startDate);
        setStartOfDay(from);
        Calendar to = Calendar.getInstance();
        to.setTime(endDate);
        setStartOfDay(to);
        int sign = 1;
        if (to.before(from)) {
            Calendar swap = from;
            from = to;
            to = swap;
            sign = -1;
        }
        int days = 0;
        while (from.before(to)) {
            from.add(Calendar.DATE, 1);
            int dayOfWeek = from.get(Calendar.DAY_OF_WEEK);
            if (includeWeekends || (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY)) {
                days++;
            }
        }
        return sign * days;
    }

    /**
     * @return the number of whole hours from the first to the second date
     */
    public static int calcDifferenceInHours(Date startDate, Date endDate) {
        return (int) ((endDate.getTime() - startDate.getTime()) / MILLIS_PER_HOUR);
    }

    /**
     * @return the number of calendar months from the month of the first date to that of the
     *         second
     */
    public static int calcDifferenceInMonths(Date startDate, Date endDate) {
        Calendar from = Calendar.getInstance();
        from.setTime(startDate);
        Calendar to = Calendar.getInstance();
        to.setTime(endDate);
        return (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + (to.get(Calendar.MONTH) - from.get(Calendar.MONTH));
    }

    /*
     * ************************ Periods ************************
     * The int argument of the period methods counts periods from the current one: 0 is the
     * current week, month or year, -1 the previous one.
     */

    /**
     * @return the first millisecond of the week (first day of the week of the server locale)
     */
    public static Date getStartDateOfWeek(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR, offset);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        setStartOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the last millisecond of the week
     */
    public static Date getEndDateOfWeek(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartDateOfWeek(offset));
        calendar.add(Calendar.DATE, 6);
        setEndOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the first millisecond of the Monday of the week
     */
    public static Date getStartDateOfBusinessWeek(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR, offset);
        int back = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DATE, -back);
        setStartOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the last millisecond of the Friday of the week
     */
    public static Date getEndDateOfBusinessWeek(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartDateOfBusinessWeek(offset));
        calendar.add(Calendar.DATE, 4);
        setEndOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the first millisecond of the month
     */
    public static Date getStartDateOfMonth(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, offset);
        setStartOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the last millisecond of the month
     */
    public static Date getEndDateOfMonth(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartDateOfMonth(offset));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        setEndOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the first millisecond of the year
     */
    public static Date getStartDateOfYear(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.add(Calendar.YEAR, offset);
        setStartOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the last millisecond of the year
     */
    public static Date getEndDateOfYear(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartDateOfYear(offset));
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        setEndOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return the first millisecond of the current quarter
     */
    public static Date getStartDateOfQuarter() {
        return startOfQuarter(0).getTime();
    }

    /**
     * @return the first millisecond of the previous quarter
     */
    public static Date getStartDateOfPreviousQuarter() {
        return startOfQuarter(-1).getTime();
    }

    /**
     * @return the last millisecond of the previous quarter
     */
    public static Date getEndDateOfPreviousQuarter() {
        Calendar calendar = startOfQuarter(0);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    private static Calendar startOfQuarter(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) / 3) * 3);
        calendar.add(Calendar.MONTH, 3 * offset);
        setStartOfDay(calendar);
        return calendar;
    }

    private static void setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static void setEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }
}
