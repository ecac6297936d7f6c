/*
 * Builds and runs artifact list queries in three ways: by an explicit id list, by one tracker
 * folder, or by project. The tracker and project variants start from getBaseQuery, which keeps
 * only rows whose deleted and folderDeleted fields are false and can add an access-control view
 * check. The tracker variants then go through filteredListQuery, which pins the query to a single
 * tracker folder and attaches an ArtifactListPostProcessor. Each public method applies optional
 * ordering and a row limit and executes into a new ArtifactList, and the project variant can also
 * attach planning folder and team title post-processors.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;

import java.util.List;

public class ArtifactListQuery
{
    /**
     * Starts from ArtifactList's base query and keeps rows with both deleted and folderDeleted
     * false. When usePermissionChecks is set, the access control service adds a VIEW condition on
     * projectPathString scoped to projectPathArray, so a caller that has already checked
     * permission passes false.
     */
    private static Query getBaseQuery(ProjectPath[] projectPathArray, boolean usePermissionChecks)
        throws RBACPermissionDeniedException
    {
        // The same ArtifactFields instance is shared by the base query and the permission check
        // below.
        ArtifactFields artifactFields =
            new ArtifactFields();

        Query query = ArtifactList.getBaseQuery(artifactFields);

        query.addWhere(new EqualityClause(query.getFieldElement(
            "deleted"), EqualityClause.EQUALS,
            QueryConstants.BOOLEAN_FALSE));
            
        query.addWhere(new EqualityClause(query.getFieldElement(
        		"folderDeleted"), EqualityClause.EQUALS,
            QueryConstants.BOOLEAN_FALSE));

        if (usePermissionChecks)
        {
            AccessControlService accessControlService = ServiceUtil
                .getAccessControlService();
            accessControlService
                .addPermissionCheckToQuery(query, artifactFields, query
                    .getFieldElement("projectPathString"), projectPathArray,
                    ArtifactType.CATEGORY_VIEW.VIEW);
        }
        return query;
    }

    /**
     * Loads the artifacts whose ids are in artifactIdList, restricted to one project only when
     * projectKey is non-null. Unlike the other variants it filters only on deleted, not
     * folderDeleted, and it applies no permission check, ordering or limit.
     */
    public static ArtifactList<ArtifactRow> execute(List artifactIdList,
        ProjectKey projectKey)
    {
        ArtifactList<ArtifactRow> rv;

        ArtifactFields artifactFields =
            new ArtifactFields();

        Query query = ArtifactList.getBaseQuery(artifactFields);

        if (projectKey != null)
        {
            query.addWhere(new EqualityClause(query.getFieldElement(
                "projectId"), EqualityClause.EQUALS, projectKey.getGuid()));
        }

        query.addWhere(new EqualityClause(query.getFieldElement(
            "deleted"), EqualityClause.EQUALS,
            QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new InClause(query.getFieldElement("id"),
            artifactIdList));

        rv = (ArtifactList<ArtifactRow>) query.execute(new ArtifactList<ArtifactRow>());

        return rv;
    }

    /**
     * Tracker query with no sort column and permission checks on.
     */
    public static ArtifactList execute(TrackerKey trackerKey, Filter filters,
        int limit) throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException
    {
        return execute(trackerKey, filters, limit, null, true);
    }
    
    /**
     * Resolves the tracker's folder path and builds the filtered tracker query with permission
     * checks on. It sorts only when columnName is non-empty: order true passes direction 0 and
     * false passes 1, so order=false with a non-empty column adds that column with direction 1.
     * The limit is set last, after any ordering.
     */
    public static ArtifactList execute(TrackerKey trackerKey, Filter filters,
            int limit, String columnName, boolean order) throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException
        {
            CoreService coreService = ServiceUtil.getCoreService();
            FolderPath trackerPath = coreService.getFolderPath(trackerKey);
            Query query = filteredListQuery(trackerPath, trackerKey, filters,
                true);
            if(!StringUtil.isEmpty(columnName))
            	query.addOrderByColumn(query.getFieldElement(columnName), order ? 0 : 1);
            query.setLimit(limit);
            ArtifactList result = (ArtifactList)query.execute(new ArtifactList());

            return result;
        }
    
    /**
     * Same result shape as the three-argument execute, but it delegates with usePermissionChecks
     * false, so no tracker VIEW check is made, and no ordering is applied.
     */
    public static ArtifactList executeToCopy(TrackerKey trackerKey, Filter filters,
            int limit) throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException
        {
            return execute(trackerKey, filters, limit, false);
    }
    
    /**
     * When usePermissionChecks is set, throws RBACPermissionDeniedException unless hasPermission
     * grants tracker VIEW on the tracker path. That up-front check is why getBaseQuery is called
     * with false here. Rows are then pinned to the tracker's project id, folder id and folder path
     * string, and optional filters and an ArtifactListPostProcessor for the tracker are added.
     */
    private static Query filteredListQuery(FolderPath trackerPath,
            TrackerKey trackerKey,
			Filter filters,
			boolean usePermissionChecks)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException 
	{
        if (usePermissionChecks)
        {
            AccessControlService accessControlService = ServiceUtil
                    .getAccessControlService();
            if (!accessControlService.hasPermission(
                    trackerPath.getProjectPath(), TrackerType.CATEGORY_VIEW.VIEW,
                    trackerPath))
            {
                throw new RBACPermissionDeniedException(
                        TrackerType.CATEGORY_VIEW.VIEW);
            }
        }

    	// The single-element path array is only read by getBaseQuery's permission check, which is
    	// switched off on the next line.
    	ProjectPath[] projectPaths = new ProjectPath[] {
    			trackerPath.getProjectPath()
    	};
        Query query = getBaseQuery(projectPaths, false);
        
        CoreService core = ServiceUtil.getCoreService();
        // The project key is derived from the tracker itself, so the projectId clause always
        // matches the tracker's own project.
        ProjectKey key = core.getFolderProjectKey(trackerKey);
        query.addWhere(new EqualityClause(
            query.getFieldElement("projectId"),
            EqualityClause.EQUALS, 
            key.getGuid()));
        query.addWhere(new EqualityClause(
            query.getFieldElement("folderId"),
            EqualityClause.EQUALS, 
            trackerKey.getGuid()));
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"),
			EqualityClause.EQUALS, trackerPath.getFolderPathString()));


        // Null filters add no extra conditions.
        if (filters != null)
        {
            query.addFilter(filters);
        }
        ArtifactListPostProcessor alpp = new ArtifactListPostProcessor(trackerKey);
        query.addPostProcessor(alpp);
		return query;
	}
    
    /**
     * Shared by executeToCopy; it takes the permission flag from the caller and does no ordering.
     */
    private static ArtifactList execute(TrackerKey trackerKey, Filter filters,
            int limit, boolean usePermissionChecks) throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException
        {
            CoreService coreService = ServiceUtil.getCoreService();
            FolderPath trackerPath = coreService.getFolderPath(trackerKey);
            Query query = filteredListQuery(trackerPath, trackerKey, filters,
                usePermissionChecks);
            query.setLimit(limit);
            return (ArtifactList)query.execute(new ArtifactList());
        }

    /**
     * Project query with no sort column.
     */
    public static ArtifactList execute(ProjectKey projectKey, Filter filters,
        boolean includeRecursiveOption, int limit, boolean insertIterationTitle, boolean insertTeamTitle)
        throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException
    {
    	return execute(projectKey, filters, includeRecursiveOption, limit, null, true, insertIterationTitle, insertTeamTitle);
    }

    /**
     * Project-scoped listing with the permission check on. The project paths for that check come
     * from QueryUtils.getProjectPathsSelected, given the filters and the project path, which is
     * null when projectKey is null. Sorting and the limit follow the same rules as the tracker
     * overload.
     */
    public static ArtifactList execute(ProjectKey projectKey, Filter filters,
            boolean includeRecursiveOption, int limit, String column, boolean order, boolean insertIterationTitle, boolean insertTeamTitle)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException
        {

            CoreService coreService = ServiceUtil.getCoreService();
            ProjectPath projectPath = null;
            if (projectKey != null)
            {

                projectPath = coreService.getProjectPath(projectKey);
            }

            ProjectPath[] projectPathArray = QueryUtils
                .getProjectPathsSelected(filters, projectPath);
            Query query = getBaseQuery(projectPathArray, true);

            QueryUtils.addMonitoringToQuery(query, "monitoringUserId",
                "artifact.id");

            // With a null projectKey no project condition is added, so only the permission check
            // and the filters limit which projects appear.
            if (projectPath != null)
            {
                // Recursive mode matches the project or its subprojects by projectPathString;
                // otherwise the match is on the exact projectId.
                if (includeRecursiveOption)
                {
                    query.addProjectOrSubprojectCondition("projectPathString",
                        projectPath.getProjectPathString(), true, true);
                }
                else
                {
                    query.addWhere(new EqualityClause(query
                        .getFieldElement("projectId"),
                        EqualityClause.EQUALS, projectKey.getGuid()));
                }
            }

            if (filters != null)
            {
                query.addFilter(filters);
            }
            if(!StringUtil.isEmpty(column))
            	query.addOrderByColumn(query.getFieldElement(column), order ? 0 : 1);
            query.setLimit(limit);
            
            
            if (insertIterationTitle)
        	{
        		// The planning folder processor is added before the team processor, and both
        		// receive projectKey, which may be null.
        		query.addOrAppendPostProcessor(new PlanningFolderPostProcessor(projectKey,true));
        	}
        	
            if(insertTeamTitle){
            	query.addOrAppendPostProcessor(new TeamPostProcessor(projectKey));
            }
            ArtifactList result = (ArtifactList)query.execute(new ArtifactList());
            
            // The extra result columns are registered after execution and only when the matching
            // post-processor was attached.
            if (insertIterationTitle)
            {
            	result.addColumn("planningFolderTitle");
            }
            if (insertTeamTitle)
            {
            	result.addColumn("teamTitle");
            }
            return result;
        }

}
