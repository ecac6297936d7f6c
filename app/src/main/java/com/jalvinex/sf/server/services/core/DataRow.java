package com.jalvinex.sf.server.services.core;

import com.galroto.ctf.base.SfSystemException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One row of a {@link DataList}. A typed row is a bean whose properties are the columns of its
 * list: the column "title" is read with getTitle() (or isTitle() for a flag) and filled with
 * setTitle(). A {@link GenericDataRow} holds its values in the order of the list's columns
 * instead.
 */
public abstract class DataRow implements Serializable {

    private static final long serialVersionUID = 4471237218580546282L;

    /**
     * The value of a column of this row.
     *
     * @param columnName the column
     * @param columnNames the columns of the list the row is in, in order
     * @return the value
     * @throws InvalidColumnNameException if the row has no such column
     */
    Object getColumnData(String columnName, String[] columnNames) {
        Method getter = findGetter(getClass(), columnName);
        if (getter == null) {
            throw new InvalidColumnNameException(columnName);
        }
        try {
            return getter.invoke(this);
        } catch (IllegalAccessException e) {
            throw new SfSystemException("Unable to read column " + columnName, e);
        } catch (InvocationTargetException e) {
            throw new SfSystemException("Unable to read column " + columnName, e.getCause());
        }
    }

    /**
     * The value of the column at a position of the list's columns.
     *
     * @param columnIndex the position of the column, from 0
     * @param columnNames the columns of the list the row is in, in order
     * @return the value
     * @throws InvalidColumnNameException if the list has no column at that position
     */
    Object getColumnData(int columnIndex, String[] columnNames) {
        if (columnNames == null || columnIndex < 0 || columnIndex >= columnNames.length) {
            throw new InvalidColumnNameException(String.valueOf(columnIndex));
        }
        return getColumnData(columnNames[columnIndex], columnNames);
    }

    /**
     * @return true if this row has the column
     */
    boolean hasColumn(String columnName, String[] columnNames) {
        return findGetter(getClass(), columnName) != null;
    }

    /**
     * The public getter of a bean property: get&lt;Name&gt;() or is&lt;Name&gt;().
     */
    static Method findGetter(Class<?> rowClass, String propertyName) {
        if (propertyName == null || propertyName.length() == 0) {
            return null;
        }
        String suffix = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                return rowClass.getMethod(prefix + suffix);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            }
        }
        return null;
    }
}
