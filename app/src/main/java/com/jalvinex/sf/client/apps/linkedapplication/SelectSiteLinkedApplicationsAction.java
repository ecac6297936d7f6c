/*
 * Handles a submit from the site-wide linked-application selection list, with permission checks
 * that stack by action. Every request needs site-wide view permission, and a submit with a
 * selection also needs site-wide edit permission before the mode is read. A delete additionally
 * calls requireGlobalEditPerm, removes each selected application, adds a success message and
 * returns to the page that submitted the form. "edit" forwards with the first selected id, and no
 * submit or selection returns to the list on the "sitelinkedapp" tab.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Select Site Wide Linked Application to edit or delete.
 */
public class SelectSiteLinkedApplicationsAction extends AbstractAction {

    // Constants
    public static final String DELETE = "delete";
    public static final String EDIT = "edit";

    /**
     * @see AbstractAction#protectedExecute
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException, VersionMismatchException {

        // -- Permission check:
        AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_VIEW.VIEW_SWLA);
        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        // -- Get the parameters:
        String submitMode = getSubmittedValue();
        String[] linkedApplicationIds = ListSelectUtil.getSelectedItems(request);
        // - verify valid submit
        if (isSubmitted() && linkedApplicationIds.length > 0) {
            // - Execute:
            AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_EDIT.EDIT_SWLA);
            // By this point both VIEW_SWLA and EDIT_SWLA have passed; any mode other than delete
            // or edit throws SfSystemException.
            if (submitMode.equals(DELETE)) {
                // - to delete:
                requireGlobalEditPerm();
                for (int i = 0; i < linkedApplicationIds.length; i++) {
                    // - construct linkedApplication key
                    String linkedApplicationId = linkedApplicationIds[i];
                    // Each id is deleted in its own call, so an exception mid-loop leaves earlier
                    // deletions done and skips both the message and the return to the submitting
                    // page.
                    LinkedApplicationKey linkedApplicationKey = new LinkedApplicationKey(linkedApplicationId);
                    linkedApplications.deleteLinkedApplication(linkedApplicationKey, new UserSessionKey[]
                            { getSessionKey() });
                }
                // -- Add a session message
                SessionMessages.addSessionMessage(request, "linkedapplication",
                                                  "delete_linked_application.message.success",
                                                  new Integer(linkedApplicationIds.length));

                // After a delete, control goes back to the URL of the page that submitted the
                // form, not to the "list" forward used below.
                String returnUrl = ListSelectUtil.getSubmitterURL(request);
                return findURL(returnUrl);
            } else if (submitMode.equals(EDIT)) {
                // - to edit:
                Map params = new HashMap();
                // The edit page receives only the first selected id as its "id" parameter; any
                // other selections are ignored.
                params.put("id", linkedApplicationIds[0]);
                return findForward(actionMapping, "edit", params);
            } else {
                // -- It's not a valid submit!
                throw new SfSystemException("Unsupported operation");
            }
        }
        // -- Return to the list without doing anything
        Map params = new HashMap();
        // Reached only when there was no submit or no selection; nothing is changed and the site
        // linked-application tab is reopened.
        params.put("selectedTab", "sitelinkedapp");
        return findForward(actionMapping, "list", params);
    }
}
