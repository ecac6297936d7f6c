package com.jalvinex.sf.common.filter;

/**
 * Joins filters with AND: a row is kept when it matches all of them. An empty combiner keeps
 * every row.
 */
public class FilterAndCombiner extends FilterCombiner {

    private static final long serialVersionUID = 1L;

    public FilterAndCombiner() {
        super();
    }

    /**
     * @param filters the filters to join
     */
    public FilterAndCombiner(Filter... filters) {
        super(filters);
    }

    /**
     * A combiner for a search.
     *
     * @param queryString the search string
     * @param searchObject whether the objects themselves are searched
     * @param searchComments whether the comments of the objects are searched
     * @param searchAttachments whether the attachments of the objects are searched
     */
    public FilterAndCombiner(String queryString, boolean searchObject, boolean searchComments,
            boolean searchAttachments) {
        super(queryString, searchObject, searchComments, searchAttachments);
    }
}
