package com.galroto.ctf.request.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.request.model.Request;

import java.util.Collection;

/**
 * Public methods exposed for CRUD operations on a Request
 *
 */
public interface RequestRepository extends BaseRepository<Request> {

    /**
     * Create request in the persistence store
     *
     * @param requestType request type
     * @param requestStatus request status
     * @param userId user id
     * @return {@link Request}
     */
    Request create(String requestType, String requestStatus, String userId);

    /**
     * Get a collection of request objects by request type and status
     *
     * @param requestType request type - non null
     * @param requestStatus request status - non null
     * @return non null
     */
    Collection<Request> findByTypeAndStatus(String requestType, String requestStatus);

    /**
     * Delete request from the persistence store
     *
     * @param request {@link Request}
     */
    @Override
    void remove(Request request);
}
