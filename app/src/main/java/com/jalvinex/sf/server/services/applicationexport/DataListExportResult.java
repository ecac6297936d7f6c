package com.jalvinex.sf.server.services.applicationexport;

import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.types.SfKey;

import java.util.Date;
import java.util.Map;

/**
 * Exported rows of a data list. The XML representation is
 *
 * <pre>
 * &lt;export&gt;
 *   &lt;row&gt;
 *     &lt;column name="SfMain_Project_title" type="text"&gt;My project&lt;/column&gt;
 *     ...
 *   &lt;/row&gt;
 * &lt;/export&gt;
 * </pre>
 *
 * with one column element per column that has a value: ids are exported as their guid, dates as
 * milliseconds, other values as text, and the columns with a handler as the handler makes them.
 */
public class DataListExportResult implements ExportResult {

    /** The representation this result translates to. */
    private static final String XML = "xml";

    private final DataList mDataList;

    private final DataListExportOptions mOptions;

    /**
     * @param dataList the exported rows
     * @param options the export options
     */
    public DataListExportResult(DataList dataList, DataListExportOptions options) {
        mDataList = dataList;
        mOptions = options == null ? new DataListExportOptions() : options;
    }

    public boolean isEmpty() {
        return mDataList == null || mDataList.isEmpty();
    }

    public ExportDO translate(String transformation, Map options) throws UnsupportedTransformationException {
        if (!XML.equals(transformation)) {
            throw new UnsupportedTransformationException(transformation);
        }
        StringBuilder xml = new StringBuilder("<export>");
        if (mDataList != null) {
            String[] columnNames = mDataList.getColumnNames();
            DataListIterator iterator = mDataList.getListIterator();
            while (iterator.next()) {
                xml.append("<row>");
                for (int i = 0; i < columnNames.length; i++) {
                    appendColumn(xml, columnNames[i], iterator.getColumnData(i));
                }
                xml.append("</row>");
            }
        }
        xml.append("</export>");
        return new ExportDO(XML, xml.toString());
    }

    private void appendColumn(StringBuilder xml, String columnName, Object value) {
        if (value == null) {
            return;
        }
        DataListExportOptions.ColumnHandler handler = mOptions.getColumnHandlerForColumn(columnName);
        String type = "text";
        String text;
        if (handler != null) {
            type = handler.getValueType();
            text = handler.getExportValue(value);
        } else if (value instanceof SfKey) {
            text = ((SfKey) value).getGuid();
        } else if (value instanceof Date) {
            text = String.valueOf(((Date) value).getTime());
        } else {
            text = value.toString();
        }
        if (text == null) {
            return;
        }
        xml.append("<column name=\"").append(escape(columnName)).append("\" type=\"").append(escape(type))
            .append("\">").append(escape(text)).append("</column>");
    }

    /**
     * Escapes the XML special characters, and drops the characters XML 1.0 cannot hold.
     */
    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        escaped.append(c);
                    }
            }
        }
        return escaped.toString();
    }
}
