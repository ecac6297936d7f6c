/*
 * Adds counts and project admin data to detailed project rows as they pass through a
 * post-processor chain. The constructor runs initialize, which issues aggregate queries and fills
 * lookup maps keyed by ProjectKey, so protectedProcessRow needs only map lookups for each row. The
 * project-groups flag decides which maps are filled: group mode loads per-group counts of member
 * projects, and the other mode loads member counts plus, when requested, admin usernames, full
 * names and group names. Rows whose path is a project group read the group-count map; every other
 * row reads the member-count and admin maps and also gets its hierarchy path.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.access.service.AccessControlService;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.PostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.AncestorProjectFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.DetailedProjectRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Support class for detailed project list query
 *
 */
public class DetailedProjectListPostProcessor extends AbstractPostProcessor {
    /** Map from ProjectKey objects to member counts */
    private Map mMemberCountMap;
    /** Map from ProjectKey objects to lists of project admin usernames */
    private Map mProjectAdminUsernamesMap;
    /**
     * Map from ProjectKey objects to lists of project admin full names, filled only when admin
     * retrieval is requested.
     */
    private Map mProjectAdminFullNamesMap;
    /** Map of Project Admin groupnames */
    private Map mProjectAdminGroupnamesMap;
    /**
     * Chooses in initialize between loading project-group counts and loading member counts with
     * admin data.
     */
    private boolean mIsProjectGroupsList;
    /**
     * When true, and only outside project-group mode, the admin maps are loaded and copied onto
     * rows.
     */
    private boolean mRetreiveProjectAdmins;

    /** Map from ProjectId --> # of member projects */
    private Map mProjectGroupProjectsCountMap;

    /**
     * Used when a count map has no entry for a project, so the row gets 0 instead of null.
     */
    private static final Integer ZERO = new Integer(0);

    /**
     * Chained constructor: member-count mode, with admin retrieval left at its default of false,
     * so only the member-count map is loaded.
     */
    public DetailedProjectListPostProcessor(PostProcessor nextChain) {
        super(nextChain);
        mIsProjectGroupsList = false;
        initialize();
    }

    /**
     * Both flags must be assigned before initialize runs, because initialize reads them to decide
     * which queries to issue.
     */
    public DetailedProjectListPostProcessor(final boolean fetchProjectGroupsList, final boolean retreiveProjectAdmins) {
        mIsProjectGroupsList = fetchProjectGroupsList;
        mRetreiveProjectAdmins = retreiveProjectAdmins;
        initialize();
    }

    private void initialize() {
        if (mIsProjectGroupsList) {
            mProjectGroupProjectsCountMap = getProjectGroupProjectsCountMap();
        } else {
            mMemberCountMap = getProjectMembershipCountMap();
            if (mRetreiveProjectAdmins) {
                // Usernames and full names come from one lookup result; group names are loaded by
                // a separate call in setProjectAdminGroupnamesMap.
                ProjectAdminsInfo adminRows = ProjectListQuery.getProjectAdmins(null);
                mProjectAdminUsernamesMap = adminRows.getProjectAdminUsernamesMap();
                mProjectAdminFullNamesMap = adminRows.getProjectAdminFullNamesMap();

                setProjectAdminGroupnamesMap();
            }
        }
    }

    public boolean protectedProcessRow(DataRow dataRow) {

        DetailedProjectRow projectRow = (DetailedProjectRow) dataRow;
        // Add member count to project row data
        if (projectRow.getPath().isProjectGroup()) {
            // The lookup key is the row's ProjectKey, which must equal the key type returned in
            // the first column of the group-count query.
            Integer memberProjectsCount = (Integer) mProjectGroupProjectsCountMap.get(projectRow.getId());
            if (memberProjectsCount == null) {
                projectRow.setMemberProjects(ZERO);
            } else {
                projectRow.setMemberProjects(memberProjectsCount);
            }
        } else {

            if (mRetreiveProjectAdmins) {
                List usernameList = (List) mProjectAdminUsernamesMap.get(projectRow.getId());
                if (usernameList != null) {
                    // Each list is copied into a String array; a project with no entry in a map
                    // keeps whatever admin values the row already had.
                    String[] usernameArray = (String[]) usernameList.toArray(new String[0]);
                    projectRow.setAdminUsernames(usernameArray);
                }

                List fullNameList = (List) mProjectAdminFullNamesMap.get(projectRow.getId());
                if (fullNameList != null) {
                    String[] fullNameArray =  (String[]) fullNameList.toArray(new String[0]);
                    projectRow.setAdminFullNames(fullNameArray);
                }

                List groupNameList = (List) mProjectAdminGroupnamesMap.get(projectRow.getId());
                if (groupNameList != null) {
                    String[] groupNameArray = (String[]) groupNameList.toArray(new String[0]);
                    projectRow.setAdminGroupNames(groupNameArray);
                }
            }

            // A project with no entry in the map gets ZERO.
            Integer count = (Integer) mMemberCountMap.get(projectRow.getId());
            if (count == null) {
                projectRow.setMemberCount(ZERO);
            } else {
                projectRow.setMemberCount(count);
            }
            // Add hierarchy path to project row data
            String projectId = projectRow.getId().getGuid();
            // The path comes from the shared hierarchy cache, keyed by the project's GUID string,
            // not from a query.
            String hierarchyPath = ProjectHierarchyCache.getProjectHierarchyPathString(projectId);
            projectRow.setHierarchyPath(hierarchyPath);
        }

        // Always true, so this processor adds data to rows but never drops one.
        return true;
    }

    /**
     * Runs one grouped query that joins projects to memberships on project id, leaves out deleted
     * projects, and counts member usernames per project id. Each result row is [ProjectKey,
     * Integer]; for example, a row [P1, 3] becomes the entry P1 -> 3. A project that has no entry
     * in the map falls back to ZERO in protectedProcessRow.
     */
    private static Map getProjectMembershipCountMap() {
        // Aliases
        ProjectFields project = new ProjectFields();

        Query countQuery = new Query();
        FieldElement id = countQuery.addMember(project.id(), "id");
        FieldElement isDeleted = countQuery.addMember(project.deleted(), "deleted");

        ProjectMembershipFields pmFields = new ProjectMembershipFields();
        FieldElement pmProjectId = countQuery.addMember(pmFields.project().id(), "pmProjectId");
        countQuery.addWhere(new JoinClause(id, pmProjectId));
        FieldElement projectMembers = countQuery.addMember(pmFields.member().username(), "memberUsername");
        FieldElement projectMemberCount = countQuery.addOperator(Aggregators.COUNT, projectMembers, "memberCount");
        countQuery.addSelect(id);
        countQuery.addSelect(projectMemberCount);
        countQuery.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // The select order above fixes each result row as an Object[] of id then count.
        List countResult = countQuery.selectMultiple(null);
        Map memberCountMap = new HashMap();
        for (Iterator iterator = countResult.iterator(); iterator.hasNext();) {
            Object[] resultRow = (Object[]) iterator.next();
            ProjectKey projectKey = (ProjectKey) resultRow[0];
            Integer memberCount = (Integer) resultRow[1];
            memberCountMap.put (projectKey, memberCount);
        }

        return memberCountMap;
    }

    /**
     * Replaces the whole admin group-name map with the result of a fresh lookup; initialize calls
     * it only when admin retrieval is on.
     */
    public void setProjectAdminGroupnamesMap() {
        mProjectAdminGroupnamesMap = ProjectListQuery.getProjectAdminGroups(null);
    }

    /**
     * Executes a query to get number of subprojects recursively for every ProjectGroup type project
     * in the system.
     *
     * @return  a map of projectGroupId => number of subprojects(integer)
     *
     */
    private static Map getProjectGroupProjectsCountMap() {
          AccessControlService access = ServiceUtil.getAccessControlService();

        // Aliases
        ProjectFields projectGroup = new ProjectFields();
        // Ancestor links pair a project with each of its ancestors, so counting links per group id
        // counts subprojects at every depth, as the method comment describes.
        AncestorProjectFields ancestorProject = new AncestorProjectFields();

        // Setup member project count
        Query countQuery = new Query();

        // Get the ProjectGroup ID
        FieldElement projectGroupId = countQuery.addMember(projectGroup.id(), "projectGroupId");
        FieldElement isProjectGroupDeleted = countQuery.addMember(projectGroup.deleted(), "projectGroupDeleted");
        FieldElement projectPath = countQuery.addMember(ancestorProject.project().path(), "projectPathString");
        FieldElement isProjectDeleted = countQuery.addMember(ancestorProject.project().deleted(), "projectDeleted");
        FieldElement ancestorProjectAncestorId = countQuery.addMember(ancestorProject.ancestorProject().id(), "ancestorProjectAncestorId");
        FieldElement ancestorProjectProjectId = countQuery.addMember(ancestorProject.project().id(), "ancestorProjectProjectId");
        FieldElement parentType = countQuery.addMember(ancestorProject.parentTypeDescription(), "parentType");

        // Get the members project count
        FieldElement memberProjectsCount = countQuery.addOperator(Aggregators.COUNT, ancestorProjectProjectId, "memberProjects");

        // Select order fixes result rows as [group ProjectKey, Integer count], which the loop
        // below relies on.
        countQuery.addSelect(projectGroupId);
        countQuery.addSelect(memberProjectsCount);

        // Join the ancestor
        countQuery.addWhere(new JoinClause(projectGroupId, ancestorProjectAncestorId));

        // Filter on parent type pgroup
        countQuery.addWhere(new EqualityClause(parentType, EqualityClause.EQUALS, "pgroup"));

        // Filter on pgroup being not deleted
        countQuery.addWhere(new EqualityClause(isProjectGroupDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Filter on projects being not deleted
        countQuery.addWhere(new EqualityClause(isProjectDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // A denied permission check stops the count; no member projects are counted.
        try {
            // The access service adds a VIEW permission condition on the project path to the query
            // before it runs.
            access.addPermissionCheckToQuery(countQuery, projectGroup, projectPath, ProjectType.CATEGORY_VIEW.VIEW);
        } catch (RBACPermissionDeniedException e) {
            // With an empty map, every project-group row falls back to ZERO member projects.
            return new HashMap();
        }

        // Execute query
        List countResult = countQuery.selectMultiple(null);
        Map memberProjectsCountMap = new HashMap();
        for (Iterator iterator = countResult.iterator(); iterator.hasNext();) {
            Object[] resultRow = (Object[]) iterator.next();
            ProjectKey projectKey = (ProjectKey) resultRow[0];
            Integer count = (Integer) resultRow[1];
            memberProjectsCountMap.put(projectKey, count);
        }

        return memberProjectsCountMap;
    }
}
