/*
 * Moves one page component a single position up or down within its page's display order. The
 * request's "dir" parameter picks the direction, the item key names the component and the folder
 * key names the page. The page's component array is fetched, the target is swapped with its
 * neighbour, and the whole array goes back to the page service as the new order. The service is
 * called only when a swap happened, but the request always gets a "success" status and returns to
 * the input forward.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for responding to a request to reorder page components.
 */
public class ReorderComponentAction extends AbstractAction {
    /** The direction to reorder. */
    private static final String REORDER_DIRECTION_ID = "dir";

    /** The "up" direction indicator string. */
    private static final String REORDER_DIRECTION_UP = "up";

    /**
     * The request attribute holding the status of the reorder action.
     */
    private static final String REORDER_STATUS = "outStatus";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
            RBACPermissionDeniedException, VersionMismatchException {
        PageService pageApp = ServiceUtil.getPageService();

        // Check the permission to create a component on the Page.
        if (!AccessControl.hasPermission(request, PageType.CATEGORY_CREATE.CREATE_PAGE_COMPONENT,
                getFolderPath())) {
            throw new RBACPermissionDeniedException();
        }

        // Determine the direction in which to reorder the component.
        String reorderDirection = request.getParameter(REORDER_DIRECTION_ID);
        // Any value other than exactly "up", including a missing parameter, means move down.
        boolean moveUp = REORDER_DIRECTION_UP.equals(reorderDirection);

        // Get the comps and reorder them.
        UserSessionKey sessionKey = getSessionKey();
        PageDO pageDO = pageApp.getPageData((PageKey) getFolderKey(), new UserSessionKey[] { sessionKey });
        PageComponentDO comps[] = pageDO.getComponents();

        // Example: with order [A, B, C] and target B, moving up gives [B, A, C] and moving down
        // gives [A, C, B].
        PageComponentKey targetCompId = (PageComponentKey) getItemKey();
        boolean reorder = false;
        for (int i = 0; i < comps.length; i++) {
            PageComponentDO comp = comps[i];
            if (targetCompId.equals(comp.key())) {
                if (moveUp) {
                    // A component already first cannot move up; the loop then keeps scanning
                    // without a swap, so reorder stays false.
                    if (i != 0) {
                        PageComponentDO tempComp = comps[i - 1];
                        comps[i - 1] = comp;
                        comps[i] = tempComp;
                        reorder = true;
                        break;
                    }
                } else {
                    // Likewise, the last component cannot move down.
                    if (i != comps.length - 1) {
                        PageComponentDO tempComp = comps[i + 1];
                        comps[i + 1] = comp;
                        comps[i] = tempComp;
                        reorder = true;
                        break;
                    }
                }
            }
        }

        // Only reorder if some reordering actually happened.
        if (reorder) {
            // The full swapped array is passed, so the service receives the complete new order and
            // not just the two moved entries.
            pageApp.setComponentDisplayOrder(pageDO.key(), comps, new UserSessionKey[] { sessionKey });
        }

        // Set even when nothing moved, for example when the first component is asked to move up.
        request.setAttribute(REORDER_STATUS, "success");

        return findInputForward(actionMapping);
    }
}
