/*
 * Persists and queries application attribute rows through JPA, using BaseRepositoryImpl for the
 * entity manager and the base create. Creation fills both the created and last-modified audit
 * fields from one timestamp. Updates and deletes only change fields on the given or fetched
 * entities and call no persist or merge, so their changes reach the database only for entities
 * managed by the persistence context when it flushes. Deletion is a soft delete that sets the
 * deleted flag. Lookups go through named queries keyed by application id, attribute id or project
 * id.
 */
package com.galroto.ctf.application.domain;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.application.domain.ApplicationAttribute;
import com.galroto.ctf.server.application.jpa.JPAApplicationAttribute;

import java.util.Date;
import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

public class JPAApplicationAttributeRepository extends
        BaseRepositoryImpl<ApplicationAttribute> implements ApplicationAttributeRepository {

    public JPAApplicationAttributeRepository() {
        // Registers ApplicationAttribute as the type handled by the base repository.
        super(ApplicationAttribute.class);
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.application.domain.ApplicationAttributeRepository
     * #create(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ApplicationAttribute create(String name, String value, String createdById,
                                       String applicationId) {
        final JPAApplicationAttribute applicationAttribute = new JPAApplicationAttribute();
        // One Date instance feeds both the creation and last-modified times, so a new row starts
        // with the two equal.
        final Date date = new Date();

        applicationAttribute.setName(name);
        applicationAttribute.setValue(value);
        applicationAttribute.setCreatedById(createdById);
        applicationAttribute.setLastModifiedById(createdById);
        applicationAttribute.setDateCreated(date);
        applicationAttribute.setDateLastModified(date);
        applicationAttribute.setIsDeleted(false);
        applicationAttribute.setApplicationId(applicationId);
        // Every new attribute gets the fixed version value 99 before it is handed to the base
        // create.
        applicationAttribute.setVersion(99);
        super.create(applicationAttribute);

        return applicationAttribute;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.application.domain.ApplicationAttributeRepository
     * #findAttributesByApplId(java.lang.String)
     */
    public List<JPAApplicationAttribute> findAttributesByApplId(String applicationId) {

        final TypedQuery<JPAApplicationAttribute> query =
                getEntityManager().createNamedQuery("findApplAttrByApplId",
                        JPAApplicationAttribute.class);
        query.setParameter("applId", applicationId);
        return query.getResultList();
    }

    public List<JPAApplicationAttribute> findAttributesByApplIdDetached(String applicationId) {
        // Runs the attached lookup first, then detaches each result in place. The same list is
        // returned, and the entity manager no longer tracks or flushes later edits to its
        // elements.
        List<JPAApplicationAttribute> applicationAttributes = findAttributesByApplId(applicationId);
        for(JPAApplicationAttribute applAttr : applicationAttributes) {
            getEntityManager().detach(applAttr);
        }
        return applicationAttributes;
    }

    @Override
    public void setApplicationAttributeData(ApplicationAttribute applicationAttribute,
                                            String name, String value, String currentUserId) {

        final Date date = new Date();

        // Only name, value and the last-modified audit fields change; the creator and creation
        // date stay as they were.
        applicationAttribute.setName(name);
        applicationAttribute.setValue(value);
        applicationAttribute.setDateLastModified(date);
        applicationAttribute.setLastModifiedById(currentUserId);

    }

    @Override
    public void deleteApplicationAttributes(String applicationId, String currentUserId) {

        final TypedQuery<JPAApplicationAttribute> query = getEntityManager()
                .createNamedQuery("findApplAttrByApplId", JPAApplicationAttribute.class);
        query.setParameter("applId", applicationId);

        // An empty result makes this method do nothing. All matched rows share one modification
        // timestamp.
        List<JPAApplicationAttribute> jpaApplAttributes = query.getResultList();
        final Date modifiedDate = new Date();

        for (JPAApplicationAttribute jpaApplAttr: jpaApplAttributes) {
            jpaApplAttr.setIsDeleted(true);
            jpaApplAttr.setDateLastModified(modifiedDate);
            jpaApplAttr.setLastModifiedById(currentUserId);
        }

    }

    @Override
    public ApplicationAttribute findApplAttributeById(String applAttrId) {

        final TypedQuery<JPAApplicationAttribute> query =
                getEntityManager().createNamedQuery("findApplAttrById", JPAApplicationAttribute.class);

        query.setParameter("applAttrId", applAttrId);

        try {
            // Returns null when no row matches. If more than one row matches, the
            // NonUniqueResultException is not caught here and reaches the caller.
            return query.getSingleResult();
        }
        catch( NoResultException e ) {
            return null;
        }
    }

    @Override
    public void deleteApplicationAttributeById(ApplicationAttribute applAttribute,
                                               String currentUserId) {
        // Soft delete: the row stays, and only the flag and audit fields on the passed entity
        // change.
        applAttribute.setIsDeleted(true);
        applAttribute.setLastModifiedById(currentUserId);
        applAttribute.setDateLastModified(new Date());
    }

    @Override
    public List<JPAApplicationAttribute> getApplicationAttributes(String projectId) {

        final TypedQuery<JPAApplicationAttribute> query =
                getEntityManager().createNamedQuery("getApplicationAttributesForProject",
                        JPAApplicationAttribute.class);

        // Filters by project, not by application; the named query defines how attributes link to a
        // project.
        query.setParameter("projectId", projectId);
        return query.getResultList();

    }

}
