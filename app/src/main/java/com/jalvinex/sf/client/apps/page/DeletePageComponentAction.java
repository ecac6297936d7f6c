/*
 * Deletes one page component on a submitted request, after a permission check for the
 * delete-component operation. It then reports success with a message that names the component's
 * type and, when it has one, its title. The type label normally comes from the page message
 * bundle, keyed by component type. Integrated application components instead use the name of the
 * pluggable application found through their intAppLink setting. The component data is read before
 * deletion so that the title and type are still available for the message.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageComponentSettingDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeletePageComponentAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException {
        requireUserLoggedIn();
        try {
            PageService pages = ServiceUtil.getPageService();
            PageComponentKey pageCompKey = (PageComponentKey) getItemKey();
            // The component is loaded before the permission check, so a NoSuchObjectException here
            // ends in the doesn't-exist error rather than a permission failure.
            PageComponentDO pageComponent = pages.getPageComponentData(pageCompKey, getSessionKey());
            AccessControl.checkPermission(request, PageType.CATEGORY_DELETE.DELETE_PAGE_COMPONENT);
            if (isSubmitted()) {
                String title = pageComponent.getTitle();
                // The key is built from the component type, so for a type named Foo the label
                // comes from page.component.types.Foo.
                String type = MessageUtil.renderString(request, "page", "page.component.types." + pageComponent.getComponentType());
                // Integrated application components are named after their pluggable application
                if (pageComponent.getComponentType().equals("IntegratedApplication")) {
                    // An application named "Tracker " yields "Tracker component"; with no
                    // intAppLink setting, the helper returns an empty name and the label is just "
                    // component".
                    type = displayIntegratedAppName(pageComponent).trim() + " component";
                }
                pages.deletePageComponent(pageCompKey, getSessionKey());
                // An empty title selects the message variant that names only the type; otherwise
                // both type and title are passed as message arguments.
                if (title.equals("")) {
                    SessionMessages.addSessionMessage(request, "page", "delete_page_component.success.notitle", type);
                } else {
                    SessionMessages.addSessionMessage(request, "page", "delete_page_component.success.title", new String[]{type, title});
                }
                return findForward(mapping, "success");
            } else {
                SessionMessages.addSessionMessage(request, "common", "error.405.message");
                return findForward(mapping, "error");
            }
        } catch (InvalidPathException ipe) {
            SessionMessages.addSessionMessage(request, "page", "delete_page_component.doesnt.exist.error");
            return findForward(mapping, getFolderPath(), "error");
        } catch (NoSuchObjectException e) {
            SessionMessages.addSessionMessage(request, "page", "delete_page_component.doesnt.exist.error");
            return findForward(mapping, getFolderPath(), "error");
        }
    }

    /**
     * Scans the component's settings for the first intAppLink entry and resolves its value to an
     * integrated application id. It then reads that pluggable application's data and returns its
     * name. When no such setting exists, it returns an empty string.
     */
    private String displayIntegratedAppName(PageComponentDO pageCompDO)
            throws NoSuchObjectException {
        Iterator it = pageCompDO.getSettings().iterator();
        PluggableService plugCompObj = ServiceUtil.getPluggableService();
        while (it.hasNext()) {
            PageComponentSettingDO pageSetDO = (PageComponentSettingDO) it.next();
            if (pageSetDO.getSettingKey().equals("intAppLink")) {
                String plugId = plugCompObj.findIntegratedAppIdByLinkId(pageSetDO.getSettingValue(), getSessionKey());
                PluggableComponentDO compDO = plugCompObj.getPluggableAppData(new PluggableComponentKey(plugId), getSessionKey());
                return compDO.getName();
            }
        }
        return "";
    }
}
