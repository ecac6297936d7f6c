/*
 * Finds users whose entries match a submitted search string and status within the current project
 * path, and exposes the results to the "find" view as parallel arrays of user names and full names
 * plus the list itself. The lookup runs only for a submitted form with a non-empty match. In every
 * other case the view is reached with none of these attributes set.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchUsersAction extends AbstractAction {

	
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                  HttpServletRequest httpServletRequest,
                                  HttpServletResponse httpServletResponse) throws InvalidPathException {
      UserSessionKey sessionKey = getSessionKey();
		
		FindUsersForm form = (FindUsersForm)actionForm;
		if (isSubmitted()) {
         String match = form.getMatch();
         String status = form.getStatus();
         // A null or empty match skips the lookup entirely; the status is passed through as given.
         if ((match != null) && (match.length() > 0)) {
            UserList userList = getUserService().findUsers(
                  match, status, getProjectPath(), new UserSessionKey[] {sessionKey});

            // Both arrays are sized from getRowCount() and filled in step through index j. So
            // username[k] and userFullName[k] always describe the same row, provided the iterator
            // yields that many rows.
            String[] username = new String[userList.getRowCount()];
            String[] userFullName = new String[userList.getRowCount()];

            int j = 0;
            for(Iterator i = userList.iterator(); i.hasNext(); ) {
               UserRow userRow = (UserRow)i.next();
               username[j] = userRow.getUsername();
               userFullName[j] = userRow.getFullName();
               j++;
            }
            httpServletRequest.setAttribute("userNameValues", username);
            httpServletRequest.setAttribute("userDisplayNames", userFullName);
            httpServletRequest.setAttribute("userList", userList);
         }
      }
      return actionMapping.findForward("find");
   }
}
