package com.jalvinex.sf.server.types;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values by name, e.g. the parameters of an external system or the data of a request. The entries
 * keep the order in which they were put; names and values are Strings.
 */
public class NamedValues extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    public NamedValues() {
    }

    /**
     * @param namedValues the entries to start with, in order
     */
    public NamedValues(NamedValue[] namedValues) {
        for (int i = 0; i < namedValues.length; i++) {
            put(namedValues[i].getName(), namedValues[i].getValue());
        }
    }

    /**
     * @param name a name
     * @return the value of that name, or null if there is none
     */
    public String get(Object name) {
        return (String) super.get(name);
    }

    /**
     * @return the entries as NamedValue objects, ordered by name
     */
    public NamedValue[] toAlphabetizedArray() {
        NamedValue[] namedValues = new NamedValue[size()];
        int i = 0;
        for (Iterator iterator = entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            namedValues[i++] = new NamedValue((String) entry.getKey(), (String) entry.getValue());
        }
        Arrays.sort(namedValues, new Comparator<NamedValue>() {
            public int compare(NamedValue namedValue1, NamedValue namedValue2) {
                return namedValue1.getName().compareTo(namedValue2.getName());
            }
        });
        return namedValues;
    }
}
