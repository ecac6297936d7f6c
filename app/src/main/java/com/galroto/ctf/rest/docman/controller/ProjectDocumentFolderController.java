package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.rest.docman.entities.DocumentFolderTreeResponseEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentFolderEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentFoldersEntity;
import com.galroto.ctf.rest.docman.entities.PostDocumentFolderEntity;
import com.galroto.ctf.rest.docman.entities.PostRootDocumentFolderTreeRequestEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * REST operations for project specific document folders
 */
@Api(value = "DocumentFolders", consumes = "application/json", produces = "application/json")
@Path("/projects/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}" + "/documentfolders")
public class ProjectDocumentFolderController extends BaseDocumentFolderController {

    /**
     * Used only to log, at debug level, a failed Location URI.
     */
    private static final Logger smLogger = Logger.getLogger(ProjectDocumentFolderController.class);

    @GET
    @ApiOperation(value = "Gets document folders under root folder", response = GetDocumentFoldersEntity.class, nickname = "getRootDocumentFolders")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class)})
    @RequireAuthentication
    public GetDocumentFoldersEntity getRootDocumentFolders(
            @ApiParam(value = "Project identifier", required = true) @PathParam("projectid") String projectid,
            @DefaultValue("false") @QueryParam("recursive") boolean recursive,
            @DefaultValue("false") @QueryParam("basic") boolean basic,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        // The query parameters recursive and basic both default to false when absent.
        GetDocumentFoldersEntity result = getDocumentFolderList(projectid, recursive, basic, sessionKey, userDO,
                resourceSpace.getVersionNumber());
        LinkMap linkMap = result.getLinks();
        linkMap.addSelf(Link.to(ProjectDocumentFolderController.class, new Object[]{ projectid }));
        // Post link which pretends to be at the same address as self.
        linkMap.add("create", linkMap.getSelf().getHref(), "POST");
        return result;
    }

    /**
     * POST is used here for a read, so the client can send the sets of opened folder ids and paths
     * in a body. The body may be omitted.
     */
    @POST
    @ApiOperation(value = "Gets document folder tree for the user",
            response = DocumentFolderTreeResponseEntity.class,
            nickname = "getRootDocumentFolderTree", code = 200, consumes = "application/json",
            produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class)})
    @Path("/tree")
    @RequireAuthentication
    public Response getRootDocumentFolderTree(
            @ApiParam(value = "Project identifier", required = true) @PathParam("projectid") String projectid,
            @ApiParam(value = "List of ids of permitted document folders to be included as part of " +
                    "the tree", required = false) PostRootDocumentFolderTreeRequestEntity postBodyEntity,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        // the request body is optional
        DocumentFolderTreeResponseEntity entity = getRootDocumentFolderTree(projectid,
                postBodyEntity == null ? null : postBodyEntity.getOpenedFolderIds(),
                postBodyEntity == null ? null : postBodyEntity.getOpenedFolderPaths(),
                sessionKey, userDO,
                resourceSpace);

        return Response.ok().entity(entity).build();
    }

    /**
     * Get document folder tree for a specific user in given context
     *
     * @param projectIdOrPath
     *            project's id or path
     * @param openedDocFolderIds
     *            list of open document folder's ids
     * @param openedBranches
     *            list of currently open document sub-folder branches
     * @param sessionKey
     *            session key
     * @param userDO
     *            user object
     * @param resourceSpace
     *            resource space of the request
     * @return document folder tree
     * @throws SfApplicationException
     *             Application Exception
     */
    private DocumentFolderTreeResponseEntity getRootDocumentFolderTree(String projectIdOrPath,
                                                                       Set<String> openedDocFolderIds, Set<String> openedBranches, UserSessionKey sessionKey,
                                                                       UserDO userDO, ResourceSpace resourceSpace) throws SfApplicationException {
        // Sends back the root node with every fetched folder linked beneath it. Folders the user
        // cannot view appear only as hidden nodes on the path to folders the user can view.
        ProjectPath projectPath = getProjectPath(projectIdOrPath, sessionKey);
        Set<String> accessibleTopFolderPaths = getPermittedTopFolderPaths(projectPath, sessionKey,
                DocumentFolderType.CATEGORY_VIEW.VIEW);

        // With root access, the whole tree is visible and none of the hidden-path handling below
        // applies.
        boolean hasRootAccess = accessibleTopFolderPaths.contains("docman.root");

        Set<String> inaccessibleFolderPaths = new HashSet<String>();

        if (!hasRootAccess) {
            // the root folder is needed for the tree even without access to it
            inaccessibleFolderPaths.add("docman.root");
        }

        String projectGuid = getProjectId(projectIdOrPath, sessionKey);

        // Insertion order is kept. A later put with the same id replaces the earlier entity, so
        // the last pass that fetches a folder decides its hidden flag.
        HashMap<String, GetDocumentFolderEntity> nodeIdEntityMap = new LinkedHashMap<String, GetDocumentFolderEntity>();

        // A null set becomes an empty mutable one. A non-null set from the caller is changed in
        // place by the adds and removes below.
        if (openedDocFolderIds == null) {
            openedDocFolderIds = new HashSet<String>();
        }

        // One of the two top-level passes must set this. The tree is built from it at the end and
        // is dereferenced there.
        GetDocumentFolderEntity rootFolderNode = null;

        // skip past the "docman.root." prefix
        int startIndex = "docman.root".length() + 2;

        // first get folders for all top level folers accessible in this context
        if (!accessibleTopFolderPaths.isEmpty()) {
            Collection<Folder> folderColl = coreService.findDocumentFoldersByPathList(projectGuid,
                    accessibleTopFolderPaths);
            if (folderColl != null) {
                for (Folder folder : folderColl) {
                    GetDocumentFolderEntity entity = GetDocumentFolderEntity.fromFolder(folder,
                            resourceSpace.getVersionNumber(), false);
                    nodeIdEntityMap.put(entity.getId(), entity);
                    // With root access, only the root is opened, so its children are fetched
                    // later.
                    if (hasRootAccess) {
                        // initially add to opened folder list as we have to fetch children for this Node
                        if (rootFolderNode == null
                                && "docman.root".equals(folder.getPath())) {
                            openedDocFolderIds.add(folder.getId());
                            rootFolderNode = entity;
                        }
                    } else {
                        // Adds each ancestor between the top-level folder and this folder, so the
                        // path to it can be shown as hidden nodes. With startIndex 13,
                        // "docman.root.a.b.c" adds "docman.root.a" and "docman.root.a.b". The
                        // folder itself and "docman.root" are not added.
                        populateBranchFolderPaths(inaccessibleFolderPaths, folder.getPath(), startIndex);
                    }
                }
            }
        }

        // now get folders for all hidden top level folers not accessible in this context
        if (!inaccessibleFolderPaths.isEmpty()) {
            // Hidden folders are built with the hidden flag set to true. This pass runs only
            // without root access, since only then is this set filled.
            Collection<Folder> folderColl = coreService.findDocumentFoldersByPathList(projectGuid,
                    inaccessibleFolderPaths);
            if (folderColl != null) {
                for (Folder folder : folderColl) {
                    GetDocumentFolderEntity entity = GetDocumentFolderEntity.fromFolder(folder,
                            resourceSpace.getVersionNumber(), true);
                    nodeIdEntityMap.put(entity.getId(), entity);
                    // this would be already there if the Root and accessible Folder both were initially selected
                    openedDocFolderIds.remove(entity.getId());

                    // initially add to opened folder list as we have to fetch children for this Node
                    if (rootFolderNode == null
                            && "docman.root".equals(folder.getPath())) {
                        // The removal above also drops the root's id. The root is added back here
                        // so its children are still fetched.
                        openedDocFolderIds.add(folder.getId());
                        rootFolderNode = entity;
                    }

                }
            }
        }

        // process opened branches

        // unique non-existing folders path to query
        Set<String> permittedFolderPaths = new HashSet<String>();
        // use given open branches to generate list of unique open folders. It will include
        // currently open but in-accessible folders from project accessible folders, if
        // user has opened any such branch and permitted folder paths.
        if ((openedBranches != null) && !openedBranches.isEmpty()) {
            // With root access, the search starts at index 11, the dot after "docman.root". So
            // "docman.root.a.b" opens "docman.root" and "docman.root.a".
            for (String openedBranch : openedBranches) {
                if (hasRootAccess) {
                    populateBranchFolderPaths(permittedFolderPaths, openedBranch,
                            ("docman.root".length()));
                    continue;
                }

                // Without root access, a branch is used only when getPrefixMatch returns an
                // accessible path. Ancestors are opened from that path down: for "docman.root.a"
                // and branch "docman.root.a.b.c", these are "docman.root.a" and "docman.root.a.b".
                // Branches with no match are ignored.
                String accessibleFolderPath = getPrefixMatch(openedBranch, accessibleTopFolderPaths);
                if (accessibleFolderPath != null) {
                    populateBranchFolderPaths(permittedFolderPaths, openedBranch, accessibleFolderPath.length());
                }
            }

            // now for all paths in permittedFolderPaths list get folder objects
            if (!permittedFolderPaths.isEmpty()) {
                Collection<Folder> branchFolders = coreService.findDocumentFoldersByPathList(projectGuid,
                        permittedFolderPaths);
                // for all permitted folders, add the folder ids in open document
                // folder branch
                for (Folder folder : branchFolders) {
                    openedDocFolderIds.add(folder.getId());
                }
            }
        }

        // get all children of all currently open folders irrespective of their permissions
        if (!openedDocFolderIds.isEmpty()) {
            // Children are fetched for every opened folder, whatever their permission, and are
            // then filtered below.
            Collection<Folder> folderColl = coreService.findDocumentFoldersByParentIdList(projectGuid,
                    openedDocFolderIds);
            if (folderColl != null) {
                for (Folder folder : folderColl) {
                    // Skipping(not adding to folderEntityList) non-accessible top level folders
                    if (!hasRootAccess && !permittedFolderPaths.contains(folder.getPath())
                            && !hasPrefix(folder.getPath(), accessibleTopFolderPaths)) {
                        continue;
                    }
                    GetDocumentFolderEntity entity = GetDocumentFolderEntity.fromFolder(folder,
                            resourceSpace.getVersionNumber(), false);
                    // This can replace a hidden entity from the earlier pass with a visible one
                    // for the same folder.
                    nodeIdEntityMap.put(entity.getId(), entity);
                }
            }
        }


        // now all data is fetched, use root and populate the child relationship
        Set<String> partialTreeLeafNodes = populateChildren(rootFolderNode.getId(), nodeIdEntityMap);

        // Leaves of the partial tree get their children filled in as well.
        populateChildrenForLeafFolders(projectGuid, nodeIdEntityMap, partialTreeLeafNodes);

        // The count covers every node collected, hidden ones included.
        DocumentFolderTreeResponseEntity response = new DocumentFolderTreeResponseEntity(rootFolderNode,
                nodeIdEntityMap.size());

        return response;
    }

    /**
     * Adds folder paths in given folderPaths list to make sure there
     * parent folder is there. e.g. if there is a folder with path a.b.c.d then
     * we need to make sure folders with paths a.b.c and a.b are also added to
     * get it's complete parentage
     *
     * @param folderPaths           list of folder paths
     * @param branchLeafFolderPath  folder path string of lreaf folder
     * @param startIndex            starting index to fetch folder path
     */
    private void populateBranchFolderPaths(Set<String> folderPaths, String branchLeafFolderPath, int startIndex) {
        // Adds every prefix that ends just before a '.' found at or after startIndex. The full
        // path is never added, and nothing is added when no dot lies at or after startIndex. The
        // set drops repeats across calls.
        for (int endIndex = branchLeafFolderPath.indexOf('.', startIndex); endIndex != -1; endIndex = branchLeafFolderPath
                .indexOf('.', endIndex + 1)) {
            folderPaths.add(branchLeafFolderPath.substring(0, endIndex));
        }
    }

    @POST
    @ApiOperation(value = "Creates top level document folder", code = 201, consumes = "application/json",
            nickname = "createTopLevelDocumentFolder", produces = "application/json", response = GetDocumentFolderEntity.class,
            responseHeaders = @ResponseHeader(name = "Location", description = "Document Folder endpoint", response = URI.class))
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Document folder is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "Invalid document folder name")})
    public Response createTopLevelDocumentFolder(
            @ApiParam(value = "New folder data", required = true) PostDocumentFolderEntity entity,
            @ApiParam(value = "Project identifier", required = true) @PathParam("projectid") String projectid,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        GetDocumentFolderEntity responseEntity = createDocumentFolder(projectid, entity, sessionKey, userDO,
                resourceSpace.getVersionNumber());
        URI location = null;
        // Location points at the folder's own endpoint in DocumentFoldersController. If the link
        // or URI cannot be built, location stays null and the error is only logged at debug level.
        Link locationLink = Link.toMethod(DocumentFoldersController.class, "getDocumentFolder",
                new Object[]{ responseEntity.getId() });
        if (locationLink != null) {
            try {
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Failed to create location URI", e);
                }
            }
        }
        // The ETag is the folder version, as a strong tag.
        return Response.created(location).entity(responseEntity).tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
    }

    /**
     * Moves the given folder so that it sits directly under the project's root document folder.
     */
    @PUT
    @ApiOperation(value = "Moves a document folder into root document folder", code = 200,
            consumes = "application/json", nickname = "moveDocumentFolderIntoRootFolder",
            produces = "application/json", response = GetDocumentFolderEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Document folder is moved successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid document folder identifier")})
    @Path("/{childfolderid:docf(\\d+)}")
    public GetDocumentFolderEntity moveDocumentFolderIntoRootFolder(
            @ApiParam(value = "Project identifier", required = true) @PathParam("projectid") String projectid,
            @ApiParam(value = "Folder identifier", required = true) @PathParam("childfolderid") String childfolderid,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        return moveDocumentFolder(childfolderid, projectid, sessionKey, userDO, resourceSpace.getVersionNumber());
    }
}
