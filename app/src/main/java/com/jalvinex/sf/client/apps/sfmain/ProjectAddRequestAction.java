/*
 * Resolves which user the request is about, loads that user's data along with a flag saying
 * whether the current viewer may edit it, and forwards to "addComment". The username comes from
 * the global context when it holds at least two entries. Otherwise it comes from the "username"
 * request parameter, then the request attribute of the same name, and finally the logged-in user.
 * The resolved name, even when null, is then written to both the session and the request.
 */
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
import org.apache.struts.action.ActionMessages;

public class ProjectAddRequestAction extends AbstractAction {
    public static final String USERNAME_PARAM = "username";
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)

            throws InvalidUsernameException {
        ActionErrors errors = new ActionErrors();

        String username = null;
         String[] context = getGlobalContext();
         // A context of length 0 or 1 falls through to the request lookups; with two or more
         // entries the request parameter and attribute are never read.
         if (context!=null&&context.length>1)
         {
             username = context[1]; // second param in context
         }

        // else get username from parameter
         else
         {
             username = httpServletRequest.getParameter(USERNAME_PARAM);
             if (username==null)
             {
                 username = (String) httpServletRequest.getAttribute(USERNAME_PARAM);
             }
             if (username==null)
             {
                 // check if current user is logged in, and if so, use that.
                 username = getUserName();
                 // "nobody" is treated as no logged-in user, so an anonymous request with no other
                 // source ends on the error path.
                 if ("nobody".equals(username))
                 {
                     username = null;
                 }
             }
         }

        // An empty string counts the same as null: no user is loaded and only the no_user message
        // is queued.
        if ((username != null) && (username.length() > 0)) {
            UserDO userData = getUserService().getUserData(username, new UserSessionKey[]{getSessionKey()});

            httpServletRequest.setAttribute("userData", userData);
            UserDO curUserData = getUserData();
            // if current user logged in, determine if this user can be edited by that user prior to storing the "canEdit" attribute in httpServletRequest
            boolean canEdit = (curUserData != null ? (curUserData.getIsSuperUser() || username.equals(curUserData.getUsername())) : false);
            httpServletRequest.setAttribute("canEdit", canEdit);

        } else {
            errors.add(ActionMessages.GLOBAL_MESSAGE,
                    new ActionMessage("view_user.error.no_user"));

        }
        String retVal = httpServletRequest.getParameter("r");
        // Only r=m sets the return target; keepProject also needs a referer containing "/projects"
        // somewhere after its first character.
        if ("m".equals(retVal))
        {
            httpServletRequest.setAttribute("returnTo","myPage");
            String referer = httpServletRequest.getHeader("referer");

            if (referer != null && referer.indexOf("/projects") > 0)
            {
                httpServletRequest.setAttribute("keepProject", "true");
            }
        }

        // Runs on both paths; on the success path the saved collection is empty.
        saveErrors(httpServletRequest, errors);

        HttpSession session = httpServletRequest.getSession();
        // When username is null, the servlet API treats this setAttribute as removing the session
        // entry.
        session.setAttribute(USERNAME_PARAM, username);
        httpServletRequest.setAttribute(USERNAME_PARAM,username);
        return findForward(actionMapping, "addComment");
    }
}
