/*
 * Persists planning folder types through the base repository and finds a type by name with a named
 * JPA query.
 */
package com.galroto.ctf.planning.repository.impl;

import com.galroto.ctf.base.MethodNotImplementedException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.planning.model.PlanningFolderType;
import com.galroto.ctf.planning.repository.PlanningFolderTypeRepository;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class PlanningFolderTypeRepositoryImpl extends BaseRepositoryImpl<PlanningFolderType> implements
        PlanningFolderTypeRepository {
    public PlanningFolderTypeRepositoryImpl() {
        super(PlanningFolderType.class);
    }

    public void create(PlanningFolderType planningFolderType) {
        super.create(planningFolderType);
    }

    public void edit(PlanningFolderType folderType) {

        throw new MethodNotImplementedException();
    }

    public void remove(PlanningFolderType folderType) {
        throw new MethodNotImplementedException();
    }

    @Override
    public PlanningFolderType findPfTypeByName(String name) {
        TypedQuery<PlanningFolderType> query = null;
        // The named query must declare a parameter called name, matching the string set on the
        // next line, or setParameter fails with IllegalArgumentException.
        query = getEntityManager().createNamedQuery("findPfTypeByName", PlanningFolderType.class);
        query.setParameter("name", name);
        try {
            // An absent name yields null instead of an exception; more than one match still throws
            // NonUniqueResultException, which is not caught here.
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

}
