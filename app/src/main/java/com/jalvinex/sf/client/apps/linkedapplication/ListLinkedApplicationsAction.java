/*
 * Lists the current project's linked applications for users who hold the project admin permission.
 * Licensing is ignored in the check, and a failed check throws an RBAC denial before any data is
 * read. The service returns the project's applications for the caller's session. The result is
 * registered with the shared data-list utility under the name linkedapplication and the attribute
 * linkedApplications, with filtering turned off. Control then goes to the list forward.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles the list_linked_applications event.
 */
public class ListLinkedApplicationsAction extends AbstractAction {

    /**
     * Handles the list_linked_applications event.
     *
     * @param actionMapping
     *            the Struts <code>ActionMapping</code> object for this object.
     * @param actionForm
     *            the Struts <code>ActionForm</code>
     * @param request
     *            the <code>HttpServletRequest</code> object
     * @param response
     *            the <code>HttpServletResponse</code> object
     * @return the Struts <code>ActionForward</code> object.
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
            RBACPermissionDeniedException {
        // The check uses the general project admin permission with licensing ignored, not a
        // linked-application permission.
        if (!AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.ADMIN, getProjectPath())) {
            throw new RBACPermissionDeniedException();
        }

        LinkedApplicationService linkedApp = ServiceUtil.getLinkedApplicationService();
        // The service takes an array of session keys, so the caller's key is wrapped in a
        // one-element array.
        LinkedApplicationList linkedApplications = linkedApp.listLinkedApplications(getProjectKey(),
                new UserSessionKey[] {getSessionKey()});
        // The cast assumes the returned list is also a DataList; the name and attribute given here
        // are what the view reads the listing under.
        DataListUtil.prepareDataList(request, "linkedapplication", "linkedApplications", (DataList) linkedApplications);
        // Filtering is turned off for this request after the list has been prepared.
        FilterManager.disableFiltering(request);
        // The list forward is used directly, with no tab parameter.
        return findForward(actionMapping, "list");
    }
}
