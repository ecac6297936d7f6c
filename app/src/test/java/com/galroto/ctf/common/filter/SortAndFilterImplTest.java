/*
 * Drives SortAndFilterImpl with a loader that serves the integers 0 to 249 and records every
 * PaginationDetail it receives, so tests check both the items iterated and the requests behind
 * them. Skip, limit, filter and sort each return a new query and leave the one they were called on
 * unchanged. Count receives the filters and sorting but no paging.
 */
package com.galroto.ctf.common.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.field.UserField;
import com.galroto.ctf.common.pagination.PaginatedDomainDataLoader;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.pagination.SortAndFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SortAndFilterImplTest {

    /** Serves the numbers 0 to 249 and records every request. */
    private static class Loader implements PaginatedDomainDataLoader<Field, Integer> {
        /**
         * Every batch and count request in arrival order; tests read entries by index and clear
         * the list between phases.
         */
        final List<PaginationDetail<Field, Integer>> requests = new ArrayList<>();

        @Override
        public Iterable<Integer> loadNextBatch(PaginationDetail<Field, Integer> detail) {
            requests.add(detail);
            List<Integer> batch = new ArrayList<>();
            // Stops at the end of the requested batch or at 250, whichever comes first, so a
            // request reaching past the end gets a short or empty batch.
            for (int i = detail.getOffset(); i < 250 && i < detail.getOffset() + detail.getBatchSize(); i++) {
                batch.add(i);
            }
            return batch;
        }

        @Override
        public int count(PaginationDetail<Field, Integer> detail) {
            requests.add(detail);
            return 250;
        }
    }

    private static int size(Iterable<Integer> numbers) {
        int size = 0;
        for (Integer number : numbers) {
            size++;
        }
        return size;
    }

    @Test
    public void iteratesInBatchesFromSkipToLimit() {
        Loader loader = new Loader();
        SortAndFilter<Field, Integer> all = new SortAndFilterImpl<Field, Integer>(loader);
        assertEquals(250, size(all));
        // All 250 items come from three loader calls, so iteration fetches in batches rather than
        // all at once.
        assertEquals(3, loader.requests.size());

        loader.requests.clear();
        assertEquals(120, size(all.skip(10).limit(120)));
        // The first request starts at the skip of 10, not at 0.
        assertEquals(10, loader.requests.get(0).getOffset());
        // The second request asks only for the 20 items left of the limit: 120 - 20 = 100 came in
        // the first batch.
        assertEquals(20, loader.requests.get(1).getBatchSize());
    }

    @Test
    public void isImmutableAndCountIgnoresPaging() {
        Loader loader = new Loader();
        SortAndFilter<Field, Integer> base = new SortAndFilterImpl<Field, Integer>(loader);
        SortAndFilter<Field, Integer> filtered = base.skip(5).limit(5)
                .filter(UserField.STATUS, StringFilterOperator.EQUALS, "Active")
                .sort(UserField.USERNAME, true);
        // The filter added to the derived query is not seen by base.
        assertTrue(base.getFilters().isEmpty());
        assertEquals(1, filtered.getFilters().size());

        filtered.count();
        PaginationDetail<Field, Integer> counted = loader.requests.get(0);
        // Count gets offset 0 and batch size 0 although the query skips 5 and limits 5.
        assertEquals(0, counted.getOffset());
        assertEquals(0, counted.getBatchSize());
        // A filter added without a combiner gets AND, and the sort field reaches count as well.
        assertEquals(FilterCombiner.AND, counted.getFilterDetails().get(0).getCombiner());
        assertEquals(UserField.USERNAME, counted.getSortDetails().get(0).getField());
    }

    @Test
    public void groupedFilterKeepsItsSubFilters() {
        SortAndFilter<Field, Integer> base = new SortAndFilterImpl<Field, Integer>(new Loader());
        SortAndFilter<Field, Integer> mine = base.filter(UserField.USERNAME, StringFilterOperator.EQUALS, "me",
                FilterCombiner.AND);
        // The filters of mine become the sub-filters of a new STATUS filter added to base, with OR
        // joining them inside the group.
        SortAndFilter<Field, Integer> grouped = base.filter(UserField.STATUS, StringFilterOperator.EQUALS,
                "Active", FilterCombiner.OR, mine.getFilters());
        PaginationDetail.FilterDetail<Field> filter = grouped.getFilters().get(0);
        // The grouped filter itself still joins the query with AND; OR applies only among its
        // sub-filters.
        assertEquals(FilterCombiner.AND, filter.getCombiner());
        assertEquals(FilterCombiner.OR, filter.getSubFilterCombiner());
        assertEquals(UserField.USERNAME, filter.getSubFilters().get(0).getField());
    }
}
