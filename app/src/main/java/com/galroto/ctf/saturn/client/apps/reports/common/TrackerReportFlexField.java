/*
 * Reads one numbered custom field of an ArtifactReportRow as display text, with the kind of field
 * chosen by name. getInstance matches the kind name without regard to case and falls back to
 * EmptyString; the caller then passes the row, the field number and the column name to getValue.
 * The fv, text and date kinds build a getter name from a prefix and the number and invoke it by
 * reflection. The multi-select kind reads the row's multiselect map by column name instead. Field
 * values that are null become "".
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public enum TrackerReportFlexField {

    FV("fv") {
        public String getValue(ArtifactReportRow artifactRow,
                               int flexField,
                               String columnName) throws Exception {

            String value = "";

            Class artifactClass = ArtifactReportRow.class;
            // The getter name is the prefix plus the number, so flexField 3 gives getFv3. A number
            // with no matching public no-argument method makes getMethod throw
            // NoSuchMethodException, which the throws clause passes to the caller.
            Method method = artifactClass.getMethod(
                    "getFv" + flexField, (Class<?>[])null);

            // Passing a null argument array invokes the getter with no arguments. A null result is
            // rendered as "" and any other result through its toString.
            Object methodResult = method.invoke(artifactRow, (Object[])null);

            value = (methodResult != null ? methodResult.toString() : "");
            return value;

        }
    },

    TEXT("text") {
        public String getValue(ArtifactReportRow artifactRow,
                               int flexField,
                               String columnName) throws Exception {
            String value = "";

            Class artifactClass = ArtifactReportRow.class;
            Method method = artifactClass.getMethod(
                    "getText" + flexField, (Class<?>[])null);

            Object methodResult = method.invoke(artifactRow, (Object[])null);

            value = (methodResult != null ? methodResult.toString() : "");
            return value;
        }
    },

    date("date") {
        public String getValue(ArtifactReportRow artifactRow,
                               int flexField,
                               String columnName) throws Exception {

            Date closeDate = null;
            Class artifactClass = ArtifactReportRow.class;
            Method method = artifactClass.getMethod(
                    "getD" + flexField, (Class<?>[])null);

            Object methodResult = method.invoke(artifactRow, (Object[])null);
            // The result is cast to Date, so each getD getter must return a Date or the cast
            // throws ClassCastException. A present date is then formatted like the fixed date
            // columns.
            closeDate = (methodResult != null ? (Date)methodResult : null);

            String value = "";
            if (closeDate != null) {
                value = DateUtil.formatSystemDateTime(closeDate);
            }

            return value;
        }
    },

    MULTISELECT("multiSelect") {
        public String getValue(ArtifactReportRow artifactRow,
                               int flexField,
                               String columnName) {

            // The value comes from the multiselect map keyed by column name. flexField is ignored
            // here, and a column with no entry gives "".
            String[] values = (String[]) artifactRow.getMultiselect().get(columnName);
            String value = "";

            if (values != null) {

                // sort the values using case insensitive comparator
                Arrays.sort(values, new Comparator<String>() {
                    // The array is sorted in place, ignoring case. For example, {"beta", "Alpha",
                    // "gamma"} becomes "Alpha, beta, gamma".
                    public int compare(String s1, String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                });

                for (int i = 0; i < values.length; i++) {
                    value += values[i];
                    // A separator follows every value except the last, so the text never ends with
                    // a trailing comma.
                    if (i != (values.length - 1)) {
                        value += ", ";
                    }
                }
            }

            return value;

        }
    },

    EmptyString("") {
        public String getValue(ArtifactReportRow artifactRow, int flexField, String columnName) {
            return "";
        }
    };

    /**
     * This map uses the same case-insensitive lookup as the report field enum, so "multiselect"
     * and "MULTISELECT" both find MULTISELECT.
     */
    private final static Map<String, TrackerReportFlexField> trackerTypeMap;


    static {
        trackerTypeMap = new TreeMap<String, TrackerReportFlexField>(String.CASE_INSENSITIVE_ORDER);
        for (TrackerReportFlexField type : values()) {
            trackerTypeMap.put(type.getColumnName(), type);
        }
    }

    private final String mColumn;

    private TrackerReportFlexField(String column) {
        mColumn = column;
    }

    public String getColumnName() {
        return mColumn;
    }

    /**
     * A kind that matches no constant maps to EmptyString, whose getValue gives "" for any row
     * without using reflection.
     */
    public static TrackerReportFlexField getInstance(String value) {
        TrackerReportFlexField result = trackerTypeMap.get(value);

        if (result == null) {
            return EmptyString;
        }

        return result;
    }

    public String toString() {
        return getColumnName();
    }

    public abstract String getValue(ArtifactReportRow artifactRow,
                                    int flexField,
                                    String columnName) throws Exception;


}
