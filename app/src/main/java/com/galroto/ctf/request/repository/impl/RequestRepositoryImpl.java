/*
 * Creates and looks up Request rows. create fills in the audit fields itself before the inherited
 * create persists the entity, and findByTypeAndStatus binds both values to a named query.
 */
package com.galroto.ctf.request.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.request.model.Request;
import com.galroto.ctf.request.repository.RequestRepository;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

/**
 * Implementation class for {@link RequestRepository}
 *
 */
@Dependent
public class RequestRepositoryImpl extends BaseRepositoryImpl<Request> implements RequestRepository {

    public RequestRepositoryImpl() {
        super(Request.class);
    }

    @Override
    public Request create(String requestType, String requestStatus, String userId) {
        Request request = new Request();
        request.setRequestType(requestType);
        request.setRequestStatus(requestStatus);
        // The creating user is also recorded as last modifier, so a new request shows one author
        // for both.
        request.setCreatedBy(userId);
        request.setLastModifiedBy(userId);
        // For example, 12345 ms divided by 1000 gives 12, and multiplying by 1000 gives 12000;
        // created and modified dates share this one value.
        Date dateNow = new Date(System.currentTimeMillis() / 1000L * 1000L); // truncated to whole seconds
        request.setDateCreated(dateNow);
        request.setDateLastModified(dateNow);
        // New requests start at version 100, not 0 or 1.
        request.setVersion(100);
        request.setDeleted(false);
        super.create(request);
        return request;
    }

    @Override
    public Collection<Request> findByTypeAndStatus(String requestType, String requestStatus) {
        TypedQuery<Request> query = getEntityManager().createNamedQuery("Request.findByTypeAndStatus", Request.class);
        query.setParameter("requestType", requestType);
        query.setParameter("requestStatus", requestStatus);
        return query.getResultList();
    }
}
