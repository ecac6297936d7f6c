package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class represents the parent of all Paste Actions.  It provides functionality
 *  common to all Paste Actions.
 */
public abstract class PasteInterProjectAction extends AbstractPopupAction {

    /**
     * Submit values for the paste popup. Only CONFIRM_BEFORE_PASTE is compared in executePopup;
     * other submitted values lead to a paste only when the clipboard marks a paste action.
     */
    public static final String VERIFY_BEFORE_PASTE = "verifyBeforePaste";
    public static final String CONFIRM_BEFORE_PASTE = "confirmBeforePaste";
    /**
     * Only REASSIGN_TO_NEW_USER is compared in executePopup. Any other reassignTo value assigns
     * pasted items to the current user.
     */
    public static final String REASSIGN_TO_NEW_USER = "reassignToNewUser";
    public static final String REASSIGN_TO_MYSELF = "reassignToMyself";

    /**
     * Handles the reassignment, paste and pre-paste verification steps.
     */
    @Override
    public ActionForward executePopup(ActionMapping actionMapping,
                                      ActionForm actionForm,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
            throws RBACPermissionDeniedException,
                   NoSuchObjectException,
                   InvalidUsernameException {

        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        PasteInterProjectForm form = (PasteInterProjectForm)actionForm;
        String submitMode = getSubmittedValue();

        // A submitted request needs the subclass's create permission. Without it, or when the
        // submit value is neither the confirm step nor a paste, the user goes back to the list
        // view.
        if (isSubmitted()) {
            Operation pastePermission = getCreateItemPermission();
            if (AccessControl.hasPermission(request, pastePermission)) {
                if (submitMode.equals(CONFIRM_BEFORE_PASTE)) {
                    //Determine the user the pasted items are assigned to and pass it on to the final page

                    String newAssignee = "";
                    //User has requested to assign all pasted items to the selected user
                    if (form.getReassignTo().equals(REASSIGN_TO_NEW_USER)) {
                        // Resolves the selected user's identifier to a username with the caller's
                        // session. The name reaches the finish page as the clipboard parameter
                        // "newAssignedUser".
                        newAssignee = getUserService().getUsername (form.getReassignedUser(), new UserSessionKey[] {sessionKey}) ;
                    }
                    //User has requested to assign all pasted items to himself
                    else {
                        newAssignee = getUserName();
                    }

                    ClipboardUtil.setClipboardParam(request, "newAssignedUser", newAssignee);
                    return findForward(actionMapping, "pasteFinish");
                }
                else if (ClipboardUtil.isPasteAction(request)){
                    // The paste runs only when the clipboard marks a paste action. Afterwards the
                    // finish page gets the session message key, so key abc becomes "_message=abc",
                    // for linking to the pasted item.
                    doPaste(request);

                    //The user is presented with a link leading to the item pasted, in a popup message
                    String messageKey = SessionMessages.getMessageKey(request);
                    String messageKeyParam = "_message=" + messageKey;
                    request.setAttribute("messageKeyParam", messageKeyParam);

                    // Separates this forward from the confirm step, which reaches the same
                    // "pasteFinish" page without this attribute.
                    request.setAttribute("pasteComplete", Boolean.TRUE);

                    return findForward(actionMapping, "pasteFinish");
                }
           } else {
                SessionMessages.addCommonSessionMessage(request, "paste.permission-denied.error");
            }

            return findForward(actionMapping, "viewList");

        }

        //Determine whether the users the copied objects are assigned to have sufficient access in the new context

        //Get the currently copied objects from the clipboard
        ObjectKey[] key = ClipboardUtil.getObjectKeys(request);

        //count how many members cut objects are currently assigned to, but would not have sufficient access to in the new context
        int invalidAssignees = 0;

        // When not submitted, counts clipboard items whose current assignee lacks the assign
        // permission in the target folder. Empty and "nobody" assignees are never counted.
        for (int i = 0 ; i < key.length; i++){
            try{
                // Called only to confirm the item still exists. A NoSuchObjectException skips the
                // item, so it is neither checked nor counted.
                getCoreService().getObjectPath (key[i], new UserSessionKey[] {sessionKey}) ;
                String assignee = getItemAssignedTo (key[i]);
                if (!StringUtil.isEmpty (assignee) && !"nobody".equals(assignee)) {
                    if (!getAccessControlService ().hasGeneralPermission (assignee, getProjectPath(), getAssignedToPermission(), getFolderPath (), new UserSessionKey[] {sessionKey})) {
                        invalidAssignees++;
                    }
                }
            }
            catch (NoSuchObjectException e) {
                //Do nothing
            }
        }

        request.setAttribute("invalidAssignees" , new Integer (invalidAssignees));

        //Pass nobody user to jsp to determine if its necessary to allow the "Nobody" option in the pull down box
        UserDO nobodyUserData = getUserService ().getNobodyUserData (new UserSessionKey[] { getSessionKey () });
        String nobodyUserId = nobodyUserData.key ().getGuid ();
        request.setAttribute ("nobodyUserId", nobodyUserId);

        //There are items assigned to members that wouldn't have suffient access to the new context
        //Allow the user to inspect the list of users that have the required permission


        if (invalidAssignees > 0) {
            //Pass the operation that is required to be assigned items in the new context
            request.setAttribute("assignedToOperation", getAssignedToPermission());


            // Any invalid assignee sends the user to the reassign page with the users who hold the
            // assign permission in the target folder. With none, the flow goes straight to the
            // finish page.
            UserList userList = getAccessControlService().listUsersWithGeneralPermissionNoDefaultAccess(getAssignedToPermission(), getFolderPath (), new UserSessionKey[] {sessionKey});
            request.setAttribute("memberList", userList);

            return findForward(actionMapping, "pasteReassign");
        }

        return findForward(actionMapping, "pasteFinish");

    }

    /**
     * Subclasses supply the item type's permissions, the assignee lookup and the paste itself. An
     * empty or "nobody" assignee from getItemAssignedTo counts as unassigned.
     */
    protected abstract Operation getCreateItemPermission ();
    protected abstract Operation getAssignedToPermission();
    protected abstract String getItemAssignedTo (ObjectKey objKey);
    protected abstract void doPaste (HttpServletRequest request);
}
