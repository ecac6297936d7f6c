/*
 * Prepares the request for a page that posts back to a stored return location. It looks up
 * returnUrlKey in the session's smart-return map and exposes that entry's URL and parameters as
 * the returnUrl and hiddenFields request attributes. If the key is missing, blank or unknown, it
 * queues a success message instead and points returnUrl at the tracker's artifact list with no
 * hidden fields. Either way it forwards to "success".
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.SmartReturnManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Purpose: Sets up the return URL and hidden form parameters for following a
 * stored return link; falls back to the artifact list.
 * 
 */
public class FollowLinkAction extends AbstractAction {

	/**
	 * Executes the action
	 *
	 * @param mapping ActionMapping
	 * @param form ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 *
	 * @return The forward for the request
	 */
	@Override
	public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                                      HttpServletResponse response) {
		String key = request.getParameter("returnUrlKey");
		Map allObjects = getSmartReturnMapFromSession(request);

		if ((key != null) && !"".equals(key.trim()) && (allObjects.get(key) != null)) {
			SmartReturnManager manager =
			    (SmartReturnManager)allObjects.get(key);
			Map params = manager.getParameters();
			String returnUrl = manager.getUrl();
			
			// Only for team-view URLs is the first teamId value appended as a query string: teamId
			// ["t1", "t2"] gives "...?teamId=t1". A teamId that is not a String[] leaves the URL
			// unchanged.
			if (returnUrl.contains("sf/teams/do/viewTeam/") && params != null && 
					params.get("teamId") != null ) {
				Object idObj = params.get("teamId");
				if(idObj instanceof String[]) {
					String[] teamId = (String[])idObj;
					if (teamId.length > 0) {
						returnUrl = returnUrl +"?teamId="+ teamId[0];
					}
				}
			}
			request.setAttribute("hiddenFields", params);
			request.setAttribute("returnUrl", returnUrl);
			
			if (request.getParameter("_message") != null) {
				// When the entry has no parameters, a new map replaces the null hiddenFields
				// attribute set above, so the message can still be carried.
				if (params == null) {
					params = new HashMap();
					request.setAttribute("hiddenFields", params);
				}
				params.put("_message", new String[]{Encoder.encodeUrlParam(request.getParameter("_message"))});
			}
		} else {
			// Set the message
			SessionMessages.addSessionMessage(request, "tracker", "view.artifact.save.message.success");

			String listArtifacts = UiUtil.generateUrl(request.getContextPath(), "/tracker",
			        "/do/listArtifacts", RequestUtil.getRequestPath(request), null);

			request.setAttribute("returnUrl", listArtifacts);
			request.setAttribute("hiddenFields", new HashMap());
			
			if (request.getParameter("_message") != null) {
				// On this path the message goes in its own request attribute rather than in
				// hiddenFields.
				request.setAttribute("_message", Encoder.encodeUrlParam(request.getParameter("_message")));
			}			
		}		
		return findForward(mapping, "success");
	}

}
