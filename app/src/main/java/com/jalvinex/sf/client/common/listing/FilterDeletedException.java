/*
 * Wraps a cause as a filter exception whose parameter name is always the NO_FILTER constant.
 */
package com.jalvinex.sf.client.common.listing;

public class FilterDeletedException extends FilterException {
    private static final long serialVersionUID = -5062633551439628423L;
    public static final String NO_FILTER = "noFilter";

        public FilterDeletedException(Exception e) {
            super(NO_FILTER, e);
        }
}
