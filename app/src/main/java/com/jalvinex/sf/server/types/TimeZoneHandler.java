package com.jalvinex.sf.server.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Type handler for time zones, written as their ids, e.g. "America/Los_Angeles".
 */
public class TimeZoneHandler implements TypeHandler {

    /**
     * @param timeZoneId a time zone id
     * @return the time zone; GMT for an unknown id
     */
    public static TimeZone getTimeZone(String timeZoneId) {
        return TimeZone.getTimeZone(timeZoneId);
    }

    /**
     * @return the time zones users can choose, as the NamedValue (shown name, id), ordered by
     *         offset from GMT and then by id
     */
    public static List<NamedValue> getAvailableTimeZones() {
        String[] ids = TimeZone.getAvailableIDs();
        TimeZone[] timeZones = new TimeZone[ids.length];
        for (int i = 0; i < ids.length; i++) {
            timeZones[i] = TimeZone.getTimeZone(ids[i]);
        }
        Arrays.sort(timeZones, (timeZone1, timeZone2) -> timeZone1.getRawOffset() != timeZone2.getRawOffset()
                ? Integer.compare(timeZone1.getRawOffset(), timeZone2.getRawOffset())
                : timeZone1.getID().compareTo(timeZone2.getID()));
        List<NamedValue> availableTimeZones = new ArrayList<NamedValue>(timeZones.length);
        for (int i = 0; i < timeZones.length; i++) {
            availableTimeZones.add(new NamedValue(formatTimeZone(timeZones[i]), timeZones[i].getID()));
        }
        return availableTimeZones;
    }

    /**
     * @param timeZone a time zone
     * @return the name shown for it: its offset from GMT and its id, e.g. "(GMT-08:00)
     *         America/Los_Angeles"
     */
    public static String formatTimeZone(TimeZone timeZone) {
        int offsetMinutes = timeZone.getRawOffset() / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format("(GMT%c%02d:%02d) %s", sign, offsetMinutes / 60, offsetMinutes % 60, timeZone.getID());
    }

    /**
     * @param string a time zone id
     * @return the TimeZone, or null for null
     */
    public Object convertFromString(String string) {
        if (string == null) {
            return null;
        }
        return getTimeZone(string);
    }

    /**
     * @param object a TimeZone
     * @return its id, or null for null
     */
    public String convertToString(Object object) {
        if (object == null) {
            return null;
        }
        try {
            return ((TimeZone) object).getID();
        }
        catch (Exception e) {
            throw new InvalidConversionException("Error converting from object to string: ", object, e);
        }
    }
}
