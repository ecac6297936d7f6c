/*
 * Implements parameter lookups through the two named queries on ExternalSystemParameter. create
 * reuses findByName as an existence check before persisting a new entity through the base class. A
 * lookup by name reports absence by throwing NoSuchObjectException, while a lookup by system
 * returns a possibly empty list.
 */
package com.galroto.ctf.integration.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.model.ExternalSystemParameter;
import com.galroto.ctf.integration.repository.ExternalSystemParameterRepository;

import java.util.Collection;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

public class ExternalSystemParameterRepositoryImpl extends BaseRepositoryImpl<ExternalSystemParameter>
        implements ExternalSystemParameterRepository {

    public ExternalSystemParameterRepositoryImpl() {
        super(ExternalSystemParameter.class);
    }

    @Override
    public ExternalSystemParameter create(ExternalSystem externalSystem, String name, String value) throws ObjectAlreadyExistsException {
        // findByName signals absence by throwing, so the catch below is the path for a new name.
        // Only a found row ends in ObjectAlreadyExistsException, with a message such as "abc:
        // host" for system id abc and name host.
        try {
            if (findByName(externalSystem, name) != null) {
                throw new ObjectAlreadyExistsException(externalSystem.getId() + ": " + name);
            }
        } catch (NoSuchObjectException e) {
            // ok
        }

        ExternalSystemParameter externalSystemParameter = new ExternalSystemParameter();
        externalSystemParameter.setName(name);
        externalSystemParameter.setValue(value);
        externalSystemParameter.setExternalSystem(externalSystem);
        // Persists through BaseRepositoryImpl. The same instance is returned to the caller.
        super.create(externalSystemParameter);
        return externalSystemParameter;
    }

    @Override
    public ExternalSystemParameter findByName(ExternalSystem externalSystem, String name) throws NoSuchObjectException {
        ExternalSystemParameter param = null;
        TypedQuery<ExternalSystemParameter> query = getEntityManager().createNamedQuery("ExternalSystemParameter.findByName",
                ExternalSystemParameter.class);
        query.setParameter("externalSystem", externalSystem);
        query.setParameter("name", name);

        try {
            // NoResultException becomes NoSuchObjectException. More than one match makes
            // getSingleResult throw NonUniqueResultException, which is not caught here.
            param = query.getSingleResult();
        } catch (NoResultException nre) {
            throw new NoSuchObjectException("ExternalSystemParameter not found for : " + externalSystem.getAdapterName()
                    + ", parameter name:" + name);
        }

        return param;
    }

    @Override
    public Collection findByExternalSystem(ExternalSystem externalSystem) {
        TypedQuery<ExternalSystemParameter> query = getEntityManager().createNamedQuery("ExternalSystemParameter.findByExternalSystem",
                ExternalSystemParameter.class);
        query.setParameter("externalSystem", externalSystem);
        // Returns an empty list when the system has no parameters.
        return query.getResultList();
    }
}
