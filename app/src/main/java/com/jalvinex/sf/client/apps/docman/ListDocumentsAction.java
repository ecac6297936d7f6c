/*
 * Builds the document-folder tree page. After a general view-permission check it loads two folder
 * lists: the folders visible to the user and the folders loaded without an RBAC check. From these
 * it rebuilds a visible hierarchy that also holds every ancestor up to the root, so the tree has
 * no gaps. It renders that hierarchy through a DynamicTree whose expanded nodes are read from, and
 * written back to, a cookie. Several canX request attributes are set from per-folder permission
 * checks on the current folder. Cut and delete are always refused on the root, and cut also needs
 * some valid paste target.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListDocumentsAction extends AbstractAction
{
    public static final String DOCUMENT_LIST = "documentList";
    public static final String FORM_FILTERBOX_RESET = "Reset";
    public static final String FORM_FILTERBOX_FILTER = "Filter";
    public static final String FILTER_ANY_VALUE = "0value";


    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm f,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException, PermissionDeniedException
    {
        UserSessionKey sessionKey = getSessionKey();
        FolderPath folderPath = getFolderPath();

        // Checked before any service call, so a user without general view permission gets no
        // folder data at all.
        if (!AccessControl.hasGeneralPermission(request, DocumentFolderType.CATEGORY_VIEW.VIEW))
        {
            throw new RBACPermissionDeniedException();
        }

        DocumentService docMan = ServiceUtil.getDocumentService();

        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        FolderPath appPath = DocManApplication.getApplicationFolder(projectPath);
        FolderPath rootPath = new FolderPath(appPath, "root");

        DocumentFolderList folderList;
        DocumentFolderList completeDocumentFolders;
        try
        {
            // Holds the folders visible to this user. It is later merged with the full list so
            // that missing ancestors can be filled in.
            folderList = docMan.listDocumentFoldersBasic(projectPath,
                    null,
                    new UserSessionKey[]{sessionKey});

            // Holds the full folder list, with no RBAC filter. It supplies the hidden ancestors
            // and the candidate paste targets for cut.
            completeDocumentFolders = docMan.listDocumentFoldersNoRbacCheck(projectPath,
                    null,
                    new UserSessionKey[]{sessionKey});
        }
        catch (SearchQuerySyntaxException e)
        {
            // A query-syntax error is not expected from these listing calls, so it is rethrown
            // wrapped as a system exception.
            throw new SfSystemException(e);
        }

        // The merged list replaces the visible list for everything below, including the tree and
        // the child count. The call also changes the original list: it sorts it and may insert the
        // root.
        folderList = generateTheCompleteHierarchyIfNeeded(folderList, completeDocumentFolders, rootPath);

        request.setAttribute("folderList", folderList);

        // The root folder's GUID is used as the tree id, so every request in the same project
        // works with the same tree id and the same cookie.
        ObjectKey rootFolderKey = getCoreService().getObjectKey(rootPath, new UserSessionKey[]{sessionKey});

        String treeId = rootFolderKey.getGuid();
        DynamicTree tree = TreeUtil.getDynamicTree(request,
                                                   treeId,
                                                   "docman",
                                                   folderList,
                                                   null,
                                                   "/do/listDocuments",
                                                   null,
                                                   true,
                                                   true);

        // The set of opened nodes held by the tree is handed to TreeUtil, which fills it from the
        // cookie for this tree id before the HTML is rendered.
        Set openedNodes = tree.getOpenedNodes();

        TreeUtil.getExpandedNodesFromCookie(request, tree.getTreeId(), openedNodes);


        boolean createDocumentPermission = AccessControl.hasPermission(request, DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT);
        // Stored as the string "true" or "false", not as a Boolean.
        request.setAttribute("createDocumentPermission",String.valueOf(createDocumentPermission));

        //Check whether the currently displayed folder is selectable i.e. is a child folder or not.
        request.setAttribute("childFolderCount",getChildFolderCount(getFolderPath(), folderList));

        // Populate the permission map to hold the permissions viewed by the current user for the current
        // selected folder for several of the operations.
        AccessControl.populatePermissionMapMonitoring(request);

        // Explicitly check for the operations on the folder
        FolderPath folder = RequestUtil.getFolderPath(request);
        // Each evaluatePermission call stores its result under the given attribute name. The final
        // argument true, used for cut and delete, forces the result to false on the root folder.
        evaluatePermission(request, "canCreate", DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER, folder, false);
        evaluatePermission(request, "canRename", DocumentFolderType.CATEGORY_EDIT.EDIT, folder, false);

        // Cut needs delete permission on a non-root folder. When that holds,
        // evaluateCutPastePermission overwrites "canCut" with its stricter result.
        if (evaluatePermission(request, "canCut", DocumentFolderType.CATEGORY_DELETE.DELETE, folder, true))
        {
            evaluateCutPastePermission(request, "canCut", completeDocumentFolders, folder);
        }

        evaluatePermission(request, "canPaste", DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER, folder, false);
        // Set the cut folder data to be shown in the paste link.
        ClipboardUtil.setPasteFolderClipboardAttributes(request);

        evaluatePermission(request, "canDelete", DocumentFolderType.CATEGORY_DELETE.DELETE, folder, true);
        evaluatePermission(request, "canReorder", DocumentFolderType.CATEGORY_EDIT.EDIT, folder, false);

        // The HTML is rendered after the cookie's expanded nodes have been merged in, so the saved
        // openings are shown.
        String html = tree.getHtml(folderPath);
        request.setAttribute("output", html);

        //setting the expiry of cookie to 1 day.
        TreeUtil.setOpenedNodesInCookie(response, tree.getTreeId(), tree.getExpandedNodes(),
                                        TreeUtil.getCookieExpiry(86400));
        // The expanded nodes are written back with a one-day expiry, so the next request sees the
        // current opening state.
        return findForward(mapping, "list");
    }

    /**
     * Returns true, and stores true under the attribute, as soon as one folder in the given list
     * passes three tests: it is not the parent of the cut folder, cutFolderPath.isSubFolderOrSame
     * is false for it, and the user may create folders there. For example, when /root/a/b is cut,
     * /root/a fails the first test, and /root/a/b itself fails the second. The loop stops at the
     * first match. If no folder qualifies, false is stored.
     */
    private boolean evaluateCutPastePermission(HttpServletRequest request, String attribute,
                                               DocumentFolderList folders, FolderPath cutFolderPath)
    {
        Boolean permission = false;
        for (Object folder1 : folders)
        {
            DocumentFolderRow folder = (DocumentFolderRow) folder1;
            if (!cutFolderPath.getParentFolderPath().equals(folder.getPath()) &&
                    !cutFolderPath.isSubFolderOrSame(folder.getPath()) &&
                    AccessControl.hasPermission(request, DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER, folder.getPath()))
            {
                permission = true;
                break;
            }
        }

        request.setAttribute(attribute, permission);
        return permission;
    }

    private boolean evaluatePermission(HttpServletRequest request,
                                       String attribute,
                                       Operation operation,
                                       FolderPath folder,
                                       boolean excludeRootFolder)
    {
        // The permission is checked on the given folder, not on the application as a whole.
        Boolean permission = AccessControl.hasPermission(request, operation, folder);
        if (permission && excludeRootFolder)
        {
            FolderPath path = DocManApplication.getApplicationFolder(RequestUtil.getProjectPath(request));
            FolderPath root = new FolderPath(path, "root");
            // The root path is rebuilt from the request's project path, the same way
            // protectedExecute builds it, so the equality test compares like with like.
            permission = permission & !root.equals(folder);
        }

        request.setAttribute(attribute, permission);
        return permission;
    }

    /**
     * This method generates the complete Hierarchy by comparing the assigned Folers List with
     * all the Folers List. If the parent of an assigned folder is not there in the assigned folders
     * List, then it is added from the all folders List. It repeats this exercise until it reaches the
     * root folder.
     *
     * @param currentFolders     List containing the document folders assigned to the user
     * @param allTheFolders      List containing all the Document Folders
     * @param rootPath           Path of the root Folder
     */
    private DocumentFolderList generateTheCompleteHierarchyIfNeeded(DocumentFolderList currentFolders, DocumentFolderList allTheFolders, FolderPath rootPath)
    {
        // All three maps are keyed by folder GUID. currentFolderMap holds the visible folders plus
        // the root. completeFolderMap holds every folder. alreadyAddedFolders holds the ancestors
        // added so far, so that a shared ancestor is added only once.
        Map<String, DocumentFolderRow> currentFolderMap      = new HashMap<String, DocumentFolderRow>();
        Map<String, DocumentFolderRow> completeFolderMap     = new HashMap<String, DocumentFolderRow>();
        Map<String, DocumentFolderRow> alreadyAddedFolders   = new HashMap<String, DocumentFolderRow>();

        DocumentFolderList result = new DocumentFolderList();

        // With no visible folders the result is empty and the root is not added, so the tree shows
        // nothing.
        if (currentFolders.size() == 0)
        {
            // A user without any visible folders gets an empty result.
                return result;
        }

        // sort the current folders by folder id
        DataListUtil.sortFolderListByFolderId(currentFolders);

        // Get the root folder
        DocumentFolderRow firstFolder = null;
        // Fills the GUID lookup and finds the root row by comparing paths with rootPath.
        for (Object allTheFolder : allTheFolders)
        {
            DocumentFolderRow dfolder = (DocumentFolderRow) allTheFolder;
            completeFolderMap.put(dfolder.getId().getGuid(), dfolder);
            if ( rootPath.equals(dfolder.getPath()) )
            {
                firstFolder = dfolder;
            }
        }

        // The root is added at the front of the caller's list when it is not visible, so the tree
        // always has a top node once any folder is visible.
        if ( ! currentFolders.contains(firstFolder) )
        {
            // Add the root folder to the result
            currentFolders.add(0, firstFolder);
        }
        
        String rootId = firstFolder.getId().getGuid();

        // Put all the initial folders into a map for quick research
        for (Object currentFolder1 : currentFolders)
        {
            // Folders are added to the result in HashMap order, which is arbitrary. This is why
            // the result is sorted again before it is returned.
            DocumentFolderRow dfolder = (DocumentFolderRow) currentFolder1;
            currentFolderMap.put(dfolder.getId().getGuid(), dfolder);
        }

        // Now, each folder must contact the parent until there is no more parents
        for (String s : currentFolderMap.keySet())
        {
            // A folder that is the root, or that sits directly under the root, needs no ancestors
            // added.
            if (!currentFolderMap.get(s).getParentFolderId().getGuid().equals(rootId) &&
                !currentFolderMap.get(s).getId().getGuid().equals(rootId))
            {
                String currentParentId = currentFolderMap.get(s).getParentFolderId().getGuid();

                // The walk up starts only when the immediate parent is not already visible.
                if (currentFolderMap.get(currentParentId) == null)
                {
                    // go up from the current folder until there is no more folder
                    while (!currentParentId.equals(rootId) && (alreadyAddedFolders.get(currentParentId) == null)
                            && (currentFolderMap.get(currentParentId) == null))
                    {
                        // Example: the visible folders are R and D, and the path is R>A>B>D, with
                        // A and B hidden. The walk adds B, then A, and stops at R. If a folder C
                        // under B comes later, the walk stops at once, because B is already in
                        // alreadyAddedFolders.
                        DocumentFolderRow tempFolder = completeFolderMap.get(currentParentId);
                        result.add(tempFolder);
                        alreadyAddedFolders.put(tempFolder.getId().getGuid(), tempFolder);
                        currentParentId = tempFolder.getParentFolderId().getGuid();
                    }
                }
            }
            // Every folder from the current map is added once, after any ancestors it needed.
            result.add(currentFolderMap.get(s));
        }

        // Set the Columns name
        result.setColumnNames(currentFolders.getColumnNames());

        // sort the result by Document Folder Path and then by Display Position
        DataListUtil.sortFolderListByFolderDisplayPosition(result);
        // The final sort, by path and then by display position, puts parents before children
        // whatever order the folders were collected in.
        return result;
    }

    /**
     * Counts only the direct children of currentFolder in the given list. For example, a folder
     * with subfolders x and y, where x has a subfolder z, gives 2. A leaf folder gives 0.
     */
    private int getChildFolderCount(FolderPath currentFolder, DocumentFolderList documentFolderList){

        int childCount = 0;
        for (Object aDocumentFolderList : documentFolderList)
        {
            DocumentFolderRow documentFolderRow = (DocumentFolderRow) aDocumentFolderList;
            if (documentFolderRow.getParentFolderPath().equals(currentFolder))
            {
                childCount++;
            }
        }
        return childCount;
    }

}
