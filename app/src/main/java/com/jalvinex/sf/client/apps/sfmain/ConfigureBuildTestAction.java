/*
 * Struts action for the build-and-test settings page. It requires a logged-in user, marks the
 * "buildAndTest" navigation link, and copies five license flags from the user's license map into
 * request attributes before forwarding to "edit".
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for configuring BuildTest settings for the project.
 */
public class ConfigureBuildTestAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {
        requireUserLoggedIn();

        request.setAttribute("selectedLink", "buildAndTest");

        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
        // Each value is unboxed to a primitive, so the map needs an entry for each of the five
        // license types; a missing key yields null, and unboxing null throws NullPointerException.
        boolean almMode = licenseMap.get(LicenseType.ALM);
        boolean scmMode = licenseMap.get(LicenseType.SCM);
        boolean devOpsMode = licenseMap.get(LicenseType.DEVOPS);
        boolean collaborationMode = licenseMap.get(LicenseType.COLLABORATION);
        boolean trackerMode = licenseMap.get(LicenseType.TRACKERS);

        request.setAttribute("almMode", almMode);
        request.setAttribute("scmMode", scmMode);
        request.setAttribute("devOpsMode", devOpsMode);
        request.setAttribute("collaborationMode", collaborationMode);
        request.setAttribute("trackerMode", trackerMode);

        return findForward(mapping, "edit");
    }
}
