package com.jalvinex.sf.server.services.applicationexport;

import java.util.HashMap;
import java.util.Map;

/**
 * Options of the export of a data list: the handlers that turn the values of some columns into
 * what is exported (e.g. a stored file id into the file). Columns are named as in the exported
 * list, i.e. the field path with "_" for "." (e.g. "SfMain_Project_status").
 */
public class DataListExportOptions {

    /**
     * Turns the values of a column into exported text.
     */
    public interface ColumnHandler {

        /**
         * @return the kind of the exported values: "text", or "file" for the path of a file whose
         *         content is to be read
         */
        String getValueType();

        /**
         * @param value a value of the column; not null
         * @return the exported text, or null to leave the value out
         */
        String getExportValue(Object value);
    }

    private final Map<String, ColumnHandler> mColumnHandlers = new HashMap<String, ColumnHandler>();

    /**
     * Sets the handler of a column; a handler set before for the column is replaced.
     *
     * @param columnName the name of the column
     * @param handler the handler
     */
    public void setColumnHandlerForColumn(String columnName, ColumnHandler handler) {
        mColumnHandlers.put(columnName, handler);
    }

    /**
     * @param columnName the name of a column
     * @return its handler, or null if its values are exported as they are
     */
    public ColumnHandler getColumnHandlerForColumn(String columnName) {
        return mColumnHandlers.get(columnName);
    }
}
