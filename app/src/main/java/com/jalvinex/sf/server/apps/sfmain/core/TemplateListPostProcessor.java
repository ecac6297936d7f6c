/*
 * Sets each template row's project count, the number of projects created from that template as
 * reported by the template service, when the constructor flag asks for it; otherwise rows are
 * returned unchanged, and every row is kept.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Post processor class to return the number of projects
 * that have been created from each project template
 */
public class TemplateListPostProcessor extends AbstractPostProcessor {
	private boolean mIncludeProjectCount;

	public TemplateListPostProcessor(boolean includeProjectCount) {
		mIncludeProjectCount = includeProjectCount;
	}
	
	protected boolean protectedProcessRow(DataRow dataRow) {
		ProjectRow projectRow = (ProjectRow)dataRow;
		String guid = projectRow.getId().getGuid();
		if (mIncludeProjectCount) {
			// Makes one service call per row, with an empty array of session keys.
			int count = ServiceUtil.getTemplateService().getProjectCountCreatedByTemplate(guid, new UserSessionKey[0]);
			projectRow.setProjectCount(count);
		}
		return true;
	}
}
