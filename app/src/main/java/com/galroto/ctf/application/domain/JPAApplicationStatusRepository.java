/*
 * Creates, reads, edits and soft-deletes application statuses scoped to a project, through JPA on
 * BaseRepositoryImpl. Edits and deletes only change fields on the entity passed in, so the change
 * is flushed only if that entity is managed.
 */
package com.galroto.ctf.application.domain;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.application.domain.ApplicationStatus;
import com.galroto.ctf.common.server.application.domain.SimpleApplStatusDO;
import com.galroto.ctf.server.application.jpa.JPAApplicationStatus;

import java.util.Date;
import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class JPAApplicationStatusRepository extends
        BaseRepositoryImpl<ApplicationStatus> implements ApplicationStatusRepository {

    public JPAApplicationStatusRepository() {
        // Registers ApplicationStatus as the base repository's type.
        super(ApplicationStatus.class);
    }

    @Override
    public ApplicationStatus create(String title, String description, String createdById,
                                       String projectId) {
        final JPAApplicationStatus applicationStatus = new JPAApplicationStatus();
        // One Date serves both audit timestamps, and the version starts at the fixed value 99.
        final Date date = new Date();

        applicationStatus.setTitle(title);
        applicationStatus.setDescription(description);
        applicationStatus.setCreatedById(createdById);
        applicationStatus.setLastModifiedById(createdById);
        applicationStatus.setDateCreated(date);
        applicationStatus.setDateLastModified(date);
        applicationStatus.setIsDeleted(false);
        applicationStatus.setProjectId(projectId);
        applicationStatus.setVersion(99);

        super.create(applicationStatus);

        return applicationStatus;
    }

    @Override
    public List<SimpleApplStatusDO> findStatusesByProjectId(String projectId) {
        // Untyped query: its rows are returned as SimpleApplStatusDO without a runtime check, so
        // the element type depends on what the named query builds.
        final Query query = getEntityManager().createNamedQuery("findApplStatusesByProjectId");
        query.setParameter("projectId", projectId);
        return query.getResultList();
    }

    @Override
    public void setApplicationStatusData(ApplicationStatus applicationStatus, String title,
                                         String description, String currentUserId) {
        final Date date = new Date();

        // Only the title, description and last-modified audit fields change; the project and
        // creator stay fixed.
        applicationStatus.setTitle(title);
        applicationStatus.setDescription(description);
        applicationStatus.setLastModifiedById(currentUserId);
        applicationStatus.setDateLastModified(date);
    }

    @Override
    public ApplicationStatus findApplStatusById(String applStatId) {
        final TypedQuery<JPAApplicationStatus> query =
                getEntityManager().createNamedQuery("findApplStatusById", JPAApplicationStatus.class);

        // The argument is bound to the parameter named applStatusId. Null is returned when nothing
        // matches, and several matches raise NonUniqueResultException, which is not caught.
        query.setParameter("applStatusId", applStatId);
        try {
            return query.getSingleResult();
        }
        catch( NoResultException e ) {
            return null;
        }
    }

    @Override
    public void deleteApplicationStatusById(ApplicationStatus applStat, String currentUserId) {
        // Soft delete: the status row is flagged and stamped but not removed.
        applStat.setIsDeleted(true);
        applStat.setLastModifiedById(currentUserId);
        applStat.setDateLastModified(new Date());
    }

}
