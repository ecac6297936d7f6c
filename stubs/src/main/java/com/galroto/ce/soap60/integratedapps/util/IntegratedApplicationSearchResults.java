// Small working replacement for the search result helper of the remote SOAP API (ce-soap60) integrated application kit, written from the project's callers.
package com.galroto.ce.soap60.integratedapps.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the search results of an integrated application and writes them as the XML the site
 * reads: a root element IntegratedApplication with the result count, a columnHeader naming the
 * columns, and a rowset of rows with one element per column. The columns ProjectName (a project
 * id) and IntegratedAppLink (an object id, or an absolute http(s) URL) are required by the site.
 */
public class IntegratedApplicationSearchResults {

    private String[] mColumns = new String[0];
    private List<String[]> mRows = new ArrayList<String[]>();
    private String mTitle = "";
    private String mUrl = "";

    /**
     * @param columns the column names, in the order of the cells of each row
     */
    public void setSearchResultColumns(String[] columns) {
        mColumns = columns;
    }

    /**
     * @param title the title of the result set, e.g. "Result(s)"
     * @param url the URL of the full result set in the application, or ""
     */
    public void setTitle(String title, String url) {
        mTitle = title;
        mUrl = url;
    }

    /**
     * @param rows the rows, each a String array with one cell per column
     */
    public void setSearchResultRows(List rows) {
        mRows = new ArrayList<String[]>(rows);
    }

    /**
     * @param encoding the encoding named in the XML declaration; null for UTF-8
     * @return the results as XML text
     */
    public String convertToXML(String encoding) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"").append(encoding == null ? "UTF-8" : encoding).append("\"?>");
        xml.append("<IntegratedApplication count=\"").append(mRows.size()).append("\">");
        xml.append("<columnHeader>");
        for (String column : mColumns) {
            xml.append("<columnName name=\"").append(escape(column)).append("\"></columnName>");
        }
        xml.append("</columnHeader>");
        xml.append("<rowset type=\"").append(escape(mTitle)).append("\" url=\"").append(escape(mUrl)).append("\">");
        int num = 1;
        for (String[] row : mRows) {
            xml.append("<row num=\"").append(num++).append("\">");
            for (int i = 0; i < mColumns.length; i++) {
                String value = row != null && i < row.length && row[i] != null ? row[i] : "";
                xml.append('<').append(mColumns[i]);
                if ("IntegratedAppLink".equals(mColumns[i])) {
                    boolean absolute = value.startsWith("http://") || value.startsWith("https://");
                    xml.append(" absoluteUrl=\"").append(absolute).append('"');
                }
                xml.append('>').append(escape(value)).append("</").append(mColumns[i]).append('>');
            }
            xml.append("</row>");
        }
        xml.append("</rowset></IntegratedApplication>");
        return xml.toString();
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<': escaped.append("&lt;"); break;
            case '>': escaped.append("&gt;"); break;
            case '&': escaped.append("&amp;"); break;
            case '"': escaped.append("&quot;"); break;
            default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
