/*
 * Handles a submit from the project's linked-application selection list. With at least one row
 * selected, "delete" checks project admin permission, removes each selected application and
 * records a success message. "edit" forwards to the edit page of the first selected application,
 * and any other mode throws SfSystemException. A delete, or a request with no submit or no
 * selection, ends by forwarding to the list with the linked-applications tab selected.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.LinkedApplicationApplication;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Select Linked Applications to edit or delete.
 */
public class SelectLinkedApplicationsAction extends AbstractAction {

    // Constants
    public static final String DELETE = "delete";
    /**
     * The two submit values this action accepts; any other value, when rows are selected, throws
     * an unsupported-operation error.
     */
    public static final String EDIT = "edit";

    /**
     * @see AbstractAction#protectedExecute
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException, VersionMismatchException {
        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        // -- Get the parameters:
        String submitMode = getSubmittedValue();
        // When no rows are selected the array is empty, so nothing is changed and control falls
        // through to the list forward.
        String[] linkedApplicationIds = ListSelectUtil.getSelectedItems(request);
        String linkedApplicationId;
        LinkedApplicationKey linkedApplicationKey;
        // - verify valid submit
        if (isSubmitted() && linkedApplicationIds.length > 0) {
            // - Execute:
            if (submitMode.equals(DELETE)) {
                // The admin permission check runs once, before any application is removed, so a
                // denied user deletes nothing.
                checkGeneralPermission(getProjectPath(), ProjectType.CATEGORY_ADMIN.ADMIN);
                // - to delete:
                for (int i = 0; i < linkedApplicationIds.length; i++) {
                    // - construct linkedApplication key
                    linkedApplicationId = linkedApplicationIds[i];
                    linkedApplicationKey = new LinkedApplicationKey(linkedApplicationId);
                    // Each application is deleted in its own service call, so if one call throws,
                    // those deleted earlier stay deleted and no success message is added.
                    linkedApplications.deleteLinkedApplication(linkedApplicationKey, new UserSessionKey[]
                            { getSessionKey() });
                }
                // -- Add a session message
                SessionMessages.addSessionMessage(request, "linkedapplication",
                                                  "delete_linked_application.message.success",
                                                  new Integer(linkedApplicationIds.length));

            } else if (submitMode.equals(EDIT)) {
                // - to edit:
                FolderPath applicationPath = LinkedApplicationApplication.getApplicationFolder(getProjectPath());
                // Only the first selected id is used: with two rows selected, the second is
                // ignored. The id becomes an item name under the project's application folder.
                ItemPath linkedApplicationPath = new ItemPath(applicationPath, linkedApplicationIds[0]);
                return findForward(actionMapping, linkedApplicationPath, EDIT);
            } else {
                // -- It's not a valid submit!
                throw new SfSystemException("Unsupported operation");
            }
        }
        // -- Return to the list
        Map<String, String> params = new HashMap<String, String>();
        params.put("selectedTab", "linkedApplications");
        // Reached after a delete or when nothing was submitted or selected; the selectedTab
        // parameter reopens the linked-applications tab.
        return findForward(actionMapping, "list", params);
    }
}
