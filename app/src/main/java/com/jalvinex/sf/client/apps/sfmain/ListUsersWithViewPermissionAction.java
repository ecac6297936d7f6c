/*
 * Popup that lists the users holding the "view.view" operation on the object at the request path.
 * It resolves the path to an object key, finds the operation on the requested object type, asks
 * the access control service for the users, and forwards the list to "list".
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows the list of users who have view permission for some asset.
 */
public class ListUsersWithViewPermissionAction extends AbstractPopupAction {

    public ActionForward executePopup(ActionMapping mapping, ActionForm actionForm,
                                      HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException {
        // The object key is resolved from the request path under the caller's session, and the
        // same session key is passed again to the permission query.
        ObjectKey key = getCoreService().getObjectKey(getPath(), new UserSessionKey[]{getSessionKey()});
        ObjectType objectType = getRequestedObjectType();
        // The operation is looked up by name on the requested object type, so the same popup
        // serves any type that defines "view.view".
        Operation operation = objectType.findOperationByName("view.view");
        UserList userList = getAccessControlService().listUsersWithPermissionOnObject(key,
                operation, false, true, true, false, true, true, new UserSessionKey[]{getSessionKey()});
        // The view reads the result under the attribute name "userList".
        request.setAttribute("userList", userList);
        return findForward(mapping, "list");
    }
}
