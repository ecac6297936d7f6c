/*
 * Reads and updates the per-project activity record. findByProject fetches the single
 * ProjectActivity row through the cached named-query helper. The increment method changes the
 * counter and timestamp in one database update, without loading the entity first.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.ProjectActivity;
import com.galroto.ctf.core.repository.ProjectActivityRepository;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Root;

@Dependent
public class ProjectActivityRepositoryImpl extends BaseRepositoryImpl<ProjectActivity> implements
        ProjectActivityRepository {

    public ProjectActivityRepositoryImpl() {
        super(ProjectActivity.class);
    }

    public ProjectActivity findByProject(String projectId) {
        TypedQuery<ProjectActivity> query = createNamedQueryWithCache("ProjectActivity.findByProject",
                ProjectActivity.class);
        query.setParameter("projectId", projectId);

        // Throws NoResultException when the project has no activity row.
        return query.getSingleResult();
    }

    public void incrementProjectActivityCount(String projectId, int increment) {
        //Retrieve the entity manager's criteria builder, create the CriteriaUpdate, and specify the desired ProjectActivity
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();

        CriteriaUpdate<ProjectActivity> update = cb.createCriteriaUpdate(ProjectActivity.class);

        Root<ProjectActivity> projectActivity = update.from(ProjectActivity.class);
        // The new value is computed by the database as the current count plus increment; for
        // example, 5 plus an increment of 3 stores 8, and a negative increment lowers the count.
        update.set(projectActivity.<Integer>get("activityCount"),
                cb.sum(projectActivity.<Integer>get("activityCount"), increment));
        // The update also records the time of change, using the base class's getCurrentDate.
        update.set(projectActivity.<Date>get("dateLastModified"), getCurrentDate());
        update.where(cb.equal(projectActivity.get("project"), projectId));
        Query query = getEntityManager().createQuery(update);
        // This is a bulk update, so it needs a transaction, and an already-loaded ProjectActivity
        // in this context keeps its old count. A projectId with no row updates nothing, and the
        // affected-row count is discarded.
        query.executeUpdate();
    }

}
