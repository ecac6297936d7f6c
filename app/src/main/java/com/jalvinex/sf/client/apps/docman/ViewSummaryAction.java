/*
 * Redirects the request to the document listing for the current project instead of rendering a
 * page. The target is the folder named root under the project's document application folder.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderPath;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that redirects to the default view document url
 *
 */
public class ViewSummaryAction extends AbstractAction {


	/**
	 * (non-Javadoc)
	 * 
	 * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward protectedExecute(
			final ActionMapping mapping,
			final ActionForm form,
			final HttpServletRequest request,
			final HttpServletResponse response)
			throws RBACPermissionDeniedException, IOException {
		// The application folder comes from the project in the current request, so each project
		// gets its own redirect target.
		FolderPath appPath = DocManApplication.getApplicationFolder(getProjectPath());
        FolderPath rootPath = new FolderPath(appPath, "root");
        // The folder path string is appended to a fixed listing prefix.
        response.sendRedirect("/ctf/documents/list/" + rootPath.toStringFolderPath());
        // Returning null tells Struts the response is already handled, so no forward is processed.
        return null;
	}
}
