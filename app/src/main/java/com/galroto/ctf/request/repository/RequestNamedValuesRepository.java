package com.galroto.ctf.request.repository;

import com.galroto.ctf.request.model.RequestNamedValues;

import java.util.Collection;

/**
 * Public methods exposed for CRUD operations on a RequestNamedValues
 *
 */
public interface RequestNamedValuesRepository {

    /**
     * Create named value pair in the persistence store
     *
     * @param requestId request id - non null
     * @param name non null
     * @param value non null
     * @return {@link RequestNamedValues}
     */
    RequestNamedValues create(String requestId, String name, String value);

    /**
     * Get a collection of named values by request
     *
     * @param requestId request id - non null
     * @return non null
     */
    Collection<RequestNamedValues> findByRequest(String requestId);
}
