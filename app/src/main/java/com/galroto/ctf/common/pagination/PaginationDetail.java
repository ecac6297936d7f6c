package com.galroto.ctf.common.pagination;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.filter.FilterCombiner;
import com.galroto.ctf.common.filter.FilterOperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a repository is asked to load: the filters, the sort order and the page (offset and batch
 * size) of a list.
 * <p>
 * The filters apply in their order: each is joined with the result of the filters before it by
 * its combiner. A filter with sub-filters stands for its own condition joined by its sub-filter
 * combiner with the sub-filters (evaluated the same way) as one group.
 *
 * @param <F> the fields the filters and sort order use
 * @param <T> the type of the loaded objects
 */
public class PaginationDetail<F extends Field, T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int mOffset;
    private final int mBatchSize;
    private final List<FilterDetail<F>> mFilterDetails;
    private final List<SortDetail<F>> mSortDetails;

    /**
     * @param offset the index of the first object to load, from 0
     * @param batchSize the most objects to load; 0 or less for all
     * @param filterDetails the filters, in order
     * @param sortDetails the sort order, most significant first
     */
    public PaginationDetail(int offset, int batchSize, List<FilterDetail<F>> filterDetails,
            List<SortDetail<F>> sortDetails) {
        mOffset = offset;
        mBatchSize = batchSize;
        mFilterDetails = Collections.unmodifiableList(new ArrayList<FilterDetail<F>>(filterDetails));
        mSortDetails = Collections.unmodifiableList(new ArrayList<SortDetail<F>>(sortDetails));
    }

    public int getOffset() {
        return mOffset;
    }

    public int getBatchSize() {
        return mBatchSize;
    }

    public List<FilterDetail<F>> getFilterDetails() {
        return mFilterDetails;
    }

    public List<SortDetail<F>> getSortDetails() {
        return mSortDetails;
    }

    /**
     * One filter: a field compared with a value, joined with the filters before it by a combiner.
     */
    public static class FilterDetail<F extends Field> implements Serializable {

        private static final long serialVersionUID = 1L;

        private final F mField;
        private final FilterOperator mOperator;
        private final Object mValue;
        private final FilterCombiner mCombiner;
        private final List<FilterDetail<F>> mSubFilters;
        private final FilterCombiner mSubFilterCombiner;

        /**
         * A filter without sub-filters.
         */
        public FilterDetail(F field, FilterOperator operator, Object value, FilterCombiner combiner) {
            this(field, operator, value, combiner, Collections.<FilterDetail<F>>emptyList(), FilterCombiner.AND);
        }

        /**
         * A filter whose condition is joined with a group of sub-filters.
         *
         * @param combiner joins this filter with the filters before it
         * @param subFilters the sub-filters
         * @param subFilterCombiner joins the condition of this filter with the sub-filters
         */
        public FilterDetail(F field, FilterOperator operator, Object value, FilterCombiner combiner,
                List<FilterDetail<F>> subFilters, FilterCombiner subFilterCombiner) {
            mField = field;
            mOperator = operator;
            mValue = value;
            mCombiner = combiner;
            mSubFilters = Collections.unmodifiableList(new ArrayList<FilterDetail<F>>(subFilters));
            mSubFilterCombiner = subFilterCombiner;
        }

        public F getField() {
            return mField;
        }

        public FilterOperator getOperator() {
            return mOperator;
        }

        public Object getValue() {
            return mValue;
        }

        public FilterCombiner getCombiner() {
            return mCombiner;
        }

        /**
         * @return the sub-filters; empty for a plain filter
         */
        public List<FilterDetail<F>> getSubFilters() {
            return mSubFilters;
        }

        public FilterCombiner getSubFilterCombiner() {
            return mSubFilterCombiner;
        }
    }

    /**
     * One sort key: a field in ascending or descending order.
     */
    public static class SortDetail<F extends Field> implements Serializable {

        private static final long serialVersionUID = 1L;

        private final F mField;
        private final boolean mAscending;

        public SortDetail(F field, boolean ascending) {
            mField = field;
            mAscending = ascending;
        }

        public F getField() {
            return mField;
        }

        public boolean isAscending() {
            return mAscending;
        }
    }
}
