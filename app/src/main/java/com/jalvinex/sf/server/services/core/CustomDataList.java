package com.jalvinex.sf.server.services.core;

/**
 * A list of typed rows ({@link CustomDataRow}s and other bean rows), whose columns are properties
 * of its row class. The typed lists of the services (ProjectList, UserList, FolderList ...) are
 * custom data lists; their columns can be read even where no query named them.
 *
 * @param <T> the row class
 */
public abstract class CustomDataList<T> extends DataList<T> {

    private static final long serialVersionUID = -2100183733380592719L;

    /**
     * A column of the list's query, or a property of its rows.
     *
     * @param columnName the name of a column
     * @return true if the list has the column, or its first row has such a property
     */
    @Override
    public boolean isColumnAvailable(String columnName) {
        if (super.isColumnAvailable(columnName)) {
            return true;
        }
        return !isEmpty() && ((DataRow) get(0)).hasColumn(columnName, columnNames());
    }
}
