package com.jalvinex.sf.common.filter;

import java.io.Serializable;

/**
 * A field of a list that filters can be set on. Lists describe their filterable fields with
 * implementations of the sub-interfaces of this one, which tell the kind of filter the field
 * takes.
 */
public interface Filterable extends Serializable {

    /**
     * @return the name of the field (the list column or query member the filter applies to)
     */
    String getFieldName();
}
