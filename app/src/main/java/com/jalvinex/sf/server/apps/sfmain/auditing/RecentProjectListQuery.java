package com.jalvinex.sf.server.apps.sfmain.auditing;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.RecentAccessFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.RecentProjectList;
import com.jalvinex.sf.server.services.auditing.RecentProjectRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

/**
 * Queries for returning a list of recently accessed projects.
 */
public class RecentProjectListQuery {

    /**
     * Default cap used by execute(). A limit of zero or less passed to execute(int) returns every
     * distinct project.
     */
    public static final int RETURN_COUNT = 5;

    /**
     * Access-type value that marks project visits in the recent-access records. The other queries
     * match different access types.
     */
    public static final String ACCESS_TYPE_PROJECTS = "projects";

    /**
     * creates the recent projects query
     *
     * @param userData the user data
     * @return the query for retrieving the list of recently accessed projects
     */
    private static Query getRecentProjectsQuery(User userData) {

        CoreService coreService = ServiceUtil.getCoreService();

        // The parent-project clause keeps only projects whose direct parent is the PROJECTS_BRANCH
        // project. That key is looked up each time the query is built.
        ProjectKey projectBranchId = coreService.getProjectKey(
                ProjectPath.PROJECTS_BRANCH, new UserSessionKey[0]);

        Query query = new Query();

        RecentAccessFields recentAccessFields = new RecentAccessFields();
        ProjectFields projectFields = new ProjectFields();

        FieldElement userId = query.addMember(recentAccessFields.userId(), "userId");
        FieldElement objectId = query.addMember(recentAccessFields.objectId(), "objectId");
        FieldElement accessType = query.addMember(recentAccessFields.accessType(), "accessType");
        FieldElement dateCreated = query.addMember(recentAccessFields.dateCreated(), "dateCreated");

        FieldElement projectId = query.addMember(projectFields.id(), "id");
        FieldElement projectTitle = query.addMember(projectFields.title(), "title");
        FieldElement projectPath = query.addMember(projectFields.path(), "projectPathString");

        FieldElement parentProject = query.addMember(projectFields.parentProject().id(),
                "parentProject");
        FieldElement projectDeleted = query.addMember(projectFields.deleted(), "deleted");

        query.addSelect(projectId);
        query.addSelect(projectTitle);
        query.addSelect(projectPath);

        query.addWhere(new EqualityClause(userId, EqualityClause.EQUALS, userData.getId()));
        query.addWhere(new EqualityClause(accessType, EqualityClause.EQUALS,
                ACCESS_TYPE_PROJECTS));

        // Joins each access record to the project it names. Several visits to one project yield
        // several rows, which execute(int) collapses.
        query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, objectId));

        // parent project should be Projects
        query.addWhere(new EqualityClause(parentProject, EqualityClause.EQUALS, projectBranchId
                .getGuid()));
        query
                .addWhere(new EqualityClause(projectDeleted, EqualityClause.EQUALS,
                        QueryConstants.BOOLEAN_FALSE));

        // The result is ordered on the access date, so the dedup in execute(int) keeps the first
        // row per project in that order.
        query.addOrderByColumn(dateCreated, 1);

        return query;
    }

    /**
     * executes the query and returns the list of last 5 projects accessed by the current user
     *
     * @return the list of recently accessed projects
     */
    public static RecentProjectList execute() {

        return execute(RETURN_COUNT);

    }

    /**
     * executes the query and returns the list of last projects accessed by the current user up to
     * the maxNumberOfProjects
     *
     * @param maxNumberOfProjects the max number of projects to return
     * @return the list of recently accessed projects
     */
    public static RecentProjectList execute(int maxNumberOfProjects) {

        // get the user
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        User userData = authService.getCurrentUserPOJO(new UserSessionKey[0]);

        RecentProjectList recentProjectList = new RecentProjectList();
        String[] columnNames = new String[]{"id", "title", "projectPathString"};
        recentProjectList.setColumnNames(columnNames);

        // The query fills recentProjectList and returns it. It holds every matching access row, so
        // the same project can appear more than once.
        RecentProjectList origList = (RecentProjectList) RecentProjectListQuery
                .getRecentProjectsQuery(userData).execute(recentProjectList);

        // now we process the results, eliminating duplicates until we have maxNumberOfProjects items

        RecentProjectList processedList = new RecentProjectList();
        // The processed list keeps the same columns: id, title, projectPathString.
        processedList.setColumnNames(origList.getColumnNames());
        int count = 0;
        // Duplicates are detected through the project id's equals/hashCode, since the set is a
        // HashSet.
        Set recentProjects = new HashSet();
        for (int i = 0; i < origList.size(); i++) {
            RecentProjectRow recentProjectRow = (RecentProjectRow) origList.get(i);
            // check if we already have the project in our list
            if (!recentProjects.contains(recentProjectRow.getId())) {
                // if not there yet
                // add the project and count it
                recentProjects.add(recentProjectRow.getId());
                processedList.add(recentProjectRow);
                count++;
            }
            // break when we have found the specified number of items
            if (maxNumberOfProjects > 0 && count >= maxNumberOfProjects) {
                break;
            }
        }

        // This list can be shorter than the limit, or empty, when the user has visited fewer
        // distinct projects.
        return processedList;

    }

}
