package com.jalvinex.sf.common.filter;

import java.io.Serializable;

/**
 * A condition on the rows of a list. A simple filter compares one filterable field with values;
 * a {@link FilterCombiner} joins other filters with AND or OR. Lists and queries read the
 * filters they are given to restrict their rows.
 */
public abstract class Filter implements Serializable {

    private static final long serialVersionUID = 1L;
}
