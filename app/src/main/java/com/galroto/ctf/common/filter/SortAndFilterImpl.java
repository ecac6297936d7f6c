package com.galroto.ctf.common.filter;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginatedDomainDataLoader;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.pagination.PaginationDetail.FilterDetail;
import com.galroto.ctf.common.pagination.PaginationDetail.SortDetail;
import com.galroto.ctf.common.pagination.SortAndFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A {@link SortAndFilter} whose objects come from a {@link PaginatedDomainDataLoader}. The filters
 * and sort keys are collected into a {@link PaginationDetail}; iterating loads the objects in
 * batches of at most {@link #BATCH_SIZE}, starting after the skipped ones and stopping at the
 * limit or when a batch comes back short.
 *
 * @param <F> the fields the list can be filtered and sorted by
 * @param <T> the type of the objects
 */
public class SortAndFilterImpl<F extends Field, T> implements SortAndFilter<F, T> {

    /** The most objects loaded at once. */
    public static final int BATCH_SIZE = 100;

    private final PaginatedDomainDataLoader<F, T> mLoader;
    private final int mSkip;
    private final int mLimit;
    private final List<FilterDetail<F>> mFilters;
    private final List<SortDetail<F>> mSorts;

    /**
     * The whole list of the loader: no filters, no sort order, nothing skipped and no limit.
     */
    public SortAndFilterImpl(PaginatedDomainDataLoader<F, T> loader) {
        this(loader, 0, 0, Collections.<FilterDetail<F>>emptyList(), Collections.<SortDetail<F>>emptyList());
    }

    private SortAndFilterImpl(PaginatedDomainDataLoader<F, T> loader, int skip, int limit,
            List<FilterDetail<F>> filters, List<SortDetail<F>> sorts) {
        mLoader = loader;
        mSkip = Math.max(skip, 0);
        mLimit = Math.max(limit, 0);
        mFilters = Collections.unmodifiableList(filters);
        mSorts = Collections.unmodifiableList(sorts);
    }

    @Override
    public SortAndFilter<F, T> skip(int count) {
        return new SortAndFilterImpl<F, T>(mLoader, count, mLimit, mFilters, mSorts);
    }

    @Override
    public SortAndFilter<F, T> limit(int count) {
        return new SortAndFilterImpl<F, T>(mLoader, mSkip, count, mFilters, mSorts);
    }

    @Override
    public SortAndFilter<F, T> filter(F field, FilterOperator operator, Object value) {
        return filter(field, operator, value, FilterCombiner.AND);
    }

    @Override
    public SortAndFilter<F, T> filter(F field, FilterOperator operator, Object value, FilterCombiner combiner) {
        return withFilter(new FilterDetail<F>(field, operator, value, combiner));
    }

    @Override
    public SortAndFilter<F, T> filter(F field, FilterOperator operator, Object value, FilterCombiner combiner,
            List<FilterDetail<F>> filters) {
        return withFilter(new FilterDetail<F>(field, operator, value, FilterCombiner.AND, filters, combiner));
    }

    @Override
    public List<FilterDetail<F>> getFilters() {
        return mFilters;
    }

    @Override
    public SortAndFilter<F, T> sort(F field, boolean ascending) {
        List<SortDetail<F>> sorts = new ArrayList<SortDetail<F>>(mSorts);
        sorts.add(new SortDetail<F>(field, ascending));
        return new SortAndFilterImpl<F, T>(mLoader, mSkip, mLimit, mFilters, sorts);
    }

    @Override
    public int count() {
        return mLoader.count(new PaginationDetail<F, T>(0, 0, mFilters, mSorts));
    }

    @Override
    public Iterator<T> iterator() {
        return new BatchIterator();
    }

    private SortAndFilter<F, T> withFilter(FilterDetail<F> filter) {
        List<FilterDetail<F>> filters = new ArrayList<FilterDetail<F>>(mFilters);
        filters.add(filter);
        return new SortAndFilterImpl<F, T>(mLoader, mSkip, mLimit, filters, mSorts);
    }

    /**
     * Loads the next batch when the current one is used up.
     */
    private class BatchIterator implements Iterator<T> {

        /** The offset of the next batch. */
        private int mNextOffset = mSkip;
        /** The objects still to load before the limit; unused without a limit. */
        private int mRemaining = mLimit;
        private Iterator<T> mBatch = Collections.<T>emptyList().iterator();
        private boolean mExhausted;

        @Override
        public boolean hasNext() {
            while (!mBatch.hasNext() && !mExhausted) {
                loadBatch();
            }
            return mBatch.hasNext();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return mBatch.next();
        }

        private void loadBatch() {
            int size = mLimit > 0 ? Math.min(BATCH_SIZE, mRemaining) : BATCH_SIZE;
            if (size <= 0) {
                mExhausted = true;
                return;
            }
            List<T> batch = new ArrayList<T>();
            Iterable<T> loaded = mLoader.loadNextBatch(new PaginationDetail<F, T>(mNextOffset, size, mFilters, mSorts));
            if (loaded != null) {
                for (T object : loaded) {
                    batch.add(object);
                }
            }
            mNextOffset += batch.size();
            mRemaining -= batch.size();
            if (batch.size() < size) {
                mExhausted = true;
            }
            mBatch = batch.iterator();
        }
    }
}
