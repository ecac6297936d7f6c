/*
 * Shows the system log file listing. After a global view permission check, it sets the navigation
 * attributes and reads the files in the configured log directory into a map for the view. Any
 * exception while reading sends the request to the "error" forward.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Lists the system log files.
 *
 */
public class ListLogFileAction extends AbstractAction {

	public ActionForward protectedExecute(
		ActionMapping actionMapping,
		ActionForm actionForm,
		HttpServletRequest request,
		HttpServletResponse response)
		throws InvalidUrlException, RBACPermissionDeniedException {

		// The permission check runs before any attribute is set or the file system is read.
		requireGlobalViewPerm();

		request.setAttribute("selectedLink", "systemLogs");
		// The super-user flag decides whether the system tools are offered alongside the logs.
		request.setAttribute("sysTools", isSuperUser());
		request.setAttribute(
			"showCustomEventHandlersLink",
			isCustomEventHandlersEnabled());

		// On any exception the error forward is returned instead of the listLogFile page.
		try {
			SfConfiguration config = SfConfiguration.getConfiguration();
			// The log directory comes from the global configuration, not from request input.
			Map directoryList = DownloadLogFile.getLogFiles(config.getLogDir());
			request.setAttribute("logFileDir", directoryList);
		}
		catch (FileNotFoundException e) {
			// TODO: Set appropriate message
			return findForward(actionMapping, "error");
		}
		catch (IOException e) {
			// TODO: Set appropriate message
			return findForward(actionMapping, "error");
		}
		catch (Exception e) {
			// TODO: set appropriate message
			return findForward(actionMapping, "error");
		}
		// Reached only when the configuration and the directory read both succeed.
		return findForward(actionMapping, "listLogFile");
	}
}
