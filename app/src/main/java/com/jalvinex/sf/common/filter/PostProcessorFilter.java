package com.jalvinex.sf.common.filter;

/**
 * An AND combination of filters that is applied to the rows of a list after the query has run,
 * because the values it filters on are computed after the query (such as the project category
 * titles or activity figures).
 */
public class PostProcessorFilter extends FilterAndCombiner {

    private static final long serialVersionUID = 1L;

    public PostProcessorFilter() {
        super();
    }
}
