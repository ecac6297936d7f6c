/*
 * Lists trackers through TrackerList's base query, narrowed by setupStandardQuery to rows that are
 * not deleted, with an optional filter, optional project scope, an optional view-permission check
 * and ordering by display position. execute then runs the query into a new TrackerList and returns
 * it.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.access.service.AccessControlService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.tracker.TrackerFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;

public class TrackerListQuery {
	public static TrackerList execute(
			ProjectPath projectPath, Filter filters,
			boolean recursive, boolean rbacRequired) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException {
		
		TrackerFields tracker = new TrackerFields();
		Query query = TrackerList.getBaseQuery(tracker);
		setupStandardQuery(query, tracker,projectPath, filters, recursive, rbacRequired);
		return (TrackerList)query.execute(new TrackerList());
	}
	
	private static void setupStandardQuery(
			Query query, TrackerFields tracker, ProjectPath projectPath, Filter filters,
			boolean recursive, boolean rbacRequired) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException {
		// This condition is always applied, so rows whose deleted field is true are excluded
		// whatever the other arguments are.
		query.addWhere( new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
	            QueryConstants.BOOLEAN_FALSE) );

		if  ( filters != null ) 
		{
            query.addFilter( filters );
		}
		
		// A null projectPath adds no project condition; otherwise recursive and rbacRequired are
		// passed through to the project or subproject condition.
		if ( projectPath != null )
		{
            query.addProjectOrSubprojectCondition
                ( "projectPathString", projectPath.getProjectPathString(), recursive,
                  rbacRequired );
		}
		// The permission check uses the project paths chosen from both the filters and
		// projectPath, so with rbacRequired it still applies when projectPath is null; each row's
		// projectPathString is checked against TrackerType.CATEGORY_VIEW.VIEW.
		if ( rbacRequired )
        {
            ProjectPath[] projectPaths =
                QueryUtils.getProjectPathsSelected( filters, projectPath );

            AccessControlService access = ServiceUtil.getAccessControlService();
            access.addPermissionCheckToQuery( query,
                                              tracker,
                                              query.getFieldElement( "projectPathString" ),
                                              projectPaths,
                                              TrackerType.CATEGORY_VIEW.VIEW);
                                              
        }    
		// sort the list by display position
		FieldElement posEl = query.getFieldElement("displayPosition");
		// Rows are ordered only by displayPosition, so ties have no order set by this query.
		query.addOrderByColumn(posEl);

	}
}
