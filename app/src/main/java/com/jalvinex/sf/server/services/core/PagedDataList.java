/*
 * Adds paging figures to a data list: page count, current page number, items per page and total
 * item count. Callers set each one independently, and nothing checks them against each other.
 */
package com.jalvinex.sf.server.services.core;

public abstract class PagedDataList extends DataList {
    private static final long serialVersionUID = -3541127203447800683L;

    private int mPageCount;
    private int mPageNumber;
    private int mItemsPerPage;
    private int mTotalCount;

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
    }

    public void setPageNumber(int pageNumber) {
        mPageNumber = pageNumber;
    }

    public void setItemsPerPage(int itemsPerPage) {
        mItemsPerPage = itemsPerPage;
    }

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public int getItemsPerPage() {
        return mItemsPerPage;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * Page numbers start at 1.
     */
    public boolean isFirstPage() {
        return mPageNumber == 1;
    }

    /**
     * A list whose page number and page count are both left at zero reports itself as the last
     * page but not the first.
     */
    public boolean isLastPage() {
        return mPageNumber == mPageCount;
    }

}
