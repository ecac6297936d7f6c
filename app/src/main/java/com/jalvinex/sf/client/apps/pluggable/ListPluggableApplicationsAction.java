/*
 * Builds the page for adding an integrated application to the current project. It lists every
 * pluggable component and records the base URLs of those already linked to the project. It then
 * drops disabled components that are not linked and preselects the first remaining component that
 * is not yet linked. The list, the selection and the flags go to request scope and the form before
 * forwarding to "listPluggable".
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Action handler for retrieving the integrated applications that can be configured in a project
 */
public class ListPluggableApplicationsAction extends AbstractAction {


    /**
     * @see AbstractAction#protectedExecute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(
        ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws NoSuchObjectException, RBACPermissionDeniedException {

        requireUserLoggedIn();
        if (!AccessControl.isLicenseValid(getSessionKey())) {
            throw new RBACPermissionDeniedException();
        }

        // invoke the service method to retrieve all the integrated applications that can be added to a project folder
        PluggableService plugComp = ServiceUtil.getPluggableService();
        PluggableComponentList plugComponents = plugComp.listPluggableComponents(new UserSessionKey[]{getSessionKey()});

        // The data list is prepared before the unlisted rows are removed below, and filtering is
        // turned off for this listing.
        DataListUtil.prepareDataList(request, "pluggablecomponent", "plugComponents", plugComponents);
        FilterManager.disableFiltering(request);

        // get list of current integrated applications installed
        LinkPluggableComponentList existList = plugComp.listPluggableComponents(getProjectKey(), new UserSessionKey[]{getSessionKey()});
        // Both key and value are the base URL, so components are matched to project links by base
        // URL alone; equal base URLs collapse into one entry.
        Map existMap = new HashMap();
        Iterator iterator = existList.iterator();
        while (iterator.hasNext()) {
            LinkPluggableComponentRow existRow = (LinkPluggableComponentRow) iterator.next();
            existMap.put(existRow.getBaseurl(), existRow.getBaseurl());
        }

        // Remove disabled plug-ins that are not installed in the project, and select
        // the first plug-in that is not installed yet
        String selectedPlugApp = null;
        // Rows are removed through the iterator while iterating. For example, with A disabled and
        // not linked, B enabled and linked, and C enabled and not linked: A is removed, B is kept
        // but not selected, and C becomes selectedPlugApp. A disabled row that is linked is kept.
        for (Iterator<PluggableComponentRow> it = plugComponents.iterator(); it.hasNext();) {
            PluggableComponentRow row = it.next();
            if (!row.getEnabled() && !existMap.containsKey(row.getBaseurl())) {
                it.remove();
            } else if (selectedPlugApp == null && !existMap.containsKey(row.getBaseurl())) {
                selectedPlugApp = row.getId().getGuid();
            }
        }

        request.setAttribute("plugComponents", plugComponents);
        ((DynaActionForm)actionForm).set("PlugAppId", selectedPlugApp);
        // When every remaining component is already linked, selectedPlugApp stays null and adding
        // is disabled.
        request.setAttribute("disableAdd", selectedPlugApp == null);
        // The map of linked base URLs also goes to request scope.
        request.setAttribute("existMap",existMap);

        return actionMapping.findForward("listPluggable");
    }
}
