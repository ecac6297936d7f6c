package com.jalvinex.sf.common.filter;

/**
 * Joins filters with OR: a row is kept when it matches any of them. An empty combiner keeps
 * every row.
 */
public class FilterOrCombiner extends FilterCombiner {

    private static final long serialVersionUID = 1L;

    public FilterOrCombiner() {
        super();
    }

    /**
     * @param filters the filters to join
     */
    public FilterOrCombiner(Filter... filters) {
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
    public FilterOrCombiner(String queryString, boolean searchObject, boolean searchComments,
            boolean searchAttachments) {
        super(queryString, searchObject, searchComments, searchAttachments);
    }
}
