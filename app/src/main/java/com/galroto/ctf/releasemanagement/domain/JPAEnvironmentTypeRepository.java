/*
 * Stores and looks up per-project environment types through JPA, using the entity manager
 * inherited from the base repository. Creation fills audit fields and hands the new entity to the
 * base class. Deletion and editing only change fields on the object passed in and never call the
 * entity manager themselves. Lookups run named queries. A NoResultException from a query becomes
 * false or null, so callers get no exception when nothing matches.
 */
package com.galroto.ctf.releasemanagement.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.application.domain.EnvironmentType;
import com.galroto.ctf.server.application.jpa.JPAEnvironmentType;

import java.util.Date;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * default JPA implementation of EnvironmentTypeRepository.
 * 
 */
public class JPAEnvironmentTypeRepository extends
        BaseRepositoryImpl<EnvironmentType> implements EnvironmentTypeRepository {

    /**
     * Hands EnvironmentType.class to the base repository so that its generic operations work on
     * this type.
     */
    public JPAEnvironmentTypeRepository() {
        super(EnvironmentType.class);
    }

    /**
     * Only findEnvironmentTypeById uses this logger, to warn when an id has no match.
     */
    private static final Logger mLogger = Logger
            .getLogger(JPAEnvironmentTypeRepository.class);

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public EnvironmentType create(String projectId, String envTypeName,
            String environmentTypeClass, int displayOrder,
            String iconFileId, String currentUserId) {

        JPAEnvironmentType envType = new JPAEnvironmentType();
        // A single Date instance is shared by created and last-modified, so the two values are
        // equal on a new record.
        Date date = new Date();
        envType.setProjectId(projectId);
        envType.setEnvrTypeName(envTypeName);
        envType.setEnvrTypeClass(environmentTypeClass);
        envType.setDisplayOrder(displayOrder);
        envType.setIconFileId(iconFileId);
        envType.setDateCreated(date);
        envType.setDateLastModified(date);
        // New records start as not deleted. deleteEnvironmentType later sets this flag instead of
        // removing the row.
        envType.setIsDeleted(false);
        envType.setCreatedById(currentUserId);
        envType.setLastModifiedById(currentUserId);
        envType.setVersion(99);
        // The same instance given to the base create is returned to the caller.
        super.create(envType);
        return envType;
    }

    /**
     * * {@inheritDoc}
     */
    @Override
    public boolean isEnvironmentTypeNameExits(String envrTypeName,
            String projectId) {

        TypedQuery<Number> query = getEntityManager().createNamedQuery(
                "isEnvironmentTypeNameExits", Number.class);
        query.setParameter("envrTypeName", envrTypeName);
        query.setParameter("projectId", projectId);
        try {
            // A count above zero means the name is already taken in the project, so a count of 2
            // gives true and 0 gives false. If the query returns no row at all, the catch below
            // treats that as no match.
            Number count = query.getSingleResult();
            return (count.intValue() > 0);
        } catch (NoResultException e) {
            return false;
        }

    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public JPAEnvironmentType findEnvironmentTypeById(String envrTypeId) {
        TypedQuery<JPAEnvironmentType> query = null;
        query = getEntityManager().createNamedQuery("findEnvironmentTypeById",
                JPAEnvironmentType.class);
        query.setParameter("envrTypeId", envrTypeId);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            // A missing id is logged and mapped to null rather than thrown.
            // findEnvironmentTypeByIdDetached depends on this null to skip detaching.
            mLogger.warn("No matching environmentType found for envrTypeId:"
                    + envrTypeId);
            return null;
        }
    }

    /**
     * * {@inheritDoc}
     */
    @Override
    public void deleteEnvironmentType(EnvironmentType envrType,
            String currentUserId) {
        // This is a soft delete that touches only the flag and the modification audit fields.
        // Nothing here removes the entity or flushes it.
        envrType.setIsDeleted(true);
        envrType.setLastModifiedById(currentUserId);
        envrType.setDateLastModified(new Date());
    }

    /**
     * Overwrites the editable fields and the modification audit. The project, the creation fields
     * and the deleted flag keep their values.
     */
    @Override
    public void setEnvironmentTypeData(EnvironmentType envrType,
            String envrTypeName, String envrTypeClass, int displayOrder,
            String iconFileId, String currentUserId) {
        envrType.setEnvrTypeName(envrTypeName);
        envrType.setEnvrTypeClass(envrTypeClass);
        envrType.setDisplayOrder(displayOrder);
        envrType.setIconFileId(iconFileId);
        envrType.setDateLastModified(new Date());
        envrType.setLastModifiedById(currentUserId);
    }

    /**
     * 
     * * {@inheritDoc}
     */
    @Override
    public String findEnvironmentTypeIdByName(String envrTypeName,
            String projectId) {
        TypedQuery<String> query = getEntityManager().createNamedQuery(
                "findEnvrTypeIdByName", String.class);
        query.setParameter("envrTypeName", envrTypeName);
        query.setParameter("projectId", projectId);

        try {
            // A name with no match in the project yields null.
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * 
     * * {@inheritDoc}
     */
    @Override
    public EnvironmentType findEnvironmentTypeByIdDetached(String envrTypeId) {
        EnvironmentType envrType = findEnvironmentTypeById(envrTypeId);
        if (envrType != null) {
            // The null check is needed because passing null to detach is rejected by JPA. Once
            // detached, later changes to the returned object are no longer tracked by the entity
            // manager.
            getEntityManager().detach(envrType);
        }
        return envrType;
    }

    /**
     * 
     * * {@inheritDoc}
     */
    @Override
    public boolean isEnvironmentTypeIdHasRelation(String envrTypeId) {
        TypedQuery<Number> query = getEntityManager().createNamedQuery(
                "isEnvironmentTypeHasRelation", Number.class);
        query.setParameter("envrTypeId", envrTypeId);
        try {
            Number count = query.getSingleResult();
            // Any count above zero means some record refers to this environment type.
            return (count.intValue() > 0);
        } catch (NoResultException e) {
            return false;
        }

    }

    /**
     * 
     * * {@inheritDoc}
     */
    @Override
    public Iterable<EnvironmentType> findEnvironmentTypesForProject(
            String projectId) {

        TypedQuery<JPAEnvironmentType> query = null;
        query = getEntityManager().createNamedQuery(
                "findAllEnvironmentTypesByProjectId", JPAEnvironmentType.class);
        query.setParameter("projectId", projectId);

        // The query returns JPAEnvironmentType rows, and this wrapper lets them be returned as
        // Iterable<EnvironmentType>.
        return new IterableAdapter(query.getResultList());
    }
}
