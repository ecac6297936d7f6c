/*
 * Handles the My Projects page. It requires a logged-in user, records whether project
 * categorization is enabled for the current session, and forwards to the mapping's "view" target.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * My Projects list
 *
 */
public class MyProjectsAction
    extends AbstractAction {

  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
      HttpServletRequest request, HttpServletResponse response)
      throws RBACPermissionDeniedException , InvalidUsernameException {

    requireUserLoggedIn();

    final CategorizationService catApi = ServiceUtil.getCategorizationService();
    // The result is stored as isProjectCategoriesEnabled for the view to read. The check runs with
    // the current user's session key.
    request.setAttribute("isProjectCategoriesEnabled",
        catApi.isCategorizationEnabled(new UserSessionKey[] {getSessionKey()}));

    // The forward is looked up directly on the mapping, and this is the only outcome of the
    // action.
    return actionMapping.findForward("view");
  }

}
