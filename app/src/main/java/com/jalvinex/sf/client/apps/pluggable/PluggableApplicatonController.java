/*
 * Prepares the page listing the pluggable applications linked to a project. Under the caller's
 * session it fetches all site-level components and the components linked to the current project,
 * and rethrows lookup and permission failures as system errors. It then works out whether anything
 * is left to add, and stores that flag and the project list as request attributes. The project
 * list is also registered as a data list, with filtering turned off, for the view to render.
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class PluggableApplicatonController implements Controller {

	public void perform(ComponentContext componentContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws ServletException, IOException {

		UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
		// The project key comes from the request held by the servlet, not from the request passed
		// to this method.
		ProjectKey projectKey = RequestUtil.getProjectKey(SfActionServlet.getRequest());
		PluggableService plugComp = ServiceUtil.getPluggableService();

		PluggableComponentList<PluggableComponentRow> siteApps = null;
		LinkPluggableComponentList<LinkPluggableComponentRow> projApps = null;
		try {
			siteApps = plugComp.listPluggableComponents(new UserSessionKey[]{sessionKey});
			projApps = plugComp.listPluggableComponents(projectKey, new UserSessionKey[]{sessionKey});

		}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}

		ArrayList<PluggableComponentKey> existingApps = new ArrayList<PluggableComponentKey>(projApps.getColumnCount());
		// Holds the ids of components already linked to the project, taken from the list's "id"
		// column, so that site apps not yet added can be spotted.
		existingApps.addAll(projApps.getColumnList("id"));

		//Check if there is an enabled site app that is not already used in the project.
		boolean disableAdd = true;
		// Adding stays disabled unless the scan finds an enabled site app that is not linked yet.
		// For example, site apps A (enabled, linked) and B (disabled) leave the flag true, while
		// an enabled, unlinked C sets it false and ends the scan.
		for (PluggableComponentRow row : siteApps) {
			if (row.getEnabled() && !existingApps.contains(row.getId())) {
				disableAdd = false; 
				break;
			}
		}

		request.setAttribute("disableAdd", disableAdd);

		request.setAttribute("linkPlugComponents", projApps);

		DataListUtil.prepareDataList(request, "pluggablecomponent", "linkPlugComponents", projApps);
		FilterManager.disableFiltering(request);

	}

}
