/*
 * Persists name/value pairs attached to a request and reads them back. create builds the entity
 * with a generated key, links it to its request only by id string and hands it to the inherited
 * create; findByRequest runs a named query on that same request key.
 */
package com.galroto.ctf.request.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.request.model.RequestNamedValues;
import com.galroto.ctf.request.repository.RequestNamedValuesRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.RequestNamedValueKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

/**
 * Implementation class for {@link RequestNamedValuesRepository}
 *
 */
@Dependent
public class RequestNamedValuesRepositoryImpl extends BaseRepositoryImpl<RequestNamedValues> implements RequestNamedValuesRepository {

    public RequestNamedValuesRepositoryImpl() {
        super(RequestNamedValues.class);
    }

    @Override
    public RequestNamedValues create(String requestId, String name, String value) {
        RequestNamedValues requestNamedValues = new RequestNamedValues();
        // The id is the GUID of a freshly generated RequestNamedValueKey, so nothing here stops a
        // repeated name for the same request from adding another row.
        requestNamedValues.setId(TfKeyGenerator.generate(RequestNamedValueKey.class).getGuid());
        requestNamedValues.setName(name);
        requestNamedValues.setValue(value);
        requestNamedValues.setRequestKeyId(requestId);
        super.create(requestNamedValues);
        return requestNamedValues;
    }

    @Override
    public Collection<RequestNamedValues> findByRequest(String requestId) {
        TypedQuery<RequestNamedValues> query = getEntityManager().createNamedQuery("RequestNamedValues.findByRequest", RequestNamedValues.class);
        // The parameter name must match the one declared by the named query; the list is empty
        // when the request has no values.
        query.setParameter("requestKeyId", requestId);
        return query.getResultList();
    }
}
