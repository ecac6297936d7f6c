/*
 * Shows all item locks and, on submission, first adds a manual lock, force-removes one, or
 * force-removes all, depending on the submitted value.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Item lock manager action.
 */
public class ItemLockManagerAction extends AbstractAction {
   public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
         HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
      // Global view permission is needed to see the list, and global edit permission is required
      // below only for changes.
      requireGlobalViewPerm();
      UserSessionKey sessionKey = getSessionKey();
      if (isSubmitted()) {
         requireGlobalEditPerm();
         DynaActionForm form = (DynaActionForm) actionForm;
         String itemKeyStr = (String) form.get("itemKey");
         // The key is read from the form's itemKey property and built before the submitted value
         // is checked.
         ArtifactKey artifactKey = new ArtifactKey(itemKeyStr);
         // Values are compared case-sensitively, so any other value changes nothing and the list
         // is still shown.
         if (getSubmittedValue().equals("add")) {
         	getCoreService().createManualItemLock(artifactKey, new UserSessionKey[] { sessionKey });
         } else if (getSubmittedValue().equals("del")) {
         	getCoreService().forceRemoveItemLock(artifactKey, new UserSessionKey[] { sessionKey });
         } else if (getSubmittedValue().equals("clear")) {
         	getCoreService().forceRemoveAllItemLocks(new UserSessionKey[] { sessionKey });
         }
      }
      // The list is loaded after any change, so the page reflects the add or removal just made.
      List itemLocks = getCoreService().getAllLocks(new UserSessionKey[] { sessionKey });
      request.setAttribute("itemLockList", itemLocks);
      return findForward(actionMapping, "list");
   }
}
