/*
 * Keeps per-project activity records (an activity count and a last-modified date) and lists
 * projects ranked by that count. The bean is a container-managed singleton whose methods take a
 * shared read lock by default. The two count-changing methods take the write lock with a
 * 300-second timeout, so they run one at a time and exclude all other calls.
 * `createProjectActivityEntry` creates a record with count zero or hands off to
 * `incrementProjectActivityCount`, which holds increments in an in-memory map while no record is
 * found. `makeProjectMostActive` reads the top entry through `listMostActiveProjects` and raises
 * the target project's count above it.
 */
package com.galroto.ctf.core.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.helper.AbstractHelperBean;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.ejb.ProjectActivityHelper;
import com.galroto.ctf.core.ejb.ProjectHelper;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.model.ProjectActivity;
import com.galroto.ctf.core.repository.ProjectActivityRepository;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.fields.sfmain.ProjectActivityFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.MostActiveProjectList;
import com.jalvinex.sf.server.services.core.MostActiveProjectRow;
import com.jalvinex.sf.server.types.ProjectActivityKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.ejb.AccessTimeout;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * `Lock(READ)` at class level lets listing calls run concurrently. The method-level WRITE locks
 * below override it for the mutating calls.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@Lock(LockType.READ)
public class ProjectActivityHelperBean extends AbstractHelperBean implements ProjectActivityHelper {

    @Inject
    ProjectActivityRepository projectActivityRepository;

    @EJB
    ProjectHelper projectHelper;

    /*
    Update cache maps, some project might be updated but not in cached object
    and always be loaded from database first then invalidate cache
     */
    private static final Integer initialCount = 1;
    /**
     * `defaultCount` is the increment used when no pending count is buffered in the map for a
     * project.
     */
    private static final Integer defaultCount = 1;
    /**
     * Maps a project GUID to increments gathered while `findByProject` found no record. The map is
     * shared across calls and only changed under the write lock in
     * `incrementProjectActivityCount`.
     */
    private Map<String, Integer> activityCountMap = new ConcurrentHashMap<>();

    private static final Logger smLogger = Logger.getLogger(ProjectActivityHelperBean.class);

    /**
     * Builds the ranking query on the activity fields: deleted rows are excluded, results are
     * restricted to projects, and rows are ordered by `activityCount`. A permission check for the
     * current user's VIEW access is then added, so the list only contains projects that user may
     * see.
     */
    private static Query createProjectActivityQuery() throws RBACPermissionDeniedException {
        ProjectActivityFields projectActivityFields = new ProjectActivityFields();

        Query query = MostActiveProjectList.getBaseQuery(projectActivityFields);

        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addIsProjectCondition("projectPathString", true);

        query.addOrderByColumn(query.getFieldElement("activityCount"), 1);

        User userDO = ServiceUtil.getAuthenticationService().getCurrentUserPOJO();
        try {
            ServiceUtil.getAccessControlService().addPermissionCheckToQuery(query, projectActivityFields.project(),
                    query.getFieldElement("projectPathString"), userDO.getUsername(),
                    ProjectType.CATEGORY_VIEW.VIEW);
        } catch (InvalidUsernameException e) {
            // The username comes from the current authenticated user, so this failure is rethrown
            // unchecked as `SfSystemException`.
            throw new SfSystemException(e);
        }

        return query;
    }

    /**
     * If no record exists for the project, one is created with count zero and the current date;
     * otherwise the count is incremented. A missing project surfaces as `SfSystemException`.
     */
    @Override
    @Lock(LockType.WRITE)
    @AccessTimeout(unit = TimeUnit.SECONDS, value = 300)
    public void createProjectActivityEntry(ProjectPath projectPath) {
        ProjectKey projectId = projectHelper.getProjectKey(projectPath);
        try {
            // The returned record is not used; the call only decides, by throwing
            // `NoResultException` or not, whether to increment or to create.
            projectActivityRepository.findByProject(projectId.getGuid());

            incrementProjectActivityCount(projectId);
        } catch (NoResultException nre) {
            try {
                Project project = projectHelper.getProjectLocal(projectId);
                // Create
                ProjectActivity projectActivity = new ProjectActivity();
                // Get Project Activity ID
                ProjectActivityKey id =
                        TfKeyGenerator.generateOldWay(ProjectActivityKey.class);
                projectActivity.setId(id.getGuid());
                // New project activity - start count from zero
                projectActivity.setActivityCount(0l);
                projectActivity.setDateLastModified(getCurrentDate());
                projectActivity.setProject(project.getId());
                // Create entry
                projectActivityRepository.create(projectActivity);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * When a record exists, the repository adds the buffered count (or 1) and the buffer entry is
     * cleared. Otherwise the buffer grows. Example: one miss puts 1 and then adds 1, storing 2. A
     * later hit passes 2 to the repository and removes the entry.
     */
    @Override
    @Lock(LockType.WRITE)
    @AccessTimeout(unit = TimeUnit.SECONDS, value = 300)
    public void incrementProjectActivityCount(ProjectKey projectId) throws NoSuchObjectException {
        /*
            Update cache maps, some project might be updated but not in cached object
            and always be loaded from database first then invalidate cache
        */
        try {
            projectActivityRepository.findByProject(projectId.getGuid());

            projectActivityRepository.incrementProjectActivityCount(projectId.getGuid(), activityCountMap.getOrDefault(projectId.getGuid(), defaultCount));
            activityCountMap.remove(projectId.getGuid());

        } catch (NoResultException nre) {
            activityCountMap.putIfAbsent(projectId.getGuid(), initialCount);
            activityCountMap.computeIfPresent(projectId.getGuid(), (k, v) -> v.intValue() + 1);
        }
    }

    @Override
    public MostActiveProjectList listMostActiveProjects(int count) throws RBACPermissionDeniedException {
        Query query = createProjectActivityQuery();
        // The query is executed from offset 0 with `count - 1` as the second bound; the number of
        // rows returned depends on how `Query.execute` reads that bound.
        return (MostActiveProjectList) query.execute(new MostActiveProjectList(), 0, count - 1);
    }

    @Override
    public MostActiveProjectList listMostActiveProjects() throws RBACPermissionDeniedException {
        Query query = createProjectActivityQuery();
        return (MostActiveProjectList) query.execute(new MostActiveProjectList());
    }

    @Override
    public Map getProjectLastActivityMap() throws RBACPermissionDeniedException {
        Query query = new Query();
        ProjectFields projectFields = new ProjectFields();
        ProjectActivityFields projectActivityFields = new ProjectActivityFields();

        FieldElement pfId = query.addMember(projectFields.id(), "project_id");
        FieldElement pfDeleted = query.addMember(projectFields.deleted(), "project_deleted");
        FieldElement pafLastMod = query.addMember(projectActivityFields.dateLastModified(),
                "project_activity_last_mod");
        FieldElement pafProjectId = query.addMember(projectActivityFields.project().id(),
                "project_activity_proj_id");

        query.addWhere(new EqualityClause(pfDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(pfId, EqualityClause.EQUALS, pafProjectId));
        query.addSelect(pfId);
        query.addSelect(pafLastMod);

        // Maps each non-deleted project id to its activity record's last-modified date, joined by
        // the equality of the two id columns. If several rows share one project id, the last row
        // read wins.
        Map projectLastActivityMap = new HashMap();
        List results = query.selectMultiple(null);
        for (Object result : results) {
            Object[] data = (Object[]) result;
            projectLastActivityMap.put(data[0], data[1]);
        }

        return projectLastActivityMap;
    }

    @Override
    public void makeProjectMostActive(ProjectPath projectPath) throws RBACPermissionDeniedException {
        try {
            ProjectKey projectId = projectHelper.getProjectKey(projectPath);

            ProjectActivity projectActivityLocal = projectActivityRepository.findByProject(projectId.getGuid());
            // The first row of the ranked list supplies the current count to beat. When the list
            // is empty the base is 0, so the project gets 1000. Example: a top count of 250 sets
            // this project to 1250.
            MostActiveProjectList mostActiveProjects = listMostActiveProjects(1);
            Long count = mostActiveProjects.size() == 0 ? 0L
                    : mostActiveProjects.get(0).getActivityCount();
            projectActivityLocal.setActivityCount(count + 1000L);
            touch(projectActivityLocal);
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    @Override
    public void removeProjectActivity(String projectId) throws NoSuchObjectException {
        try {
            ProjectActivity projectActivity = projectActivityRepository.findByProject(projectId);
            projectActivityRepository.remove(projectActivity);
        } catch (NoResultException e) {
            // A missing record is reported as a checked `NoSuchObjectException` carrying the
            // project id, rather than the `SfSystemException` used elsewhere in this class.
            throw new NoSuchObjectException(projectId, e);
        }
    }

    /**
     * Only the in-memory record's date is set to the current date; no repository call is made
     * here.
     */
    private void touch(ProjectActivity projectActivity) {
        projectActivity.setDateLastModified(getCurrentDate());
    }
}
