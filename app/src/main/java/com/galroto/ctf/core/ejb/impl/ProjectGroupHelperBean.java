package com.galroto.ctf.core.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.helper.AbstractHelperBean;
import com.galroto.ctf.core.ejb.ProjectHelper;
import com.galroto.ctf.core.model.AncestorProject;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.repository.AncestorProjectRepository;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQuery;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQueryIF;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectListPostProcessor;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.services.access.rbac.CannotEditProjectAccessException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * An internal API for manipulating projects.
 */
@Dependent
public class ProjectGroupHelperBean extends AbstractHelperBean {

    @Inject
    Logger logger;
    
    // Repositories
    @Inject
    AncestorProjectRepository ancestorProjectRepository;
    
    @EJB
    ProjectHelper projectHelper;
    
    @EJB
    PluggableService pluggableService;

    @EJB
    CacheService cacheService;
    
    @EJB
    AccessControlService accessControlService;

    /**
     * Creates a project in the database.
     *
     * @param parentProject parent project of new project
     * @param title title of new project
     * @param description description of new project
     * @param founderUsername username of founding user
     *
     * @return the ProjectDO representing the new project
     *
     * @exception ObjectAlreadyExistsException there was a conflict with an
     * existing object
     * @exception BadParameterException the parent project was not a member 
     * of the project group branch
     * @exception InvalidNameException the title was an invalid name
     */
    public ProjectDO createProjectGroup(Project parentProject,
                                        String title,
                                        String description,
                                        String founderUsername) 
        throws ObjectAlreadyExistsException, BadParameterException,
               InvalidUsernameException, InvalidNameException {

        // make sure the parent is a member of the pgroups branch
        if (!ProjectPath.PROJECT_GROUPS_BRANCH.isSubProject(
                projectHelper.getProjectPath(parentProject)) && 
            !ProjectPath.PROJECT_GROUPS_BRANCH.equals(projectHelper.getProjectPath(parentProject))) {
            // The parent is accepted only if it is the /pgroups branch itself or a project below
            // it. Any other parent is rejected before the title check or any creation step runs.
            throw new BadParameterException("parentProject must be descendent of " +
                                            "/pgroups branch.");
        }
        // confirm uniqueness of title
        projectHelper.verifyUniqueTitle(ProjectPath.createProjectPathFromString(parentProject.getPath()), title);
        // set created by user id
        projectHelper.setCreatedByUser(founderUsername);
        // create project
        ProjectDO projectData = projectHelper.createBaseProject(parentProject, null, title, description);
        // make the project private
        try {
            // The project already exists at this point, so a missing object or a blocked access
            // change is treated as a system failure, not a caller error.
            accessControlService.makeProjectPrivate(projectData.key());
        }
        catch (NoSuchObjectException ex) {
            throw new SfSystemException(ex);
        }
        catch (CannotEditProjectAccessException ex) {
            throw new SfSystemException(ex);
        }
        // by default link all pluggable integrated applications to projectgroup
        try {
            // Every pluggable component is linked to the new group. A NoSuchObjectException ends
            // the whole loop, so components after the failing one stay unlinked, yet the group is
            // still returned.
            PluggableComponentList pluggableApps = pluggableService.listPluggableComponents();
            if (pluggableApps != null && pluggableApps.size() > 0) {
                // The project entity is fetched once, and only when there is at least one
                // component to link.
                Project projectLocal = projectHelper.getProjectLocal(projectData.key());
                Iterator plugAppsIterator = pluggableApps.iterator();
                while (plugAppsIterator.hasNext()) {
                    PluggableComponentRow plugCompRow = (PluggableComponentRow)plugAppsIterator.next();
                    pluggableService.enablePluggableComponentToProjectGroup(projectLocal, plugCompRow.getId(), plugCompRow.getPrefix());
                }
            }
        }
        catch (RBACPermissionDeniedException ex) {
            // this should not happen
            throw new SfSystemException(ex);
        }
        catch (NoSuchObjectException e) {
            // A linking failure is only logged and does not fail group creation.
            logger.warn("Error connecting to integrated application: " + e.getMessage(), e);        
        }

        return projectData;
    }

    /**
     * Get List of IDs of all member Projects for a given ProjectGroup
     * 
     * @param projectGroupKey ID of ProjectGroup
     * @throws RBACPermissionDeniedException 
     * 
     * @return List of Project Ids of member Projects
     */
    public List getMemberProjectIDs(ProjectKey projectGroupKey)
    throws RBACPermissionDeniedException {
        
        Collection<AncestorProject> ancestors = null;    
        List<String> projectIDs = new ArrayList();
        // An empty collection gives an empty list. Only a null result from the repository raises
        // RBACPermissionDeniedException.
        ancestors = ancestorProjectRepository.findAllProjectsByProjectGroup(projectGroupKey.getGuid());
        if (ancestors != null) {
            Iterator<AncestorProject> iter = ancestors.iterator();
            while (iter.hasNext()) {
                AncestorProject ap = iter.next();
                Project pl = ap.getProject();
                // Deleted projects and projects without general VIEW permission are left out. The
                // result, and every count or membership check built on it, therefore depends on
                // those permissions.
                if ((!pl.getDeleted()) && (accessControlService.hasGeneralPermission(projectHelper.getProjectPath(pl), ProjectType.CATEGORY_VIEW.VIEW))) {
                    projectIDs.add(pl.getId());
                }
            }
            return projectIDs;
        }
        else
            throw new RBACPermissionDeniedException();
    }
    
    /**
     * Get paginated, sorted, filtered list of Projects that are either eligible to be, 
     * or already are members of the specified ProjectGroup.
     *
     * @param projectGroupKey the project group key
     * @param filter filter
     *
     * @return a list of potential projects for the project group
     *
     * @exception SearchQuerySyntaxException filter is not valid a valid syntax
     * @exception RBACPermissionDeniedException
     */
    public ProjectList getPotentialProjectsForProjectGroup(ProjectKey projectGroupKey, Filter filter)
    throws SearchQuerySyntaxException, RBACPermissionDeniedException,
    InvalidProjectIdException {
        
        ProjectList projectList = ProjectListQuery.getPotentialProjectsByProjectGroup(projectGroupKey, filter);
        // This is the same column set that getMemberProjectsForProjectGroup uses.
        projectList.setColumnNames(new String[] {"id", "projectPathString", "title", "description",
                "primaryParentTitle", "dateCreated"});
        return projectList;
    }
    
    /**
     * Add specified Project to given ProjectGroup
     * 
     * @param projectIds IDs of Projects
     * @param projectGroupId ID of ProjectGroup
     * @throws InvalidProjectIdException 
     *
     */
    public void addProjectToProjectGroup(String[] projectIds, String projectGroupId)
    throws InvalidProjectIdException {
        // "pgroup" labels the direct link between a member project and the group.
        String pGroup = "pgroup";
        // "ancestor" labels the links created for the member's children, which join the group
        // through that member.
        String ancestor = "ancestor";
        try {
            Collection<AncestorProject> allMyChildren = null;
            // If the group id or any member id is unknown, the NoSuchObjectException becomes
            // InvalidProjectIdException, and ids after the failing one are not processed.
            Project projectGroupProject = projectHelper.getProjectLocal(new ProjectKey(projectGroupId));        
            Project memberProject = null;
            for (int i = 0;i < projectIds.length; i++) {
                memberProject = projectHelper.getProjectLocal(new ProjectKey(projectIds[i]));
                try {
                    // This lookup only tests whether the link exists. NoResultException means
                    // there is no link yet, so an existing member or a repeated id is never linked
                    // twice.
                    ancestorProjectRepository.findByProjectIdAndAncestorId(projectIds[i], projectGroupId);
                }
                catch (NoResultException ex) {
                    // Need to crete ancestor project
                    projectHelper.createAncestorProject(memberProject, projectGroupProject, pGroup);                
                }
                
                // Invalidate cache for changes in project Resources.
                RbacPermissionQuery.invalidateResourceCacheForUser("");
                // Caches are cleared for every id, including ids that were already members.
                RbacPermissionQuery.invalidateResourceCacheForPath(projectHelper.getProjectPath(memberProject));
                // Invalidate Toolbar cache
                cacheService.removeCachedObject("ProjectToolbarCache", new ProjectKey(memberProject.getId()));
                // Invalidate cache
                UserDisplayPermissionCache.clear();
                
                // Each child of the member gets an "ancestor" link to the group unless one already
                // exists. This makes repeated calls add only the missing links.
                allMyChildren = ancestorProjectRepository.findAllChildrenProjects(projectIds[i]);
                if (allMyChildren != null) {             
                    Iterator<AncestorProject> myChildrenIter = allMyChildren.iterator();                
                    while (myChildrenIter.hasNext()) {
                        AncestorProject eachChild = myChildrenIter.next();
                        Project eachChildProject = eachChild.getProject();
                        try {
                                ancestorProjectRepository.findAncestorsByProjectIdAndAncestorId(eachChildProject.getId(), projectGroupId);
                           }
                           catch (NoResultException ex) {
                               // Need to crete ancestor project
                               projectHelper.createAncestorProject(eachChildProject, projectGroupProject, ancestor);                
                           }
                    }
                }
            }
        }
        catch (NoSuchObjectException ex) {
            // Only the original message is kept.
            throw new InvalidProjectIdException(ex.getMessage());
        }
    }

    /**
     * Get paginated, sorted, filtered list of all PROJECT-GROUP projects in the system.
     *
     * @param filter filter
     * 
     * @return list of projects in the pgroups branch
     *
     * @exception SearchQuerySyntaxException filter is not valid a valid syntax
     * @exception RBACPermissionDeniedException
     */
    public DetailedProjectList listProjectGroups(Filter filter) 
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Unlike the member lists, this list carries status and memberProjects columns.
        DetailedProjectList list = ProjectListQuery.listProjectGroups(filter, new DetailedProjectList());
        list.setColumnNames(new String[] {"id", "projectPathString", "title", "description",
                "status", "memberProjects", "dateCreated"});
        return list;
    }

    /**
     * Get Count of member Projects for a given project group.
     *
     * @param projectGroupKey project group to fetch count for
     * 
     * @return number of member projects associated with this project group
     * @exception RBACPermissionDeniedException 
     */    
    public int getMemberProjectCount(ProjectKey projectGroupKey) throws RBACPermissionDeniedException {
        // The count has the same exclusions as getMemberProjectIDs. Deleted and non-viewable
        // members are not counted, and a null repository result throws rather than giving 0.
        List memberProjectIDs = getMemberProjectIDs(projectGroupKey);
        return (memberProjectIDs == null ? 0 : memberProjectIDs.size());
    }
    
    /**
     * Get paginated, sorted, filtered list of member Projects for given ProjectGroup
     *
     * @param projectGroupKey the project group key
     * @param filter filter
     *
     * @return a list of member projects for the project group
     *
     * @exception SearchQuerySyntaxException filter is not valid a valid syntax
     * @exception RBACPermissionDeniedException
     */
    public ProjectList getMemberProjectsForProjectGroup(ProjectKey projectGroupKey, Filter filter)
    throws SearchQuerySyntaxException, RBACPermissionDeniedException,
    InvalidProjectIdException {
        
        ProjectList projectList = ProjectListQuery.getMemberProjects(
                projectGroupKey.getGuid(), filter);
        projectList.setColumnNames(new String[] {"id", "projectPathString", "title", "description",
                "primaryParentTitle", "dateCreated"});
        return projectList;
    }
    
    /**
     * Remove Projects from ProjectGroup
     * 
     * For each Project ID, remove its AncestorProject record for the group and,
     * unless it is still linked to the group, those of its children
     * 
     * @param projectGroupMemberList Project IDs
     * @param projectGroupId the project group id
     *
     * @exception RBACPermissionDeniedException permission to modify denied
     * @exception InvalidProjectIdException a project id is empty or not a member of the group
     */
    public void removeProjectsFromProjectGroup (List projectGroupMemberList, String projectGroupId)
    throws RBACPermissionDeniedException, InvalidProjectIdException {
        Collection<AncestorProject> ancestors = null;
        // Check for invalid projectID
        isProjectGroupMember(projectGroupMemberList, projectGroupId);
        // isProjectGroupMember has already validated every id before this point. A single empty
        // list or non-member id aborts the call with nothing removed.
        ancestors = ancestorProjectRepository.findAllProjectsByProjectGroup(projectGroupId);
        if (ancestors != null) {
            Iterator<AncestorProject> iter = ancestors.iterator();
            Collection<AncestorProject> allMyChildren = null;
            while (iter.hasNext()) {
                AncestorProject ap = iter.next();
                Project pl = ap.getProject();
                if (projectGroupMemberList.contains(pl.getId())) {
                    // The children linked through this group are looked up before the member's own
                    // record is removed.
                    allMyChildren = ancestorProjectRepository. findAllMyChildrenWithProjectGroup(pl.getId(), projectGroupId);
                    ancestorProjectRepository.remove(ap);

                    if (allMyChildren != null) {
                        boolean hasAncestor = false;
                        try {
                             // After the member's record is removed, this checks whether the
                             // member still has a record for the group. If it does, the children's
                             // records are kept. If it does not, they are all removed.
                             ancestorProjectRepository.findAncestorsByProjectIdAndAncestorId(pl.getId(), projectGroupId);
                             hasAncestor = true;
                        } catch (NoResultException e) {
                            // Not finding a record is the normal case that leads to removing the
                            // children, so it is only logged at debug level.
                            logger.debug("Ancestor project not found using projectId : " + e.getMessage());
                        }
                         
                        Iterator<AncestorProject> myChildrenIter = allMyChildren.iterator();
                        while (myChildrenIter.hasNext()) {
                            AncestorProject childProject = myChildrenIter.next();
                            // remove record from repo if does not belong to other group 
                            if (!hasAncestor) {
                                ancestorProjectRepository.remove(childProject);
                            }
                        }
                    }
                    // Invalidate cache for removed records
                    // Invalidate cache for changes in project Resources.
                    RbacPermissionQuery.invalidateResourceCacheForUser("");
                    // Caches are invalidated once for each removed member.
                    RbacPermissionQuery.invalidateResourceCacheForPath(projectHelper.getProjectPath(pl));
                    // Invalidate Toolbar cache
                    cacheService.removeCachedObject("ProjectToolbarCache", new ProjectKey(pl.getId()));
                    // Invalidate cache
                    UserDisplayPermissionCache.clear();
                }
            }
        }
    }
    
    /**
     * Get the list of all the project groups in which the given user is a member.
     *
     * @param username username of member of project groups to be returned
     * 
     * @return a list of project groups for the user
     *
     * @exception InvalidUsernameException username does not refer to a valid 
     * user object or the user is archived
     */
    public ProjectList getUserProjectGroups(String username)
        throws InvalidUsernameException {
        Query projectQuery = ProjectListQuery.getProjectGroupsListForMemberQuery(username);
        // A false first argument means the projectPathString field is not added, matching
        // fetchHierarchyPath elsewhere.
        projectQuery.addPostProcessor(
            new ProjectListPostProcessor(false, true));
        return (ProjectList) projectQuery.execute(new ProjectList());
    }
    
    /**
     * Get the project groups for a given project.
     * 
     * @param projectId the id of the project to get project groups list
     * @param addPermissionCheck adds permission check column to query if true
     * 
     * @return list of project groups the specified project is a member of
     * 
     * @exception InvalidProjectIdException there was a problem with the
     *            specified project id
     */
    public DetailedProjectList getProjectGroupsForProject(String projectId, boolean addPermissionCheck)
        throws InvalidProjectIdException {
        // A null or empty id is rejected. For null, the message reads "null is empty and invalid".
        if (projectId != null && !projectId.equals("")) {
            try {
                return ProjectListQuery.getProjectGroupsForProject(projectId,
                        addPermissionCheck);
            }
            catch (RBACPermissionDeniedException ex) {
                // A permission denial gives an empty list instead of an error.
                return new DetailedProjectList();
            }

        }
        else {
            throw new InvalidProjectIdException(projectId + " is empty and invalid");
        }
    }
    
    /**
     * Get list of project groups of the specified user.
     *
     * @param requestingUserId user who is requesting the project groups list
     * @param requestedUserId user whose project groups are to be fetched
     * @param fetchHierarchyPath add the projectPathString field if <code>true</code>
     * @param filter the filter
     * @param includeGroupMembership whether to include project groups in which memberships are due
     * to the requested user being a member of a group that is itself a member of the project group
     * 
     * @return the list of project groups for the user
     * @exception RBACPermissionDeniedException
     * @exception InvalidUsernameException
     * @exception SearchQuerySyntaxException filter is not valid a valid syntax
     */
    public ProjectList getProjectGroupsListForUser(String requestingUserId, String requestedUserId,
                                                   boolean fetchHierarchyPath,
                                                   Filter filter,
                                                   boolean includeGroupMembership)
        throws RBACPermissionDeniedException, InvalidUsernameException, SearchQuerySyntaxException {

        // If the direct-membership query is denied and the user is viewing their own list, this
        // stays null and null is returned. A denial later on returns the direct list without the
        // group-membership rows.
        ProjectList projectList = null;
        try {
            projectList = getProjectGroupsListForUser(requestingUserId, requestedUserId, fetchHierarchyPath, filter);
            // if we don't return group membership, return the simple list
            if (!includeGroupMembership) {
                // Without group membership, the list keeps the query's order and is not sorted by
                // title.
                return projectList;
            }
            
            // Get list from group membership

            Query groupMembershipQuery = ProjectListQuery.getProjectGroupsListForGroupMemberQuery(requestedUserId);
            RbacPermissionQueryIF.addPermissionCheckToQuery(groupMembershipQuery,
                                                            new ProjectFields(),
                                                            groupMembershipQuery.getFieldElement("projectPathString"),
                                                            ProjectPath.PROJECT_GROUPS_BRANCH,
                                                            requestingUserId,
                                                            ProjectGroupType.CATEGORY_VIEW.VIEW);
            // The same filter is applied to both queries, so the merged rows match it
            // consistently.
            if (filter != null) {
                groupMembershipQuery.addFilter(filter);
            }

            // Exclude from group membership any project that's in the
            // list from direct membership
            if (!projectList.isEmpty()) {
                // Group-derived rows are restricted with NOT IN on the direct ids, so a group
                // reached both directly and through a group appears once. The clause is added only
                // when there are direct rows.
                ArrayList projectIds = new ArrayList();
                Iterator i = projectList.iterator();
                while (i.hasNext()) {
                    ProjectRow projectRow = (ProjectRow)i.next();
                    projectIds.add(projectRow.getId().getGuid());
                }
                // The group-membership query must expose an "id" field for this exclusion.
                FieldElement projectId = groupMembershipQuery.getFieldElement("id");
                InClause projectsNotInDirectProjectsList = new InClause(projectId, projectIds);
                projectsNotInDirectProjectsList.setNot(true);
                groupMembershipQuery.addWhere(projectsNotInDirectProjectsList);
            }

            groupMembershipQuery.addPostProcessor(new ProjectListPostProcessor(fetchHierarchyPath, true));
            ProjectList groupProjectList = (ProjectList)groupMembershipQuery.execute(new ProjectList());
            // The two lists are merged and then sorted by title.
            projectList.addAll(groupProjectList);
            // Reorder the list.
            Collections.sort(projectList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    // This uses plain String ordering, which is case-sensitive. For example,
                    // "Zeta" sorts before "alpha". A null title would throw NullPointerException.
                    return (((ProjectRow)o1).getTitle().compareTo(((ProjectRow)o2).getTitle()));
                }
            });
        }
        // if we're looking at our own list, ignore the permission failure
        catch (RBACPermissionDeniedException e) {
            // A permission failure is swallowed only when users request their own list. Otherwise
            // it propagates.
            if (!requestedUserId.equals(requestingUserId)) {
                throw e;
            }
        }
            
        return projectList;
    }
    
    /**
     * Deletes a project group after first removing its integrated applications.
     * forceDeleteEvenIfMemberProjectFound is passed through to the project deletion.
     */
    public void deleteProjectGroup(ProjectKey projectGroupId, 
                                   boolean forceDeleteEvenIfMemberProjectFound) 
        throws NoSuchObjectException, ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
        Project projectGroupLocal = projectHelper.getProjectLocal(projectGroupId);
        // Ordinary projects are reported as nonexistent, so this method can never delete anything
        // outside the project-group branch.
        if (!projectHelper.getProjectPath(projectGroupLocal).isProjectGroup()) {
            // In project group api we only mange our own entities
            throw new NoSuchObjectException(projectGroupId.getGuid());
        }           
        // Remove all integrated applications linked to the project group
        try {
            LinkPluggableComponentList pluggableApps = pluggableService.listPluggableComponents(projectGroupId, true);      
            if (pluggableApps != null && pluggableApps.size() > 0) {
                Iterator plugAppsIterator = pluggableApps.iterator();
                while (plugAppsIterator.hasNext()) {
                    LinkPluggableComponentRow plugCompRow = (LinkPluggableComponentRow)plugAppsIterator.next();                
                    // Each linked application is removed before the project itself is deleted.
                    pluggableService.removeProjectIntegratedApplication(plugCompRow.getProjIntegratedAppId(), 
                            projectGroupLocal, true);
                }
            }
        }
        catch (RBACPermissionDeniedException e) {
            // A denial here is treated as a system failure, not passed on to the caller.
            throw new SfSystemException(e);
        }
        catch (NoSuchObjectException e) {
            // A system error, we already check above that this is a group id
            throw new SfSystemException(e);
        }
        
        // A NoSuchObjectException from here would propagate, even though the one from the
        // application removal above is wrapped.
        projectHelper.deleteProject(projectGroupLocal, false, forceDeleteEvenIfMemberProjectFound, false);
    }
    
    /**
     * Get list of project groups of the specified user.
     *
     * @param requestingUserId user who is requesting the project groups list
     * @param requestedUserId user whose project groups are to be fetched
     * @param fetchHierarchyPath add the projectPathString field if true
     * @param filter the filter
     * 
     * @return the list of project groups for the user
     * @exception RBACPermissionDeniedException
     * @exception InvalidUsernameException
     * @exception SearchQuerySyntaxException
     *                filter is not valid a valid syntax
     */
    private ProjectList getProjectGroupsListForUser(String requestingUserId, String requestedUserId,
                                            boolean fetchHierarchyPath,
                                            Filter filter) 
        throws RBACPermissionDeniedException, InvalidUsernameException, SearchQuerySyntaxException {
        // The query selects groups of requestedUserId, while the VIEW check below is made for
        // requestingUserId against the project-group branch. A user therefore sees only the groups
        // they may view.
        Query query = ProjectListQuery.getProjectGroupsListForMemberQuery(requestedUserId);
        ProjectFields project = new ProjectFields();
        RbacPermissionQueryIF.addPermissionCheckToQuery(query,
                                                        project,
                                                        query.getFieldElement("projectPathString"),
                                                        ProjectPath.PROJECT_GROUPS_BRANCH,
                                                        requestingUserId,
                                                        ProjectGroupType.CATEGORY_VIEW.VIEW); 
        // fetchHierarchyPath controls whether projectPathString is added to each row.
        query.addPostProcessor(new ProjectListPostProcessor(fetchHierarchyPath, true));
        if (filter != null) {
            query.addFilter(filter);
        }
        return (ProjectList) query.execute(new ProjectList()); 
    }
    
    /**
     * Check if given Project IDs are valid for the ProjectGroup
     * 
     * @param projectGroupMemberList Project IDs
     * @param projectGroupId the projectgroup id
     * 
     * @exception RBACPermissionDeniedException permission on project is denied
     * @exception InvalidProjectIdException project id is empty or not a member of the group
     */
    private void isProjectGroupMember(List<String> projectGroupMemberList, String projectGroupId)
    throws InvalidProjectIdException, RBACPermissionDeniedException {
        // A null or empty list is rejected, so a removal request must name at least one project.
        if (projectGroupMemberList == null || projectGroupMemberList.isEmpty()) {
            throw new InvalidProjectIdException("projectId is empty and invalid");
        }
        
        // Membership is judged against getMemberProjectIDs. Ids of deleted or non-viewable members
        // are rejected as non-members, and a null repository result throws
        // RBACPermissionDeniedException.
        List<String> memberIds = getMemberProjectIDs(new ProjectKey(projectGroupId));
        for (String projectId : projectGroupMemberList) {
            // The first id that is not a member aborts the check, and the message names that id.
            if (!memberIds.contains(projectId)) {
                throw new InvalidProjectIdException("ProjectId " + projectId + " does not belongs to group " + projectGroupId);
            }
        }
    }
}
