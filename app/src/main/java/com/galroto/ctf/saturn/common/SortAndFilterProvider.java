package com.galroto.ctf.saturn.common;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.SortAndFilter;

/**
 * Gives access to all objects of one kind as a {@link SortAndFilter}, which loads them page by
 * page once sorted and filtered. Implementations are CDI beans qualified with the
 * SortAndFilterType naming the kind (e.g. "ReportDetail").
 *
 * @param <F> the fields the objects can be sorted and filtered by
 * @param <T> the type of the objects
 */
public interface SortAndFilterProvider<F extends Field, T> {

    /**
     * @param sessionKey the session of the current user; the objects are those it may see
     * @return all objects of the kind, unsorted and unfiltered
     */
    SortAndFilter<F, T> findAll(String sessionKey);
}
