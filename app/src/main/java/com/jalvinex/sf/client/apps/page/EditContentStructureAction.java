/*
 * Serves the content structure editor for a project's pages. It first requires page admin or page
 * delete permission. On a submitted request it performs one of Cut, Paste, Delete or ApplyChanges,
 * and in every case it then rebuilds the view. Paste works out whether the moved pages become top
 * level or cross into another top-level branch, and warns after a successful paste. Delete removes
 * the selected pages one by one and skips the home page. The view loads all project pages once and
 * derives the table rows, title, tree script and paste state from that list, publishing them as
 * request attributes.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.AbstractTree;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.StaticTree;
import com.jalvinex.sf.client.util.TreeDescriptor;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.page.CannotDeleteHomePageException;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.page.PageRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.PageApplication;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditContentStructureAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {

        ProjectPath projectPath = getProjectPath();

        // Both flags are computed up front because they gate the whole action and are also handed
        // to the view at the end.
        boolean isPageAdmin = PceActionUtil.hasPageAdminPermission(request, projectPath);
        boolean hasPageDeletePermissions = PceActionUtil.hasPageDeletePermission(request, projectPath);

        // Either permission is enough to open the editor; reordering later demands admin rights as
        // well.
        if (!isPageAdmin && !hasPageDeletePermissions) {
            throw new RBACPermissionDeniedException();
        }

        FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(projectPath);
        PageService pageApp = ServiceUtil.getPageService();
        UserSessionKey sessionKey = getSessionKey();
        FolderPath pageFolderPath = getFolderPath();

        if (isSubmitted()) {

            // Only the ApplyChanges branch reads this form, for its page order.
            EditContentStructureForm form1 = (EditContentStructureForm) form;
            String action = getSubmittedValue();

            // Cut hands the selection to the shared clipboard helper, together with the page edit
            // operation and the page message keys for success and error.
            if ("Cut".equals(action)) {

                ClipboardUtil.doCutFolders((FolderType) PageType.getType(), new PageClipboardOperations(), request,
                        PageType.CATEGORY_EDIT.EDIT_PAGE,
                        "message.page.cut.success", "page",
                        "message.page.cut.error", "page");

            } else if ("Paste".equals(action)) {
                // Pasting under an ordinary page needs the page create operation; pasting into the
                // application folder itself needs the application folder's create operation
                // instead.
                Operation pasteOp = PageType.CATEGORY_CREATE.CREATE_PAGE;
                boolean isBecomingTopLevel = false;
                boolean isCrossBranch = false;
                if (pageAppFolderPath.equals(getFolderPath())) { // paste into the page application folder itself
                    isBecomingTopLevel = true;
                    pasteOp = PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE;
                } else {
                    FolderPath clipboardParentPath = ClipboardUtil.getParentFolderPathForClippboard(request);
                    // if the cut has been done from the page application folder, skip the cross branch detection
                    if (!clipboardParentPath.equals(pageAppFolderPath)) {
                        // Each side is reduced to its top-level ancestor under the application
                        // folder; different ancestors mean the pages are moving to another branch.
                        FolderPath clipboardTopLevel = getTopLevel(pageAppFolderPath, clipboardParentPath);
                        FolderPath currentTopLevel = getTopLevel(pageAppFolderPath, getFolderPath());
                        if (!clipboardTopLevel.equals(currentTopLevel)) {
                            isCrossBranch = true;
                        }
                    }
                }
                // Warnings are added only when doPaste reports success, and the becoming-top-level
                // warning takes precedence over the cross-branch warning.
                if (ClipboardUtil.doPaste(request,
                        PageType.CATEGORY_EDIT.EDIT_PAGE, PageType.CATEGORY_CREATE.CREATE_PAGE, pasteOp,
                        "message.page.paste.success", "page", null)) {
                    if (isBecomingTopLevel) {
                        SessionMessages.addSessionMessage(request, "page", "message.page.cut.warning.becoming_top_level");
                    } else if (isCrossBranch) {
                        SessionMessages.addSessionMessage(request, "page", "message.page.cut.warning.cross_branch");
                    }
                }
            } else if (action.equals("Delete")) {
                // This uses the same operation choice as the single-page delete action, but the
                // check runs against the current folder.
                Operation operation = PageType.CATEGORY_DELETE.DELETE_PAGE;
                if (pageAppFolderPath.equals(getFolderPath())) {
                    operation = PageAppFolderType.CATEGORY_DELETE.DELETE_PAGE;
                }
                AccessControl.checkPermission(request, operation, getFolderPath());
                String[] objKeyStrings = ListSelectUtil.getSelectedItems(request);
                // keys holds each selected page's key as read from its data, while deletedKeys
                // holds only the pages actually removed, so its size drives the success count.
                PageKey[] keys = new PageKey[objKeyStrings.length];
                List<PageKey> deletedKeys = new ArrayList<PageKey>();
                for (int i = 0; i < objKeyStrings.length; i++) {
                    String objKeyStr = objKeyStrings[i];
                    PageDO pageDO = pageApp.getPageData(new PageKey(objKeyStr), sessionKey);
                    keys[i] = pageDO.key();
                    // Every selected page must belong to the current project
                    if (!projectPath.equals(pageDO.getPath().getProjectPath())) {
                        // Because this is thrown inside the loop, pages earlier in the selection
                        // have already been deleted when it fires.
                        throw new RBACPermissionDeniedException(
                                "Trying to delete page from another project: " + pageDO.key().getGuid());
                    }
                    // A home page is left in place with an error message and is not counted as deleted.
                    try {
                        pageApp.deletePage(keys[i], sessionKey);
                        deletedKeys.add(keys[i]);
                    } catch (CannotDeleteHomePageException e) {
                        SessionMessages.addSessionMessage(request, "page", "delete_page.error.cannot_delete_homepage");
                    }
                }
                // Set after the loop so deletedKey holds every deleted key.
                request.setAttribute("deletedKey", deletedKeys.toArray(new PageKey[deletedKeys.size()]));
                // some pages might have been deleted that were cut and might be in the clipboard bean
                // to be safe, just clear clipboard if the type just deleted was a page
                if (ClipboardUtil.isClipboardObjectPageType(request)) {
                    HttpSession session = SessionManager.getSession(request);
                    session.removeAttribute("_clipboard");
                }
                // The count covers only pages really deleted; for example, three selected pages of
                // which one is the home page give 2.
                SessionMessages.addSessionMessage(request, "page", "message.page.delete.success", deletedKeys.size());
            } else if ("ApplyChanges".equals(action)) {
                // only page admins may reorder pages
                if (!isPageAdmin) {
                    throw new RBACPermissionDeniedException();
                }
                String pageOrder = form1.getPageOrder();
                // An empty order string is skipped below, because splitting it yields one empty id
                // rather than none.
                String[] pageIdStrs = pageOrder.split(",");
                if (pageOrder.length() != 0) {
                    // The ids arrive in their new display order; a false result from the service
                    // shows the reorder warning instead of the success message.
                    if (pageApp.setPageDisplayOrder(getCoreService().getFolderKey(pageFolderPath, sessionKey),
                            makePageKeys(pageIdStrs), sessionKey)) {
                        SessionMessages.addSessionMessage(request, "page", "edit_structure.save_changes.success");
                    } else {
                        SessionMessages.addSessionMessage(request, "page", "edit_structure.reorder.warning");
                    }
                }
            }
        }
        try {
            // Every page of the project is loaded once, and the table, title, root and tree are
            // all derived from this list.
            PageList folderList = pageApp.getProjectPages(getProjectKey(), sessionKey);
            PageRow topChild;

            // Rows for the table: the direct children of the current folder.
            PageList tableRows;
            // The first row whose parent path string is "page" supplies the root folder key and
            // path for the tree.
            topChild = getTopChild(folderList);
            tableRows = getTableRows(folderList, pageFolderPath);
            request.setAttribute("currentPagePath", pageFolderPath);
            request.setAttribute("currentPageId", getCoreService().getFolderKey(pageFolderPath, sessionKey));
            request.setAttribute("currentPageTitle", getCurrentPageTitle(pageFolderPath, folderList, request));
            request.setAttribute("folderList", folderList);
            request.setAttribute("tableRowsList", tableRows);
            request.setAttribute("childFolderCount", 0);
            // These two attributes must be set before buildPageTreeJS runs, because it reads
            // rootFolderKey and rootFolderPath back from the request.
            request.setAttribute("rootFolderKey", topChild.getParentFolderId().getGuid());
            request.setAttribute("rootFolderPath", topChild.getParentFolderPath());
            request.setAttribute("pageTreeJS", buildPageTreeJS(folderList, request));
            ProjectKey projectId = getCoreService().getProjectKey(projectPath, sessionKey);
            PageKey projectHomeId = pageApp.getProjectHomeKey(projectId, sessionKey);
            request.setAttribute("projectHomeId", projectHomeId.getGuid());
            // Create permission is judged on the application folder, not on the current folder.
            boolean hasPageCreatePermissions =
                AccessControl.hasGeneralPermission(request, PageType.CATEGORY_CREATE.CREATE_PAGE, pageAppFolderPath);
            request.setAttribute("isPageAdmin", Boolean.toString(isPageAdmin));
            request.setAttribute("hasPageCreatePermissions", Boolean.toString(hasPageCreatePermissions));
            request.setAttribute("hasPageDeletePermissions", Boolean.toString(hasPageDeletePermissions));
            Map objMap = new HashMap();
            ObjectKey[] objKeys = ClipboardUtil.getObjectKeys(request);
            // You can't paste into a tree if what you are cutting isn't the same type,
            // or if it is in a different project than the tree it is going to be pasted to.
            boolean canPaste = true;
            if (ClipboardUtil.isClipboardObjectPageType(request)) {
                // The loop stops at the first clipboard object from another project, so objMap
                // then holds only the keys checked before it.
                for (int i = 0; i < objKeys.length; i++) {
                    ObjectKey objKey = objKeys[i];
                    FolderPath objFolderPath = getCoreService().getFolderPath((FolderKey) objKey, sessionKey);
                    if (!projectPath.equals(objFolderPath.getProjectPath())) {
                        canPaste = false;
                        break;
                    }
                    objMap.put(objKey, true);

                }
            } else {
                canPaste = false;
            }
            request.setAttribute("cutPagesMap", objMap);
            // The paste button shows only for a same-project page clipboard that holds at least
            // one item.
            request.setAttribute("showPasteButton", canPaste && ClipboardUtil.getItemCount(request) > 0);
        } catch (NoSuchObjectException e) {
            // A missing object while building the view is rethrown as a system exception instead
            // of being reported as a message.
            throw new SfSystemException(e);
        }
        return findInputForward(mapping);
    }

    /**
     * Climbs from folderPath until the parent is the application folder and returns that top-level
     * ancestor. For a page two levels under the application folder, the loop steps up once and
     * returns that page's parent. The application folder itself maps to itself.
     */
    private FolderPath getTopLevel(FolderPath pageAppFolderPath, FolderPath folderPath) {
        if (pageAppFolderPath.equals(folderPath)) {
            return pageAppFolderPath;
        }
        FolderPath topLevel = folderPath;
        while (!topLevel.getParentFolderPath().equals(pageAppFolderPath)) {
            topLevel = topLevel.getParentFolderPath();
        }
        return topLevel;
    }

    private PageKey[] makePageKeys(String[] pageIdStrs) {
        // A null array gives an empty key array instead of an exception.
        int pageCount = (pageIdStrs == null) ? 0 : pageIdStrs.length;
        PageKey[] pageIds = new PageKey[pageCount];

        if (pageIdStrs != null) {
            for (int i = 0; i < pageIdStrs.length; i++) {
                String pageIdStr =  pageIdStrs[i];
                pageIds[i] = new PageKey(pageIdStr);
            }
        }
        return pageIds;
    }

    /**
     * Searches linearly for the row whose path equals the current folder; when none matches, the
     * localized top-level label is returned.
     */
    private String getCurrentPageTitle(FolderPath pageFolderPath, PageList folderList, HttpServletRequest request) {
        for (Iterator it = folderList.iterator(); it.hasNext();) {
            PageRow row = (PageRow) it.next();
            if (row.getPath().equals(pageFolderPath)) {
                return row.getTitle();
            }
        }
        return MessageUtil.renderString(request, "page", "edit_structure.column.top_level");
    }

    /**
     * Keeps only rows directly under the current folder, in the order of the project page list.
     */
    private PageList getTableRows(PageList folderList, FolderPath pageFolderPath) {
        Iterator it = folderList.iterator();
        PageList tableRows = new PageList();
        while (it.hasNext()) {
            PageRow row = (PageRow) it.next();
            // This will return any of the entries that are direct children of the current root folder.
            if (pageFolderPath.isDirectChild(row.getPath())) {
                tableRows.add(row);
            }
        }
        return tableRows;
    }

    /**
     * Returns the first row whose parent path string is "page", or null when no row has that
     * parent.
     */
    private PageRow getTopChild(PageList pagelist) {
        Iterator it = pagelist.iterator();
        while (it.hasNext()) {
            PageRow row = (PageRow) it.next();
            if ((row.getParentFolderPathString() != null) && row.getParentFolderPathString().equals("page")) {
                return row;
            }
        }
        return null;
    }

    private int getChildFolderCount(FolderPath currentFolder, PageList pageList) {
        int childCount = 0;
        for (Iterator iterator = pageList.iterator(); iterator.hasNext();) {
            PageRow pRow = (PageRow) iterator.next();
            if (pRow.getParentFolderPath().equals(currentFolder)) {
                childCount++;
            }
        }
        return childCount;
    }

    /**
     * Builds the tree script from the full page list, using id, parentFolderId and title as the
     * node fields and pathString as the path field. Its links point back at this editor under the
     * module path.
     */
    private String buildPageTreeJS(PageList folderList, HttpServletRequest request) {
        DataList dataList = (DataList) folderList;
        String linkBase = request.getContextPath() + "/" + request.getAttribute("modulePath");
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        String[] rootPathPieces = ((FolderPath) request.getAttribute("rootFolderPath")).getPathString().split("/");
        AbstractTree treeUtil = new StaticTree(request, projectPath);

        treeUtil.setTreeStyle("cat_");

        String treeId = ((String) request.getAttribute("documentList"));
        String idField = "id";
        String parentField = "parentFolderId";
        String titleField = "title";
        String rootId = (String) request.getAttribute("rootFolderKey");

        TreeDescriptor treeDescriptor = new TreeDescriptor(treeId, idField, parentField, titleField, null, "pathString");
        // Only the first two segments of rootFolderPath's path string are used, so the tree root
        // is that two-part path however deep rootFolderPath is.
        FolderPath rootFolderPath = new FolderPath(rootPathPieces[0],  rootPathPieces[1]);
        String rootLink = linkBase + "/do/editContentStructure/" + rootFolderPath.getPathString();

        return treeUtil.getTreeJavascript(treeDescriptor, dataList, rootLink, rootFolderPath, rootId, "Top Level", null, linkBase + "/do/editContentStructure", null, false);
    }

}
