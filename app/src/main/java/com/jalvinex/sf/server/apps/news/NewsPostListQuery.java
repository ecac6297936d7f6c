package com.jalvinex.sf.server.apps.news;

import com.galroto.ctf.access.service.AccessControlService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.fields.news.NewsPostFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.news.NewsPostList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.NewsApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;

/**
 * This class encapsulates the query that fetches the news posts summary
 * for a particular project.
 */
public class NewsPostListQuery {

	/**
	 * Gets summary information for posts in a specified project.
	 *
	 * @param projectPath
	 *           ProjectPath identifying the project for which news posts are to
	 *           be retrieved.
	 * @param filters
	 *           Filter identifying search filters to be applied
	 * @param recursive
	 *           boolean identifying whether the search should be limited to the
	 *           current project or should also include sub-projects
	 * @return NewsPostList summary objects for matching news posts
	 * @throws SearchQuerySyntaxException
	 * @throws RBACPermissionDeniedException
	 */
	public static NewsPostList executeQuery(ProjectPath projectPath, Filter filters, boolean recursive) throws SearchQuerySyntaxException,
			RBACPermissionDeniedException {

		// Project paths selected by the filters, or derived from projectPath. This may be null,
		// which the single-path check below allows for.
		ProjectPath[] paths = QueryUtils.getProjectPathsSelected(filters, projectPath);

		// set common fields on the query
		NewsPostFields newsPost = new NewsPostFields();
		Query query = NewsPostList.getBaseQuery(newsPost);

		// Limits results to posts in the news application folder. The next two clauses drop
		// deleted posts and posts whose folder is deleted.
		query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS, NewsApplication
				.getApplicationFolderName()));
		query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(query.getFieldElement("folderDeleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// set the sort column
		query.addOrderByColumn(query.getFieldElement("dateLastModified"), 1);

		// add the access control clause to the query
		AccessControlService access = ServiceUtil.getAccessControlService();
		// Requires view permission on each post's project. The same paths are passed so the
		// permission check covers the selected projects.
		access.addPermissionCheckToQuery(query, newsPost.extensionItem().folder().project(), query
				.getFieldElement("projectPathString"), paths, ProjectType.CATEGORY_VIEW.VIEW);

		// A project or subproject condition is added only when exactly one non-null path is
		// selected. With no paths or several paths, recursive has no effect, and scoping rests on
		// the permission clause.
		if (paths != null && paths.length == 1 && paths[0] != null) {
			query.addProjectOrSubprojectCondition("projectPathString", paths[0].getProjectPathString(), recursive, true);
		}

		// apply text search filters
		query.addFilter(filters);
		// execute the query
		return (NewsPostList) query.execute(new NewsPostList());
	}

}
