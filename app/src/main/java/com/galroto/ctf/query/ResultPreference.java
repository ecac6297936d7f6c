package com.galroto.ctf.query;

import java.io.Serializable;

/**
 * Preferences for query results (pagination and total count)
 */
public class ResultPreference implements Serializable {
    private static final long serialVersionUID = 414370286521440333L;
    private int pageNumber;
    private int pageSize;
    private boolean includeTotalCount;

    /**
     * Create default preference, i.e. page 1, pagesize = 15 and total count included
     *
     * @return returns default preference
     */
    public static ResultPreference getDefault() {
        return new ResultPreference(1, 15, true);
    }

    /**
     * Public constructor with initialization data.
     *
     * @param pageNumber number of the page, starting at 1
     * @param pageSize number of records per page
     * @param includeTotalCount whether to compute the total count
     */
    public ResultPreference(final int pageNumber, final int pageSize, final boolean includeTotalCount) {
        // Only the page number is checked. A zero or negative page size is accepted and means no
        // page limit.
        if (pageNumber <= 0) {
            throw new IllegalArgumentException("Invalid preferences specified for query results");
        }

        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.includeTotalCount = includeTotalCount;
    }

    public int getFirstResult() {
        // Example: page 3 with 15 per page starts at row 30. A negative product is clamped to 0.
        int firstResult = pageSize * (pageNumber - 1);
        return firstResult < 0 ? 0 : firstResult;
    }

    /**
     *  page size
     *
     * @return page size
     */
    public int getPageSize() {
        // -1 signals no limit; execute then skips setMaxResults and returns all matching rows.
        return pageSize <= 0 ? -1 : pageSize;
    }

    /**
     * is include total count is a boolean value.
     *
     * @return boolean
     */
    public boolean isIncludeTotalCount() {
        return includeTotalCount;
    }

    @Override
    public String toString() {
        return "ResultPreference{" +
                "pageNumber=" + pageNumber +
                ", pageSize=" + pageSize +
                ", includeTotalCount=" + includeTotalCount +
                '}';
    }
}
