package com.jalvinex.sf.server.types;

import com.jalvinex.sf.server.services.field.UserValueDO;

import java.util.Date;
import java.util.HashMap;

/**
 * The values of the flexible fields of an object by field name. Each field holds an array, whose
 * class tells the kind of its values: String[] for text and selections, Date[] for dates,
 * UserKey[] or UserValueDO[] for users, Boolean[] for flags.
 */
public class ValueMap extends HashMap {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_DELIMITER = ", ";

    private final String mDelimiter;

    public ValueMap() {
        this(DEFAULT_DELIMITER);
    }

    /**
     * @param delimiter the text getValueString puts between the values of a field
     */
    public ValueMap(String delimiter) {
        mDelimiter = delimiter;
    }

    /**
     * @param fieldName a field name
     * @return the values of the field, or null if the field has none
     */
    public Object[] get(Object fieldName) {
        return (Object[]) super.get(fieldName);
    }

    /**
     * @param fieldName a field name
     * @return the values of the field joined with the delimiter, or null if the field has none
     */
    public String getValueString(String fieldName) {
        Object[] values = get(fieldName);
        if (values == null) {
            return null;
        }
        StringBuilder valueString = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                valueString.append(mDelimiter);
            }
            valueString.append(values[i]);
        }
        return valueString.toString();
    }

    /**
     * Sets a field's values; a single text value is kept as its one-element String[].
     */
    @Override
    public Object put(Object fieldName, Object value) {
        return super.put(fieldName, value instanceof String ? new String[] {(String) value} : value);
    }

    /**
     * Sets a field to a single date, as putDate.
     */
    public void put(String fieldName, Date date) {
        putDate(fieldName, date);
    }

    /**
     * Sets a field to a single text value; null clears the field's values.
     */
    public void putValue(String fieldName, String value) {
        super.put(fieldName, value == null ? new String[0] : new String[] {value});
    }

    /**
     * Sets a field to text values; null clears the field's values.
     */
    public void putValues(String fieldName, String[] values) {
        super.put(fieldName, values == null ? new String[0] : values);
    }

    /**
     * Sets a field to a single date; null clears the field's values.
     */
    public void putDate(String fieldName, Date date) {
        super.put(fieldName, date == null ? new Date[0] : new Date[] {date});
    }

    /**
     * Sets a field to users given by key; null clears the field's values.
     */
    public void putUserKeys(String fieldName, UserKey[] userKeys) {
        super.put(fieldName, userKeys == null ? new UserKey[0] : userKeys);
    }

    /**
     * Sets a field to users given with their data; null clears the field's values.
     */
    public void putUserValueDOs(String fieldName, UserValueDO[] userValues) {
        super.put(fieldName, userValues == null ? new UserValueDO[0] : userValues);
    }
}
