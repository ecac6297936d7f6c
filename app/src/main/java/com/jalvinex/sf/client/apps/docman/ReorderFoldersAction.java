/*
 * Supplies the document-folder details for an inherited folder reorder screen: the form action,
 * module, message bundle and keys, the permission check, the folders to reorder, the parent
 * folder's title and icon, and the back-end call that saves the new order. Each service call here
 * runs under the current session key against the folder path held by the base class. Checked
 * permission and search exceptions from the document service are wrapped in SfSystemException, so
 * these methods keep their narrow throws clauses.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.client.apps.sfmain.AbstractReorderFoldersAction;
import com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * This Action class provides functionality to reorder document folders
 * 
 */
public class ReorderFoldersAction extends AbstractReorderFoldersAction {

    public String getReorderFormAction() {
        return "reorderFolders";
    }

    public String getReorderModule() {
        return "docman";
    }

    public String getApplicationBundle() {
        return "docman";
    }

    public String getTitleKey() {
        return "reorder_folder.title";
    }

    public String getSelectTitleKey() {
        return "reorder_folders.folders";
    }

    public String getInsufficientObjectsErrorKey() {
        return "reorder_folders.error.insufficient_folders";
    }

    /**
     * Fetches the document folders the service lists for getFolderPath(); these are the objects
     * the user puts in a new order.
     */
    public CustomDataList getObjectList() throws RBACPermissionDeniedException {
        try {
            return ServiceUtil.getDocumentService()
                    .listDocumentFolders(getFolderPath(), null, false, new UserSessionKey[] { getSessionKey() });
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e); // No search query is performed
        } catch (PermissionDeniedException e) {
            // A permission failure while listing surfaces as a system error, not as the RBAC
            // exception this method declares.
            throw new SfSystemException(e);
        }
    }

    /**
     * Reordering needs the document-folder edit permission, checked through the access control for
     * this request.
     */
    public void checkPermissions(HttpServletRequest request) throws RBACPermissionDeniedException {
        AccessControl.checkPermission(request, DocumentFolderType.CATEGORY_EDIT.EDIT);
    }

    /**
     * The parent shown on the form is the folder at getFolderPath() itself, labelled with its
     * title and a 16 by 16 closed-folder icon.
     */
    public ReorderObjectsAction.ParentInformation getParentInformation(HttpServletRequest request) {
        try {
            DocumentFolderDO parentDO = ServiceUtil.getDocumentService()
                    .getDocumentFolderData(getFolderPath(), new UserSessionKey[] { getSessionKey() });
            return new ReorderObjectsAction.ParentInformation("reorder_folder.parent_folder", parentDO.getTitle(),
                    "/sf-images/pngs/folder_closed.png", 16, 16);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The array's runtime type is DocumentFolderKey[], so a key array built from it can be cast
     * back to DocumentFolderKey[] in reorderObjectsBackEndCall; a plain FolderKey[] would make
     * that cast throw ClassCastException.
     */
    protected FolderKey[] createFolderKeyInstance(int numberOfFolders) {
        return new DocumentFolderKey[numberOfFolders];
    }

    /**
     * Sends the keys to the document service as the new display order of the folders under
     * parentPath.
     */
    protected void reorderObjectsBackEndCall(FolderPath parentPath, FolderKey[] folderKeys) {
        try {
            ServiceUtil.getDocumentService().setDocumentFolderDisplayOrder(parentPath,
                    (DocumentFolderKey[]) folderKeys, new UserSessionKey[] { getSessionKey() });
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }
}
