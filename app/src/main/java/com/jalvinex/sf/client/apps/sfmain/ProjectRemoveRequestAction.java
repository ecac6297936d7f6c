package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * ProjectRemoveRequestAction
 */
public class ProjectRemoveRequestAction extends AbstractAction {

    public static final String USERNAME_PARAM = "username";

    public ProjectRemoveRequestAction() {
        super();
    }

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws InvalidUsernameException {

        ActionErrors errors = new ActionErrors();
        String userName;

        // see if the user name is passed in global context
        String[] globalContext = getGlobalContext();
        // The user name comes from the first source that is present: global context element 1,
        // then the "username" parameter, then the "username" request attribute, then the current
        // user.
        if ((globalContext != null) && (globalContext.length > 1)) {
            userName = globalContext[1];
        } else {
            // see if user name is passed as request parameter
            String userNameParam = request.getParameter(USERNAME_PARAM);

            // see if the user name is a request attribute
            Object userNameAttr = null;
            // The attribute is read only when the parameter is absent, so the parameter always
            // takes precedence.
            if (userNameParam == null) {
                userNameAttr = request.getAttribute(USERNAME_PARAM);
            }

            if (userNameParam != null) {
                userName = userNameParam;
            } else if (userNameAttr != null) {
                userName = (String) userNameAttr;
            } else {
                // get the user name from the context
                userName = getUserName();

                // if the username is nobody then
                // return nothing
                if ("nobody".equals(userName)) { //$NON-NLS-1$
                    // The "nobody" user counts as having no user name, which leads to the no_user
                    // error below.
                    userName = null;
                }
            }
        }

        // A null or empty name adds an error but processing continues, and the forward is the same
        // either way.
        if (userName == null || userName.length() <= 0) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("view_user.error.no_user")); //$NON-NLS-1$
        } else {
            UserDO userData = getUserService().getUserData(userName, new UserSessionKey[] { getSessionKey() });
            request.setAttribute("userData", userData); //$NON-NLS-1$
        }
        // see if you need to make a different request
        String r = request.getParameter("r");
        if (r != null && r.equals("m")) {
            request.setAttribute("returnTo", "myPage");
            String referer = request.getHeader("referer");
            // indexOf > 0 needs "/projects" somewhere after the first character, as it is in an
            // absolute referer URL.
            if (referer != null && referer.indexOf("/projects") > 0) {
                request.setAttribute("keepProject", "true");
            }
        }
        // Report any errors we have encountered
        saveErrors(request, errors);
        HttpSession session = request.getSession();
        // The name, which may be null, is stored in both the session and the request.
        session.setAttribute(USERNAME_PARAM, userName);
        request.setAttribute(USERNAME_PARAM, userName);

        return findForward(mapping, "addComment"); //$NON-NLS-1$

    }
}
