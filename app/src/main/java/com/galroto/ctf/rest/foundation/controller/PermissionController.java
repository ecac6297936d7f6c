/*
 * Two JAX-RS GET endpoints answer permission questions for a folder under a project. The first
 * resolves a project id and folder path to a folder, looks up the requested operation for that
 * folder's object type, and returns true or false for the given user. For paths containing
 * "docman.root" it falls back to a project-wide check. The second resolves a folder id, requires
 * the calling user to be admin of that tracker or document folder, and lists the create and edit
 * category names a role holds over it. That list is built by matching the role's resources against
 * the folder path with addPermissions and the two-argument checkPermission.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * This class handles GET requests that check folder permissions.
 */
@Api(value = "Permission", consumes = "application/json", produces = "application/json")
@Path("/permission/{projectid:((?:proj(?:\\d+))|(?:(?:projects|pgroups)\\.[-a-z0-9_]+))}/{folderPath}")
public class PermissionController extends FoundationController
{

    /**
     * Used only to log, at debug level, the exception from a failed folder check.
     */
    private static final Logger smLogger = Logger.getLogger(PermissionController.class);

  /**
   * Checks a user's permission of a specific type (default = view.view) on the folder with the given folder path
   * in the given project. An empty user name is checked as "nobody".
   *
   * @param projectId
   * @param folderPath
   * @param permission
   * @param userName
   * @param sessionKey
   * @param resourceSpace
   * @return - response containing a boolean having value  True or false on the basis of permission Value
   * @throws SfApplicationException
   */
    @ApiOperation(value = "Check Permission for the given project path and folder path", nickname = "checkPermissionOnFolder", response = Boolean.class, hidden=true)
    @ApiResponses(value = {
      @ApiResponse(code = 400, message = "Invalid type parameter"),
      @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class ),
      @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class )})

    @GET
    public Response checkPermissionOnFolder(@PathParam("projectid") String projectId, @PathParam("folderPath") String folderPath,
                                            @DefaultValue("view.view") @QueryParam("permission") String permission, @QueryParam("userName") String userName, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
      throws SfApplicationException
    {
        // Stays false when the project id or folder path is empty, because no lookup runs at all.
        boolean hasPermission = false;
        // Either value being null or empty skips every lookup, and the method returns 200 with
        // false rather than an error.
        if (!(StringUtil.isEmpty(projectId) || StringUtil.isEmpty(folderPath))) {
            ProjectPath projectPath = getProjectPath(projectId, sessionKey);
            FolderPath fldrPath = new FolderPath(projectPath, folderPath);
            FolderKey folderKey = coreService.getFolderKey(fldrPath, sessionKey);
            ObjectType objType = folderKey.getObjectType();
            // The operation name is resolved against the folder's own object type, so the same
            // name such as the default "view.view" can map to a different operation on different
            // folder types.
            Operation operation = objType.findOperationByName(permission);
            try {
                // The base-class check signals denial by throwing, so reaching the next line means
                // the user is allowed; a null or empty userName is checked as "nobody".
                checkPermission(StringUtil.isEmpty(userName) ? "nobody" : userName, operation, fldrPath, sessionKey);
                hasPermission = true;
            } catch (Exception e) {
                // Any exception lands here, not only a denial, and each one is treated as no
                // permission.
                if(smLogger.isDebugEnabled()){
                    smLogger.debug("User do not have Permission to the folder" + folderPath, e);
                }
                hasPermission = false;
                // An InvalidUsernameException from the general check is swallowed, which leaves
                // the answer false; other exceptions from it propagate out of the method.
                try {
                    // For a path containing "docman.root", the answer is still true if the user
                    // checked may perform the operation somewhere in the project.
                    if (folderPath.contains("docman.root")) {
                        // The same "nobody" substitution is repeated here so the fallback checks
                        // the same user as the folder check.
                        if (accessControlService.hasGeneralPermission(StringUtil.isEmpty(userName) ? "nobody" : userName,
                                projectPath, operation, sessionKey)) {
                            hasPermission = true;
                        }
                    }
                } catch (InvalidUsernameException e1) { }
            }
        }
        // Every outcome reached here is a 200 whose body is the boolean. Failures in the project,
        // folder or operation lookups above the try escape as exceptions instead.
        return (Response.ok().entity
                (hasPermission).build());
    }

    /**
     *
     * Check Permission for the given tracker / document for create & edit permission
     *
     * @param projectId
     * @param folderId
     * @param roleId
     * @param sessionKey
     * @param resourceSpace
     * @param userDO
     * @return - response
     * @throws SfApplicationException
     */
    @Path("/{roleId}")
    @ApiOperation(value = "Check Permission for the given tracker / document for create & edit permission", nickname = "checkPermissionOnFolder", response = Boolean.class, hidden=true)
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Invalid type parameter"),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class ),
            @ApiResponse(code = 404, message = "No such folder id", response = ErrorEntity.class )})
    @GET
    public Response checkPermissionOnFolder(@PathParam("projectid") String projectId, @PathParam("folderPath") String folderId,
        @PathParam("roleId") String roleId, @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace, @Context UserDO userDO)
            throws SfApplicationException {

        // The same id is resolved twice: the object key decides between tracker and document
        // folder, and the folder key yields the path that is matched against role resources.
        ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
        FolderKey folderKey = coreService.getFolderKey(folderId, sessionKey);
        FolderPath fp = coreService.getFolderPath(folderKey, sessionKey);

        // The caller must hold ADMIN on the folder itself; a denial thrown here stops the method
        // before the role's operations are read.
        if(objectKey instanceof TrackerKey){
            checkPermission(userDO.getUsername(),TrackerType.CATEGORY_ADMIN.ADMIN,fp,sessionKey);
        } else if(objectKey instanceof DocumentFolderKey){
            checkPermission(userDO.getUsername(),DocumentFolderType.CATEGORY_ADMIN.ADMIN,fp,sessionKey);
        }else {
            // Any other kind of folder is rejected; JAX-RS maps NotAllowedException to a 405
            // response.
            throw new NotAllowedException("Folder id must be either tracker or document folder id");
        }
            // The raw map is keyed by operation, and each value is cast below to a set of Resource
            // whose values are folder paths or "*".
            Map operations = ServiceUtil.getRBACService()
                .listOperations(new RoleKey(roleId), true,
                        sessionKey);

        // Holds category names, each added at most once, in the order the checks below first match
        // them.
        List<String> permissionList = new ArrayList<>();

        // Trackers are checked for artifact create and artifact edit, and document folders for
        // document create and document edit. An operation missing from the map adds nothing.
        if(objectKey instanceof TrackerKey){
            if(operations.containsKey(TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT)){
                addPermissions(permissionList, fp.getFolderPathString(), (HashSet<Resource>) operations
                    .get(TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT),
                    TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT.getCategoryName());
            }

            if(operations.containsKey(ArtifactType.CATEGORY_EDIT.EDIT)){
                addPermissions(permissionList, fp.getFolderPathString(), (HashSet<Resource>) operations
                        .get(ArtifactType.CATEGORY_EDIT.EDIT),
                    ArtifactType.CATEGORY_EDIT.EDIT.getCategoryName());
            }
        }else if(objectKey instanceof DocumentFolderKey){
            if(operations.containsKey(DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT)){
                addPermissions(permissionList, fp.getFolderPathString(), (HashSet<Resource>) operations
                        .get(DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT), 
                    DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT.getCategoryName());
            }

            if(operations.containsKey(DocumentType.CATEGORY_EDIT.EDIT)){
                addPermissions(permissionList, fp.getFolderPathString(), (HashSet<Resource>) operations
                        .get(DocumentType.CATEGORY_EDIT.EDIT), 
                    DocumentType.CATEGORY_EDIT.EDIT.getCategoryName());
            }
        }

        return (Response.ok().entity(permissionList).build());
    }

    /**
     * Adds the category name once to the list if any of the resources matches the folder path.
     *
     * @param permissionList
     * @param folderPath
     * @param resources
     * @param categoryName
     */
    private void addPermissions(List<String> permissionList, String folderPath, HashSet resources,
        String categoryName) {
            // For example, with resources {"*", "other/folder"} and any folder path, the "*" entry
            // matches and the category name is added once. The second entry does not match.
            resources.forEach((resource)->{
                if(checkPermission(folderPath, ((Resource)resource).getResourceValue())){
                    // The contains check keeps the name unique when several resources match the
                    // same folder.
                    if(!permissionList.contains(categoryName)){
                        permissionList.add(categoryName);
                    }
                }
            });

    }

    /**
     * Tells whether the resource value is the wildcard or equals the folder path.
     *
     * @param folderPath
     * @param resourceValue
     * @return true if the resource value matches the folder path
     */
    private boolean checkPermission(String folderPath, String resourceValue) {

        // Matching is exact string equality, so a resource naming a parent folder does not match a
        // child path. For example, "*" matches every path, and "a/b" matches only "a/b".
        if ("*".equals(resourceValue) || folderPath.equals(resourceValue)) {
            return true;
        } else {
            return false;
        }
    }

}
