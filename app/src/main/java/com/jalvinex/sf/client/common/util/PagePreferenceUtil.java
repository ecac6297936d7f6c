package com.jalvinex.sf.client.common.util;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

public class PagePreferenceUtil {

	/**
	 * To find report is enabled for particular project or not
	 * 
	 * @param projectPath
	 * @return boolean
	 */
	public static boolean isReportEnabled(ProjectPath projectPath) {
		// Any failure yields false. This includes no request session, an unknown project, or a
		// missing toolbar preference.
		boolean isReportEnabled = false;
		try {
			CoreService coreService = ServiceUtil.getCoreService();
			UserSessionKey sessionKey = SessionManager
					.getUserSessionKey(SfActionServlet.getRequest()
							.getSession());
			FolderKey projectRoot = coreService.getFolderKey(projectPath
					.getRootFolderPath(), new UserSessionKey[] { sessionKey });
			ProjectToolbarPreference toolPref = (ProjectToolbarPreference) coreService
					.getPreferenceValue(ProjectType.getType(), null,
							projectRoot, "ProjectToolbar",
							new UserSessionKey[] { sessionKey });
			// The project toolbar's "reports" entry decides the result.
			isReportEnabled = toolPref.get("reports");
		} catch (Exception e) {
			// Nothing to do
		}
		return isReportEnabled;
	}

	/**
	 * To find report is enabled for particular project or not
	 * 
	 * @param projectPathString
	 * @return boolean
	 */
	public static boolean isReportEnabled(String projectPathString) {
		// The string is parsed into a ProjectPath, and lookup failures give false as above.
		return isReportEnabled(new ProjectPath(projectPathString));
	}
}
