package com.galroto.ctf.common.pagination;

import com.galroto.ctf.common.field.Field;

/**
 * Loads domain objects page by page for a {@link SortAndFilter}, usually by asking a service.
 *
 * @param <F> the fields the objects can be filtered and sorted by
 * @param <T> the type of the objects
 */
public interface PaginatedDomainDataLoader<F extends Field, T> {

    /**
     * @param paginationDetail the filters, sort order and page to load
     * @return the objects of the page
     */
    Iterable<T> loadNextBatch(PaginationDetail<F, T> paginationDetail);

    /**
     * @param paginationDetail the filters; the page is not considered
     * @return the number of objects the filters select
     */
    int count(PaginationDetail<F, T> paginationDetail);
}
