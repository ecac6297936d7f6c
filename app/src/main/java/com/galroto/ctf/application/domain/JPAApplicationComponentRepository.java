/*
 * Manages application component rows through JPA on top of BaseRepositoryImpl, with name, source
 * and description as content fields. New components get matching created and last-modified
 * timestamps and are saved through the base create. Updates and soft deletes only set fields on
 * entities, so they are written only if those entities are managed when the persistence context
 * flushes. Reads use named queries by application id, component id and project id. A separate
 * query checks whether any package still refers to a component.
 */
package com.galroto.ctf.application.domain;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.server.application.jpa.JPAApplPackageComponent;
import com.galroto.ctf.server.application.jpa.JPAApplicationComponent;

import java.util.Date;
import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

public class JPAApplicationComponentRepository extends
                BaseRepositoryImpl<ApplicationComponent> implements ApplicationComponentRepository {

    public JPAApplicationComponentRepository() {
        // Registers ApplicationComponent as the base repository's type.
        super(ApplicationComponent.class);
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.application.domain.ApplicationComponentRepository
     * #create(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ApplicationComponent create(String name, String source, String description,
                                       String createdById, String applicationId) {

        final JPAApplicationComponent applicationComponent = new JPAApplicationComponent();
        // A single timestamp feeds both audit dates, so a new component shows creation and last
        // modification as the same instant.
        final Date date = new Date();

        applicationComponent.setComponentName(name);
        applicationComponent.setComponentSource(source);
        applicationComponent.setDescription(description);
        applicationComponent.setCreatedById(createdById);
        applicationComponent.setLastModifiedById(createdById);
        applicationComponent.setDateCreated(date);
        applicationComponent.setDateLastModified(date);
        applicationComponent.setIsDeleted(false);
        applicationComponent.setApplicationId(applicationId);
        // Every new component gets the fixed version value 99.
        applicationComponent.setVersion(99);

        super.create(applicationComponent);

        return applicationComponent;
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.application.domain.ApplicationComponentRepository
     * #findComponentsByApplId(java.lang.String)
     */
    @Override
    public List<JPAApplicationComponent> findComponentsByApplId(String applicationId) {

        final TypedQuery<JPAApplicationComponent> query =
                getEntityManager().createNamedQuery("findApplComponentsByApplId",
                        JPAApplicationComponent.class);
        query.setParameter("applId", applicationId);
        return query.getResultList();
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.application.domain.ApplicationComponentRepository
     * #findComponentsByApplIdDetached(java.lang.String)
     */
    @Override
    public List<JPAApplicationComponent> findComponentsByApplIdDetached(String applicationId) {
        // Detaches each element of the list returned by the attached lookup, so the entity manager
        // does not write back edits to the returned components.
        List<JPAApplicationComponent> applComponents = findComponentsByApplId(applicationId);
        for(JPAApplicationComponent applComponent : applComponents) {
            getEntityManager().detach(applComponent);
        }
        return applComponents;
    }

    @Override
    public void setApplicationComponentData(ApplicationComponent applicationComponent,
                                            String name, String source, String description,
                                            String currentUserId) {

        final Date date = new Date();

        // The creator and creation date are not touched; only the three content fields and the
        // last-modified audit fields change.
        applicationComponent.setComponentName(name);
        applicationComponent.setComponentSource(source);
        applicationComponent.setDescription(description);
        applicationComponent.setLastModifiedById(currentUserId);
        applicationComponent.setDateLastModified(date);

    }

    @Override
    public void deleteComponentByApplId(String applId, String currentUserId) {

        final TypedQuery<JPAApplicationComponent> query = getEntityManager()
                .createNamedQuery("findApplComponentsByApplId", JPAApplicationComponent.class);
        query.setParameter("applId", applId);

        // Each matched component is soft-deleted with the same timestamp. With no matches, the
        // loop does nothing and no error is raised.
        List<JPAApplicationComponent> jpaApplComponents = query.getResultList();
        final Date modifiedDate = new Date();

        for (JPAApplicationComponent jpaApplComponent: jpaApplComponents) {
            jpaApplComponent.setIsDeleted(true);
            jpaApplComponent.setDateLastModified(modifiedDate);
            jpaApplComponent.setLastModifiedById(currentUserId);
        }

    }

    @Override
    public ApplicationComponent findApplComponentById(String applCompId) {

        final TypedQuery<JPAApplicationComponent> query =
                getEntityManager().createNamedQuery("findApplComponentById", JPAApplicationComponent.class);

        query.setParameter("applCompId", applCompId);

        try {
            // Null means no match. More than one match raises NonUniqueResultException, which is
            // not caught here.
            return query.getSingleResult();
        }
        catch( NoResultException e ) {
            return null;
        }

    }

    @Override
    public void deleteApplicationComponentById(ApplicationComponent applComp,
                                               String currentUserId) {

        // The row is kept; only the flag and the audit fields on the given entity change.
        applComp.setIsDeleted(true);
        applComp.setLastModifiedById(currentUserId);
        applComp.setDateLastModified(new Date());

    }

    @Override
    public List<JPAApplicationComponent> getApplicationComponents(String projectId) {

        final TypedQuery<JPAApplicationComponent> query =
                getEntityManager().createNamedQuery("getApplicationComponentsForProject",
                        JPAApplicationComponent.class);

        // Scoped by project id; the named query decides which components belong to a project.
        query.setParameter("projectId", projectId);
        return query.getResultList();

    }

    @Override
    public boolean isApplComponentUsedForPackage(String applCompId) {

        final TypedQuery<JPAApplPackageComponent> query =
                getEntityManager().createNamedQuery("isApplicationComponentUsedForPackage",
                        JPAApplPackageComponent.class);
        query.setParameter("applCompId", applCompId);

        // Loads every matching package-component row only to test for at least one. For example,
        // zero rows gives false and two rows gives true.
        if(query.getResultList().size()>0) {
            return true;
        }

        return false;
    }

}
