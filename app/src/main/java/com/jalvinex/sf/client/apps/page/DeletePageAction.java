/*
 * Handles a request to delete one page. It loads the page, checks delete permission on the page's
 * parent folder, and, on a submitted request, deletes the page unless it is the project home page.
 * The page data is fetched first so that its title can still go into the success message after
 * deletion. A bad path or a missing page ends on the project's error forward. After deleting, it
 * publishes the key in the deletedKey request attribute, clears a page clipboard, and picks the
 * success forward from the parent folder's depth.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.page.CannotDeleteHomePageException;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.PageApplication;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeletePageAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException, VersionMismatchException, CannotDeleteHomePageException {
        requireUserLoggedIn();
        try {
            PageService pages = ServiceUtil.getPageService();
            // The current folder key is cast to a page key, so this action works only when invoked
            // on a page's own folder.
            PageKey pageKey = (PageKey) getFolderKey();
            PageDO pageData = pages.getPageData(pageKey, getSessionKey());
            // Pages directly under the page application folder need the application folder's delete permission
            FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(getProjectPath());
            // This is the default for pages nested under another page; it is swapped for the
            // application folder's operation only when the parent is the page application folder
            // itself.
            Operation operation = PageType.CATEGORY_DELETE.DELETE_PAGE;
            FolderPath parentPath = getFolderPath().getParentFolderPath();
            if (pageAppFolderPath.equals(parentPath)) {
                operation = PageAppFolderType.CATEGORY_DELETE.DELETE_PAGE;
            }
            // The check runs against the parent folder path, so rights on the folder that holds
            // the page decide whether it may be removed.
            AccessControl.checkPermission(request, operation, parentPath);
            if (isSubmitted()) {
                // The home page is refused here with a session message, and the user is sent back
                // to the page's own folder with the error forward.
                if (!pages.isHomePage(pageKey, getSessionKey())) {
                    String pageName = pageData.getTitle();
                    pages.deletePage(pageKey, getSessionKey());
                    // The key is published as a one-element array under the same attribute name
                    // that the content structure editor fills with every page it deleted.
                    request.setAttribute("deletedKey", new ObjectKey[]{pageKey});
                    RequestProcessor.setProjectPath(request, getProjectPath());
                    if (ClipboardUtil.isClipboardObjectPageType(request)) {
                        // After successfully deleting a page we must remove it from the clipboard,
                        // if it is currently there!
                        HttpSession session = SessionManager.getSession(request);
                        session.removeAttribute("_clipboard");
                    }
                    SessionMessages.addSessionMessage(request, "page", "delete_page.success", pageName);
                    // if parent is top level then use the default success forward, else go to parent folder
                    if (!parentPath.getParentFolderPath().isRootFolder()) {
                        return findForward(mapping, parentPath, "success");
                    }
                    return findForward(mapping, "success");
                } else {
                    SessionMessages.addSessionMessage(request, "page", "delete_page.error.cannot_delete_homepage");
                    return findForward(mapping, getFolderPath(), "error");
                }
            } else {
                // A request that was not submitted gets the 405 error message and nothing is
                // deleted.
                SessionMessages.addSessionMessage(request, "common", "error.405.message");
                return findForward(mapping, "error");
            }
        } catch (InvalidPathException ipe) {
            SessionMessages.addSessionMessage(request, "page", "delete_page.doesnt.exist.error");
            return findForward(mapping, getProjectPath(), "error");
        } catch (NoSuchObjectException e) {
            SessionMessages.addSessionMessage(request, "page", "delete_page.doesnt.exist.error");
            return findForward(mapping, getProjectPath(), "error");
        }
    }
}
