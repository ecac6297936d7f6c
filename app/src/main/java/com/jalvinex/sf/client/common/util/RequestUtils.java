/*
 * Request-scoped helpers that read the current request from SfActionServlet.getRequest() or take
 * it as a parameter, and store their results on it as attributes for pages to render. The user's
 * project list is looked up through the core service and kept under "myProjects" for the rest of
 * the request. Template details and the three kinds of role lists come from the template and RBAC
 * services. splitQuery is a standalone parser for a URL's query string.
 */
package com.jalvinex.sf.client.common.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {

	/**
	 * Attempts to retrieve project list associated with the current user from
	 * the request. If not in the request, will request it from the project
	 * service.
	 */
	public static ProjectList<ProjectRow> getUserProjectList() {
		// Users who aren't logged in get an empty list with no service call.
		if (!RequestUtil.isLoggedIn(SfActionServlet.getRequest())) {
			return new ProjectList();
		}
		try {
			ProjectList<ProjectRow> myProjects;
			// The live activity page uses an empty project list, which avoids
			// the project lookup
			if ("/liveActivity".equals(SfActionServlet.getRequest()
					.getPathInfo())) {
				myProjects = new ProjectList();
				SfActionServlet.getRequest().setAttribute("myProjects",
						myProjects);
			} else {
				// Checking the attribute first means later calls in the same request reuse the
				// list stored below instead of asking the core service again.
				if (SfActionServlet.getRequest().getAttribute("myProjects") == null) {
					myProjects = getCoreService()
							.getUserProjects(
									AbstractAction.getUserData().getUsername(),
									false, false,
									new UserSessionKey[] { AbstractAction
											.getSessionKey() });
					SfActionServlet.getRequest().setAttribute("myProjects",
							myProjects);
				} else {
					myProjects = (ProjectList) SfActionServlet.getRequest()
							.getAttribute("myProjects");
				}
			}
			return myProjects;
		} catch (InvalidUsernameException e) {
			// The method declares no checked exceptions, so an invalid username is rethrown
			// wrapped in the unchecked SfSystemException.
			throw new SfSystemException(e);
		}
	}

	public static void setProjectTemplate(String templateId) {
		boolean isTemplateDeleted = false;
		String templateTitle;
		// The marker "---" becomes the title itself with no template lookup, so isTemplateDeleted
		// stays false for it.
		if ("---".equals(templateId)) {
			templateTitle = templateId;
		} else {
			ProjectDO projectTemplateDO = ServiceUtil.getTemplateService()
					.getProjectTemplate(templateId,
							new UserSessionKey[] { AbstractAction.getSessionKey() });
			templateTitle = projectTemplateDO.getTitle();
			isTemplateDeleted = projectTemplateDO.isDeleted();
		}
		// An empty title leaves "createdByUsingTemplate" unset, while "isTemplateProjectDeleted"
		// is set in every case, false unless a looked-up template reports itself deleted.
		if (!StringUtil.isEmpty(templateTitle)) {
			// get template name and set on request with name
			// "createdByUsingTemplate"
			SfActionServlet.getRequest().setAttribute("createdByUsingTemplate",
					templateTitle);
		}
		// Scenario when a template is used to create a project and that
		// template is deleted from template library
		SfActionServlet.getRequest().setAttribute(
				"isTemplateProjectDeleted", isTemplateDeleted);
	}
	
	/**
	 * Resolves the core service
	 * 
	 * @return CoreService
	 */
	private static CoreService getCoreService() {
		return ServiceUtil.getCoreService();
	}

	/**
	 * Puts three role lists on the request: global roles and roles assigned directly to the
	 * project, each ordered by role title, and roles inherited from parent projects, ordered by
	 * project title and then role title.
	 */
	public static void setRolesOnRequest(HttpServletRequest request, ProjectPath projectPath, UserSessionKey sessionKey) {
		// Global
		RBACService rbacApi = ServiceUtil.getRBACService();
		RoleList globalRoleList =
			rbacApi.listRolesByType("Global", new UserSessionKey[] {sessionKey});
		DataListSorter dataListSorter = new DataListSorter();
		DataListComparator titleComparator = new ColumnComparator("title", true);
		dataListSorter.addComparator(titleComparator);
		dataListSorter.sort((DataList) globalRoleList);
		request.setAttribute("globalRoleList", globalRoleList);

		// Directly Assigned to this project
		RoleList roleList = rbacApi.listRolesByProject(projectPath, false,
			new UserSessionKey[] {sessionKey});
		// A fresh sorter per list keeps each list's comparators separate, while the one title
		// comparator instance is shared across all three sorts.
		dataListSorter = new DataListSorter();
		dataListSorter.addComparator(titleComparator);
		dataListSorter.sort((DataList) roleList);
		request.setAttribute("roleList", roleList);

		// Inherited from parent projects
		RoleList inheritedRoleList = rbacApi.listInheritedRolesByProject(
				projectPath, new UserSessionKey[] {sessionKey});
		dataListSorter = new DataListSorter();
		DataListComparator projectNameComparator = new ColumnComparator(
				"projectTitle", true);
		dataListSorter.addComparator(projectNameComparator); // Primary is
																// project name
		dataListSorter.addComparator(titleComparator); // Secondary is role name;
		dataListSorter.sort((DataList) inheritedRoleList);
		request.setAttribute("inheritedRoleList", inheritedRoleList);
	}	
	
	/**
	 * Decodes each pair as UTF-8 into an insertion-ordered map; a repeated name keeps its last
	 * value but its first position, so "a=1&b&a=x%20y" gives {a="x y", b=""}. The URL must carry a
	 * query, since getQuery returns null otherwise and split is then called on null.
	 */
	public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
	    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	    String query = url.getQuery();
	    String[] pairs = query.split("&");
	    for (String pair : pairs) {
	        // Only the first '=' divides the pair, so "k=a=b" yields key "k" and value "a=b".
	        int idx = pair.indexOf("=");
	        // A parameter without '=' has an empty value
	        if (idx < 0) {
	            query_pairs.put(URLDecoder.decode(pair, "utf-8"), "");
	            continue;
	        }
	        query_pairs.put(URLDecoder.decode(pair.substring(0,idx), "utf-8"), URLDecoder.decode(pair.substring(idx+1), "utf-8"));
	    }
	    return query_pairs;
	}	
}
