package com.galroto.ctf.common.field;

import com.galroto.ctf.common.filter.FilterType;

/**
 * A field of a domain object that lists of such objects can be filtered and sorted by. The field
 * name is the name of the attribute the repositories read it from.
 */
public interface Field {

    /**
     * @return the name of the field
     */
    String getFieldName();

    /**
     * @return the kind of values the field holds, which decides the filter operators that apply
     */
    FilterType getFilterType();
}
