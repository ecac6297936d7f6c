// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api.format;

import java.util.EnumMap;
import java.util.Map;

import nl.pvanassen.highchart.api.base.BaseObject;

/**
 * The date formats of a datetime axis' labels, per time unit; written as {"day": "%m/%d", ...}.
 */
public class DateTimeLabelFormats extends BaseObject {

    /**
     * The time units an axis label format can be given for.
     */
    public enum TimeUnit {
        DAY, WEEK, MONTH, YEAR
    }

    private final Map<TimeUnit, String> formats = new EnumMap<TimeUnit, String>(TimeUnit.class);

    /**
     * Sets the format of one unit, in Highcharts date format ("%b '%y").
     *
     * @return these formats
     */
    public DateTimeLabelFormats set(TimeUnit unit, String format) {
        formats.put(unit, format);
        return this;
    }

    @Override
    protected Object jsonValue() {
        return formats;
    }
}
