/*
 * Holds the folder operations that the docman controllers share: create, move, list, permission
 * summaries and building trees from flat folder maps. Each operation resolves IDs to FolderPath
 * values and checks RBAC permissions with checkPermission before calling the document service. It
 * then converts the returned data objects to entities at the caller's entity version. Listing has
 * two branches. A basic, non-recursive request is built from core-service Folder records, and the
 * children that have no subfolders are given empty child lists. Any other request uses the
 * document service's folder listing.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.rest.docman.entities.GetDocumentFolderEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentFolderPermissionsEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentFoldersEntity;
import com.galroto.ctf.rest.docman.entities.PostDocumentFolderEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DocManController containing shared REST functionality around documents
 */

public class BaseDocumentFolderController extends DocManController {

    /**
     * CreateDocumentFolder Service.
     *
     * This implementation creates the DocumentFolder object.
     *
     * @param parentId indicates the id given for parent folder
     * @param entity {@link PostDocumentFolderEntity} provides the input parameters for directory creation and
     *               validation.
     * @param sessionKey  {@link UserSessionKey} user specific session key
     * @param entityVersion entity version
     * @return a DocumentFolderEntity containing folder data.
     * @throws SfApplicationException re-throws an SfApplicationException
     *
     */
    protected GetDocumentFolderEntity createDocumentFolder(String parentId, PostDocumentFolderEntity entity,
            UserSessionKey sessionKey, UserDO userDO, int entityVersion) throws SfApplicationException
    {

        // Validation runs before any lookup or permission check, so a malformed body fails without
        // touching the services.
        entity.validate();

        // Resolving the parent first gives checkPermission the path it needs; an unknown parent ID
        // fails here.
        FolderPath parentPath = getDocumentFolderPath(parentId, sessionKey);

        //check the permission.
        checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER, parentPath,
                sessionKey);

        String title = entity.getTitle();
        // The folder's name is set to its title, so both hold the same string when created.
        String name = title;
        String description = entity.getDescription();
        // Only the path, name, title and description reach the service; fields of the request
        // beyond these are not passed.
        DocumentFolderDO folderDo = docService.createDocumentFolder(parentPath, name, title, description, sessionKey);

        return GetDocumentFolderEntity.fromDocumentFolderDO(folderDo, entityVersion);

    }

    /**
     * Move Document Folder
     *
     * Move a document folder to another location in the folder tree
     *
     * @param folderId  folder identifier
     * @param destinationId    folder identifier for the new parent folder
     * @return the moved folder.
     * @throws SfApplicationException
     */
    protected GetDocumentFolderEntity moveDocumentFolder(String folderId, String destinationId,
            UserSessionKey sessionKey, UserDO userDO, int entityVersion) throws SfApplicationException
    {
        // A move needs both paths up front so both permission checks can run before anything
        // changes.
        FolderPath destFolderPath = getDocumentFolderPath(destinationId, sessionKey);
        FolderPath childFolderPath = this.getFolderPath(folderId, sessionKey);
        //check the permission
        checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_DELETE.DELETE, childFolderPath, sessionKey);
        checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER, destFolderPath,
                sessionKey);

        docService.moveDocumentFolder(childFolderPath, destFolderPath, sessionKey);
        // A move keeps the folder's name. Moving "specs" under "root/archive" yields
        // "root/archive/specs", and that path is read again so the response shows the folder in
        // its new location.
        FolderPath newFolderPath = new FolderPath(destFolderPath, childFolderPath.getFolderName());
        return GetDocumentFolderEntity
                .fromDocumentFolderDO(docService.getDocumentFolderData(newFolderPath, sessionKey), entityVersion);
    }

    /**
     * Get Document Folder Hierarchy
     *
     * Retrieve the document directories in the project at the defined path using
     * the recursive flag to reflect the folder structure.
     *
     * @param projectIdOrDocFolderId  project identifier or docfolder identifier
     * @param recursive
     *            flag indicating that document directories should be retrieved
     *            hierarchically
     * @return The list of document directories.
     * @throws SfApplicationException
     */
    protected GetDocumentFoldersEntity getDocumentFolderList(String projectIdOrDocFolderId, boolean recursive,
            boolean basic, UserSessionKey sessionKey, UserDO userDO, int entityVersion) throws SfApplicationException
    {
        FolderPath fp = getDocumentFolderPath(projectIdOrDocFolderId, sessionKey);
        // Only a basic, non-recursive request takes this branch; any other combination goes to the
        // document service listing below.
        if (basic && !recursive) {
            // The folder is viewable only if its path string starts with one of the top-level
            // folder paths the user may VIEW in this project. If no permitted path is a prefix,
            // access is denied.
            Set<String> permittedTopFolderPaths = getPermittedTopFolderPaths(fp.getProjectPath(), sessionKey,
                    DocumentFolderType.CATEGORY_VIEW.VIEW);
            if (!hasPrefix(fp.getFolderPathString(), permittedTopFolderPaths)) {
                throw new RBACPermissionDeniedException(DocumentFolderType.CATEGORY_VIEW.VIEW);
            } else {
                // Basic Grid View - List sub folders
                String projectId = getProjectId(fp.getProjectPathString(), sessionKey);
                Folder folder = coreService.findByProjectAndPath(projectId, fp.getFolderPathString());
                // Only the direct children of the requested folder are loaded here.
                Collection<Folder> folderColl = coreService.findDocumentFoldersByParentId(projectId, folder.getId());
                final GetDocumentFoldersEntity response = GetDocumentFoldersEntity
                        .fromFolderCollection(folderColl, entityVersion);
                final int childCount = response.getItems().size();

                // With no children there is nothing to mark, so the leaf lookup service call is
                // skipped.
                if (childCount > 0) {
                    //Find leaf nodes among the children
                    final HashMap<String, GetDocumentFolderEntity> nodeIdEntityMap = new HashMap<>(childCount);
                    response.getItems().forEach(entity -> nodeIdEntityMap.put(entity.getId(), entity));
                    // The ID set is copied into a mutable set because
                    // populateChildrenForLeafFolders removes IDs from it in place.
                    HashSet<String> nodeIdList = new HashSet<>(nodeIdEntityMap.keySet());
                    this.populateChildrenForLeafFolders(projectId, nodeIdEntityMap, nodeIdList);
                }

                return response;
            }
        } else {
            // Recursive or non-basic requests are listed by the document service directly from the
            // folder path.
            final DocumentFolderList folderList = docService
                    .listDocumentFolders(fp, null, recursive, true, sessionKey);
            return GetDocumentFoldersEntity.fromDocumentFolderList(folderList, entityVersion);
        }

    }

    protected GetDocumentFolderPermissionsEntity getDocFolderPermissions(FolderPath folderPath,
            UserSessionKey sessionKey, UserDO userDO, ResourceSpace resourceSpace) throws SfApplicationException
    {

        HashMap<String, Boolean> permissionsMap = new HashMap<>();
        // Each configured operation is checked one at a time against the folder, giving one
        // boolean per permission name.
        for (Iterator<Map.Entry<String, Operation>> it = GetDocumentFolderPermissionsEntity.getFolderPermissionsConfig()
                .entrySet().iterator(); it.hasNext(); ) {
            boolean hasPermission = false;
            Map.Entry<String, Operation> permissionEntry = it.next();
            try {
                checkPermission(userDO.getUsername(), folderPath.getProjectPath(), permissionEntry.getValue(),
                        folderPath, sessionKey);

                // This is reached only when checkPermission returns normally.
                // RBACPermissionDeniedException leaves the value false, and any other exception
                // propagates to the caller.
                hasPermission = true;
            } catch (RBACPermissionDeniedException e) {
                // permission stays false
            }
            permissionsMap.put(permissionEntry.getKey(), hasPermission);
        }
        //'Delete' Permission should be false if current folder is root
        FolderPath rootFolderPath = new FolderPath(new FolderPath(folderPath.getProjectPath(), "docman"), "root");
        // The permissions config must supply all eight keys read here. A missing key makes get
        // return null, and booleanValue then throws NullPointerException.
        return GetDocumentFolderPermissionsEntity
                .getFolderPermissionsEntity(permissionsMap.get("documentFolderCreate").booleanValue(),
                        permissionsMap.get("documentFolderEdit").booleanValue(),
                        rootFolderPath.equals(folderPath) ? false : permissionsMap.get("documentFolderDelete").booleanValue(),
                        permissionsMap.get("documentFolderView").booleanValue(),
                        permissionsMap.get("documentCreate").booleanValue(),
                        permissionsMap.get("documentEdit").booleanValue(),
                        permissionsMap.get("documentDelete").booleanValue(),
                        permissionsMap.get("documentView").booleanValue());
    }

    protected Set<String> populateChildren(String rootFolderId, Map<String, GetDocumentFolderEntity> nodeIdEntityMap)
    {

        // Every node starts as a leaf candidate and is dropped from the set once it gains a child
        // or is removed as an orphan.
        final Set<String> leafNodes = new HashSet<>();
        leafNodes.addAll(nodeIdEntityMap.keySet());

        for (Iterator<Map.Entry<String, GetDocumentFolderEntity>> nodeEntryIter
                = nodeIdEntityMap.entrySet().iterator(); nodeEntryIter.hasNext(); ) {
            Map.Entry<String, GetDocumentFolderEntity> nodeEntry = nodeEntryIter.next();
            GetDocumentFolderEntity node = nodeEntry.getValue();

            // The root has no parent in the map, so it is skipped instead of being treated as an
            // orphan and removed.
            if (node.getId().equals(rootFolderId)) {
                continue;
            }
            GetDocumentFolderEntity parentNode = nodeIdEntityMap.get(node.getParentId());
            if (parentNode != null) {
                List<GetDocumentFolderEntity> children = parentNode.getChildren();
                // The first child found for a parent creates its list, which is also the point
                // where that parent stops being a leaf. For example, from {A root, B under A, C
                // under B} the result is A[B], B[C] and the leaf set {C}.
                if (children == null) {
                    children = new ArrayList<>();
                    parentNode.setChildren(children);
                    leafNodes.remove(parentNode.getId());
                }
                children.add(node);

            } else {
                // A node whose parent is not in the map is dropped from the map and from the
                // leaves. Removing through the iterator avoids ConcurrentModificationException
                // while iterating.
                nodeEntryIter.remove();
                leafNodes.remove(node.getId());
            }
        }

        return leafNodes;
    }

    protected void populateChildrenForLeafFolders(String projectId,
            Map<String, GetDocumentFolderEntity> nodeIdEntityMap, Collection<String> docFolderIds)
    {

        // An empty ID collection skips the service call entirely.
        if (!docFolderIds.isEmpty()) {
            Collection<String> nonLeafNodeColl = coreService
                    .filterDocumentFoldersWithSubFolders(projectId, docFolderIds);
            // This mutates the caller's collection: after removing the folders that have
            // subfolders, only the leaf IDs remain.
            docFolderIds.removeAll(nonLeafNodeColl);
            if (!docFolderIds.isEmpty()) {
                docFolderIds.forEach(leafNodeId -> {
                    GetDocumentFolderEntity leafNode = nodeIdEntityMap.get(leafNodeId);
                    // Each leaf gets the same shared empty-list instance. Leaves then carry an
                    // empty child list, while folders that have subfolders keep null children.
                    leafNode.setChildren(GetDocumentFoldersEntity.EMPTY_GET_DOCUMENT_FOLDERS_LIST);
                });
            }
        }

    }

}
