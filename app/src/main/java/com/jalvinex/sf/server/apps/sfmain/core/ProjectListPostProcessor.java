/*
 * Fills optional fields on each project row of a list query: the cached ancestor path from
 * ProjectHierarchyCache and the primary parent's key from the core service, each switched on by a
 * constructor flag that stays fixed for the processor's life. Every row is kept, since the method
 * returns true in all cases.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.types.ProjectKey;

/**
 * Post processor class to add the hierarchy path and
 * parent project id to the project list query result
 */
public class ProjectListPostProcessor extends AbstractPostProcessor {
	private boolean mIncludeHierarchyPath;
	private boolean mIncludeParentProjectId;

	public ProjectListPostProcessor(boolean includeHierarchyPath,
			boolean includeParentProjectId) {
		mIncludeHierarchyPath = includeHierarchyPath;
		mIncludeParentProjectId = includeParentProjectId;
	}
	
	public boolean protectedProcessRow(DataRow dataRow) {
		ProjectRow projectRow = (ProjectRow)dataRow;
		String guid = projectRow.getId().getGuid();
		if (mIncludeHierarchyPath) {
			// The path lists ancestor titles from the top down, joined by the configured
			// separator, and leaves out the project's own title; a project the cache cannot find
			// gives an empty string.
			String hierarchyPath = ProjectHierarchyCache.getProjectHierarchyPathString(guid);
			projectRow.setHierarchyPath(hierarchyPath);
		}
		if (mIncludeParentProjectId) {
			CoreService coreService = ServiceUtil.getCoreService();
			String parentId = coreService.getPrimaryParent(guid);
			// With no primary parent, the row's parent id is left as it was.
			if (parentId != null) {
				ProjectKey parentProjectKey = new ProjectKey (parentId);
				projectRow.setParentProjectId(parentProjectKey);
			}
		}
		return true;
	}
}
