/*
 * Describes one column of entities of type T: its name, sort comparator, value reader, and the
 * field objects the helpers pass to filter and sort calls.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

import com.jalvinex.sf.common.filter.Filterable;

import java.util.Comparator;

public interface Field<T> {

    String getFieldName();

    Comparator<T> getComparator();

    Filterable getLegacyFilterField();

    Object get(T entity);

    com.galroto.ctf.common.field.Field getMercuryField();
}
