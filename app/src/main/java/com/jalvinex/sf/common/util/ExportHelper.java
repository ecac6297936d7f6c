package com.jalvinex.sf.common.util;

import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.SfKey;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Turns list values into the text of exported files (CSV, text, XML, spreadsheets).
 */
public class ExportHelper {

    /** Separator of the values of a multi-valued cell. */
    private static final String VALUE_SEPARATOR = ", ";

    /** Pattern used for dates when the export gives none. */
    private static final String DEFAULT_DATE_PATTERN = "MM/dd/yyyy HH:mm:ss";

    /** First characters that make a spreadsheet cell a formula. */
    private static final String FORMULA_STARTS = "=+-@";

    /** Line end of CSV files. */
    private static final String CSV_LINE_END = "\r\n";

    /** Line end of tab separated files. */
    private static final String TEXT_LINE_END = "\n";

    protected ExportHelper() {
    }

    /**
     * @param value the text of a cell
     * @return true if a spreadsheet would take the text for a formula (it starts with "=", "+",
     *         "-" or "@", after any leading white space)
     */
    public static boolean isCellValueHasFormula(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        return text.length() > 0 && FORMULA_STARTS.indexOf(text.charAt(0)) >= 0;
    }

    /**
     * Writes one value of a row as text.
     *
     * @param rawValue the value
     * @param disabledFieldMap container (folder) id to the set of fields disabled in it, may be
     *            null
     * @param containerId the container of the row, may be null
     * @param locale the locale of the export
     * @param applicationName the application of the list
     * @param column the column of the value
     * @param datePattern the pattern of dates
     * @param displayTimezone the time zone of dates
     * @return the text; "" for a missing value or a field disabled in the row's container
     */
    public static String getStringForData(Object rawValue, Map disabledFieldMap, String containerId, Locale locale,
            String applicationName, String column, String datePattern, TimeZone displayTimezone) {
        if (disabledFieldMap != null && containerId != null) {
            Object disabled = disabledFieldMap.get(containerId);
            if (disabled instanceof Set && ((Set) disabled).contains(column)) {
                return "";
            }
        }
        if (rawValue instanceof Number && "priority".equals(column)) {
            String priority = Localizer.getLocalizedApplicationString("artifact.priority.value." + rawValue,
                    "tracker", locale);
            if (priority != null) {
                return priority;
            }
        }
        return toText(rawValue, locale, datePattern, displayTimezone);
    }

    private static String toText(Object value, Locale locale, String datePattern, TimeZone timeZone) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat((datePattern == null) ? DEFAULT_DATE_PATTERN : datePattern,
                    (locale == null) ? Locale.getDefault() : locale);
            if (timeZone != null) {
                format.setTimeZone(timeZone);
            }
            return format.format((Date) value);
        } else if (value instanceof SfKey) {
            return ((SfKey) value).getGuid();
        } else if (value instanceof Collection) {
            StringBuilder text = new StringBuilder();
            for (Object element : (Collection) value) {
                if (text.length() > 0) {
                    text.append(VALUE_SEPARATOR);
                }
                text.append(toText(element, locale, datePattern, timeZone));
            }
            return text.toString();
        } else if (value.getClass().isArray()) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < Array.getLength(value); i++) {
                if (text.length() > 0) {
                    text.append(VALUE_SEPARATOR);
                }
                text.append(toText(Array.get(value, i), locale, datePattern, timeZone));
            }
            return text.toString();
        }
        return value.toString();
    }

    /**
     * @param text XML escaped text, may be null
     * @return the text with the XML entities (&amp;lt; &amp;amp; &amp;#38; ...) replaced by their characters
     */
    public static String unescapeStringFromXml(String text) {
        return (text == null) ? null : StringEscapeUtils.unescapeXml(text);
    }
    /**
     * Tells whether the current row of a list passes a filter. Equality is exact; "contains",
     * "starts with" and "ends with" ignore case, as in the list queries.
     *
     * @param filter the filter, null for none
     * @param iterator the list, positioned on the row
     * @return true if the row passes
     */
    public static boolean passesFilter(StringFilter filter, DataListIterator iterator) {
        if (filter == null) {
            return true;
        }
        String value = toText(iterator.getColumnData(filter.getTarget().getFieldName()), null, null, null);
        Object match = filter.getMatch();
        switch (filter.getOperation()) {
        case StringFilter.EQUALS:
            return value.equals(String.valueOf(match));
        case StringFilter.NOT_EQUALS:
            return !value.equals(String.valueOf(match));
        case StringFilter.IN:
            List<Object> matches = (match instanceof Object[]) ? Arrays.asList((Object[]) match)
                    : (match instanceof Collection) ? new ArrayList<Object>((Collection) match)
                            : Collections.singletonList(match);
            for (Object candidate : matches) {
                if (candidate != null && value.equals(candidate.toString().trim())) {
                    return true;
                }
            }
            return false;
        case StringFilter.CONTAINS:
            return value.toLowerCase().contains(String.valueOf(match).toLowerCase());
        case StringFilter.STARTS_WITH:
            return value.toLowerCase().startsWith(String.valueOf(match).toLowerCase());
        case StringFilter.ENDS_WITH:
            return value.toLowerCase().endsWith(String.valueOf(match).toLowerCase());
        default:
            return true;
        }
    }

    /**
     * Exports the rows of a list that pass a filter as comma separated values: a line of column
     * names, then one line per row.
     *
     * @return the CSV text
     */
    public static String getCsvFromDataList(StringFilter filter, DataList dataList, Map disabledFieldMap,
            String disabledFieldsKeyColumnName, List<String> columns, List<String> idColumns, List<String> columnNames,
            String urlContext, Locale locale, String applicationName, String datePattern, TimeZone displayTimezone) {
        StringBuilder csv = new StringBuilder();
        appendCsvLine(csv, columnNames);
        for (List<String> row : getRows(filter, dataList, disabledFieldMap, disabledFieldsKeyColumnName, columns,
                idColumns, columnNames, urlContext, locale, applicationName, datePattern, displayTimezone)) {
            appendCsvLine(csv, row);
        }
        return csv.toString();
    }

    /**
     * Exports the rows of a list that pass a filter as tab separated text: a line of column names,
     * then one line per row. Tabs and line breaks in values are replaced by spaces.
     *
     * @return the text
     */
    public static String getTabbedDataFromDataList(StringFilter filter, DataList dataList, Map disabledFieldMap,
            String disabledFieldsKeyColumnName, List<String> columns, List<String> idColumns, List<String> columnNames,
            String urlContext, Locale locale, String applicationName, String datePattern, TimeZone displayTimezone) {
        StringBuilder text = new StringBuilder();
        appendTabbedLine(text, columnNames);
        for (List<String> row : getRows(filter, dataList, disabledFieldMap, disabledFieldsKeyColumnName, columns,
                idColumns, columnNames, urlContext, locale, applicationName, datePattern, displayTimezone)) {
            appendTabbedLine(text, row);
        }
        return text.toString();
    }

    /**
     * Exports the rows of a list that pass a filter as XML: an "export" element (with the
     * application as attribute) holding one "item" element per row, which holds one "field"
     * element per value, named by the column name.
     *
     * @return the XML text
     */
    public static String getXmlFromDataList(StringFilter filter, DataList dataList, Map disabledFieldMap,
            String disabledFieldsKeyColumnName, List<String> columns, List<String> idColumns, List<String> columnNames,
            String urlContext, Locale locale, String applicationName, String datePattern, TimeZone displayTimezone) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<export application=\"").append(escapeXml(applicationName)).append("\">\n");
        for (List<String> row : getRows(filter, dataList, disabledFieldMap, disabledFieldsKeyColumnName, columns,
                idColumns, columnNames, urlContext, locale, applicationName, datePattern, displayTimezone)) {
            xml.append("  <item>\n");
            for (int i = 0; i < row.size(); i++) {
                String name = (columnNames != null && i < columnNames.size()) ? columnNames.get(i) : String.valueOf(i);
                xml.append("    <field name=\"").append(escapeXml(name)).append("\">").append(escapeXml(row.get(i)))
                        .append("</field>\n");
            }
            xml.append("  </item>\n");
        }
        xml.append("</export>\n");
        return xml.toString();
    }

    /**
     * The values of the rows that pass the filter, in the order of the export's column names: in
     * planning exports whose column names hold "Rank" the rank comes first, then the columns, then
     * the id columns as go links. Columns starting with "multiselect" or "user" read the list's
     * "multiselect" or "user" column. Fields disabled in a row's container (found through the key
     * column) are empty.
     */
    private static List<List<String>> getRows(StringFilter filter, DataList dataList, Map disabledFieldMap,
            String disabledFieldsKeyColumnName, List<String> columns, List<String> idColumns, List<String> columnNames,
            String urlContext, Locale locale, String applicationName, String datePattern, TimeZone displayTimezone) {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> valueColumns = (columns == null) ? Collections.<String>emptyList() : columns;
        List<String> linkColumns = (idColumns == null) ? Collections.<String>emptyList() : idColumns;
        boolean rankMode = "planning".equals(applicationName) && columnNames != null && columnNames.contains("Rank");
        DataListIterator iterator = dataList.getListIterator();
        while (iterator.next()) {
            if (!passesFilter(filter, iterator)) {
                continue;
            }
            String containerId = null;
            if (disabledFieldsKeyColumnName != null) {
                ObjectKey containerKey = (ObjectKey) iterator.getColumnData(disabledFieldsKeyColumnName);
                if (containerKey != null) {
                    containerId = containerKey.getGuid();
                }
            }
            List<String> row = new ArrayList<String>();
            if (rankMode) {
                row.add(String.valueOf(iterator.getColumnData("rank")));
            }
            for (String column : valueColumns) {
                Object rawValue;
                if (column.startsWith("multiselect")) {
                    rawValue = iterator.getColumnData("multiselect");
                } else if (column.startsWith("user")) {
                    rawValue = iterator.getColumnData("user");
                } else {
                    rawValue = iterator.getColumnData(column);
                }
                row.add(getStringForData(rawValue, disabledFieldMap, containerId, locale, applicationName, column,
                        datePattern, displayTimezone));
            }
            for (String idColumn : linkColumns) {
                String value = getStringForData(iterator.getColumnData(idColumn), disabledFieldMap, containerId, locale,
                        applicationName, idColumn, datePattern, displayTimezone);
                row.add(LinkUtil.getGoLink(urlContext, value));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Appends values as one CSV line; a value holding a comma, a quote or a line break is quoted,
     * with its quotes doubled.
     */
    private static void appendCsvLine(StringBuilder csv, List<String> values) {
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    csv.append(',');
                }
                String value = (values.get(i) == null) ? "" : values.get(i);
                if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                        || value.indexOf('\r') >= 0) {
                    csv.append('"').append(value.replace("\"", "\"\"")).append('"');
                } else {
                    csv.append(value);
                }
            }
        }
        csv.append(CSV_LINE_END);
    }

    private static void appendTabbedLine(StringBuilder text, List<String> values) {
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    text.append('\t');
                }
                String value = (values.get(i) == null) ? "" : values.get(i);
                text.append(value.replaceAll("[\t\r\n]", " "));
            }
        }
        text.append(TEXT_LINE_END);
    }

    private static String escapeXml(String text) {
        return (text == null) ? "" : StringEscapeUtils.escapeXml(text);
    }
}
