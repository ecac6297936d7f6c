/*
 * Answers a JSON request from a role's permission page with the child document folders of one
 * folder and, for each child, whether the role's permission data holds it. The folder parameter is
 * split into an attribute name and a folder path. The children are listed through the document
 * service. The role's permission clusters are then taken from the document-tree cache, or loaded
 * through the RBAC service and cached when absent or empty. Any listing or role lookup failure
 * replaces the folder data with a single "serverError" message. The response is written directly,
 * and no forward is returned.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Returns the child document folders of a folder as JSON, together with
 * the role's permission state for each folder.
 * 
 */
public class EditRoleDocumentFolderJSONAction extends EditRoleAction {

    /**
     * Name of the request parameter that carries the encoded folder request.
     */
    private final String mFolderPath = "folderPath";

    /**
     * Requires view permission on the role named by the "roleid" parameter before any folder is
     * listed.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {
        // The role's permissions are shown only to those who may view the role, as on its page.
        checkPermission(request, getProjectPath(), RoleType.CATEGORY_VIEW.VIEW, new RoleKey(request.getParameter("roleid")));
        // This action method is for a JSON call to handle the Document Folders for the Roles
        // The resultParameter is the folder path parameter 
        String[] resultParameter = request.getParameter(mFolderPath).split("__");
        // Path of the folder whose children are listed
        String folderPath = resultParameter[2].replace("docman.", "");
        // Name of the request attribute holding the permissions to check
        String folderOperation = resultParameter[0];
        
        JSONObject json = new JSONObject();
        boolean errorFlag = false;

        UserSessionKey sessionKey = getSessionKey();
        // The folder path is taken relative to the project's document application folder. Example:
        // the parameter "x__y__docman.a/b" yields the attribute name "x" and the path "a/b"; every
        // "docman." in the third part is removed, not only a leading one.
        FolderPath parentFolderPath = new FolderPath(DocManApplication
                .getApplicationFolder(getProjectPath()), folderPath);

        DocumentService docman = ServiceUtil.getDocumentService();
        // Starts as an empty list so the code after the try still has a list when the listing
        // fails.
        DocumentFolderList documentFolders = new DocumentFolderList();
        try {
            documentFolders = docman.listDocumentFolders(parentFolderPath,
                    null, false, new UserSessionKey[] {sessionKey});

        }
        catch (SearchQuerySyntaxException e) {
            // All three listing failures produce the same generic message and set errorFlag, which
            // skips the folder output further down.
            json.put("serverError", MessageUtil.renderString(request,
                    "tracker", "errors.field"));
            errorFlag = true;
        }
        catch (RBACPermissionDeniedException e1) {
            json.put("serverError", MessageUtil.renderString(request,
                    "tracker", "errors.field"));
            errorFlag = true;
        }
        catch (PermissionDeniedException e) {
            json.put("serverError", MessageUtil.renderString(request,
                    "tracker", "errors.field"));
            errorFlag = true;
        }

        // The clusters are cached per request context under the document-tree group, so repeated
        // folder expansions reuse them; the service is asked only when nothing, or an empty map,
        // is cached.
        Map mCurrentClusters = (Map)CacheManager.getObject(CacheGroup.DOC_TREE,
                request, "documentFolderCurrentPermissionCluster");
        if (mCurrentClusters == null || mCurrentClusters.size() == 0) {

            RBACService rbac = ServiceUtil.getRBACService();
            String roleId = request.getParameter("roleid");
            RoleDO roleData = null;
            try {
                roleData = rbac.getRole(new RoleKey(roleId),
                        new UserSessionKey[] {getSessionKey()});
            }
            catch (RoleNotFoundException e) {
                json.put("serverError", MessageUtil.renderString(request,
                        "tracker", "errors.field"));
                errorFlag = true;
            }

            if (!errorFlag) {
                // Runs only when both the listing and the role lookup succeeded, so a failed
                // request caches nothing.
                mCurrentClusters = rbac.listClusters(roleData.getId(),
                        new UserSessionKey[] {getSessionKey()});
                CacheManager.storeObject(CacheGroup.DOC_TREE, request,
                        "documentFolderCurrentPermissionCluster",
                        mCurrentClusters);
            }
        }
        if (!errorFlag) {
            // Called before the loop, which reads the request attribute named by folderOperation
            // for each folder.
            getCurrentClusters(mCurrentClusters, request);
           
            JSONObject folderTitle = new JSONObject();
            JSONObject folderCheckboxValue = new JSONObject();
            JSONObject folderId = new JSONObject();

            // The JSON objects are maps and keep no order, so this array records the folder paths
            // in listing order for the client.
            JSONArray folderOrder = new JSONArray();
            for (Iterator it = documentFolders.iterator(); it.hasNext();) {
                DocumentFolderRow dfolder = (DocumentFolderRow)it.next();

                folderTitle.put(dfolder.getPath().getFolderPathString(),
                        dfolder.getTitle());
                folderId.put(dfolder.getPath().getFolderPathString(),
                        dfolder.getId().getGuid());

                Map folderMap = (Map)request.getAttribute(folderOperation);
                boolean permission;
                // A folder counts as permitted only when the attribute map exists, has a "folder"
                // entry, and that entry maps the folder's path string to a non-null value; every
                // other case gives false.
                if (folderMap != null) {
                    Map resourceMap = (Map)folderMap.get("folder");
                    if (resourceMap == null) {
                        permission = false;
                    }
                    else {
                        permission = resourceMap.get(dfolder.getPath()
                                .getFolderPathString()) != null;
                    }
                }
                else {
                    permission = false;
                }

                folderCheckboxValue.put(dfolder.getPath().getFolderPathString(),
                        permission);                
                folderOrder.add(dfolder.getPath().getFolderPathString());
            }
            // An empty child list is reported with the "noChildrens" marker in place of the four
            // folder maps.
            if (documentFolders.isEmpty()) {
                json.put("noChildrens", "noChildrens");
            }
            else {
                json.put("foldersTitle", folderTitle);
                json.put("foldersId", folderId);
                json.put("foldersCheckboxValue", folderCheckboxValue);
                json.put("folderOrder", folderOrder);
            }
        }

        // Content type and charset are set before the writer is obtained so that the writer uses
        // UTF-8.
        response.setContentType("text/x-json;charset=UTF-8");

        try {
            json.writeJSONString(response.getWriter());
        }
        catch (IOException e) {
            // ignore
        }
        // Returning null tells Struts the response is already written, so no page forward follows.
        return null;
    }
}
