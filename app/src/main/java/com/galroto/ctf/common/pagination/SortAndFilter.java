package com.galroto.ctf.common.pagination;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.filter.FilterCombiner;
import com.galroto.ctf.common.filter.FilterOperator;

import java.util.List;

/**
 * A list of domain objects as it will be loaded: filtered, sorted and paged. It is immutable;
 * every method that narrows or orders the list returns a new one and leaves this one unchanged.
 * Iterating loads the objects.
 *
 * @param <F> the fields the list can be filtered and sorted by
 * @param <T> the type of the objects
 */
public interface SortAndFilter<F extends Field, T> extends Iterable<T> {

    /**
     * @param count the number of objects to leave out at the start; 0 or less for none
     * @return the list without its first objects
     */
    SortAndFilter<F, T> skip(int count);

    /**
     * @param count the most objects to load; 0 or less for no limit
     * @return the list cut after count objects
     */
    SortAndFilter<F, T> limit(int count);

    /**
     * Adds a filter that must hold as well as the filters before it.
     */
    SortAndFilter<F, T> filter(F field, FilterOperator operator, Object value);

    /**
     * Adds a filter joined with the filters before it by the combiner.
     */
    SortAndFilter<F, T> filter(F field, FilterOperator operator, Object value, FilterCombiner combiner);

    /**
     * Adds the condition "field operator value, joined by the combiner with the given filters as one
     * group", which must hold as well as the filters before it. For example, an access level of
     * "Public" OR the filters of another list.
     *
     * @param filters the filters to group with the condition, as returned by {@link #getFilters()}
     */
    SortAndFilter<F, T> filter(F field, FilterOperator operator, Object value, FilterCombiner combiner,
            List<PaginationDetail.FilterDetail<F>> filters);

    /**
     * @return the filters of this list, in order
     */
    List<PaginationDetail.FilterDetail<F>> getFilters();

    /**
     * Adds a sort key, less significant than the keys before it.
     */
    SortAndFilter<F, T> sort(F field, boolean ascending);

    /**
     * @return the number of objects the filters select, regardless of skip and limit
     */
    int count();
}
