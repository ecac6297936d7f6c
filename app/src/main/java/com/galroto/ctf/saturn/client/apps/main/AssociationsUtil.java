/*
 * Static helpers that resolve an association id to an object key, fetch tracker and commit details
 * for display, pick an icon path and check view permission. getObjectKey handles two prefixed id
 * forms that name a commit by repository and revision, and passes other ids to the core service.
 * The verify methods choose, by key type, the path that permission is checked against. Each ends
 * in checkPermission, which reduces that path to its project path before calling the access
 * control service. Services are fetched through ServiceUtil on each call, and the only state kept
 * is constant icon paths.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

abstract class AssociationsUtil {
    /**
     * Prefix joined with a tracker's own icon name in getIcon; unlike the other paths it is
     * visible to the package.
     */
    static final String TRACKER_ICON_PATH = "/sf-images/tracker/icons/";

    private static final String ICON_PATH = "/sf-images/associations/";
    private static final String ORC_WORKITEM_PATH = "/sf-images/associations/work-item.png";

    /**
     * Maps an object type name to its icon path; filled once in the static block and only read
     * afterwards, with Generic as the fallback for unlisted types.
     */
    private static final Map<String, String> ICONS = new HashMap<String, String>();

    /**
     * Prefixes that mark ids naming a commit; getObjectKey describes the layout after each prefix.
     */
    private static final String REPO_ID_PREFIX = "repositoryIdData:";
    private static final String SCM_PATH_PREFIX = "scmFolderPathData:";
    private static final String GIT_COMMIT_FILE = "GIT Commit";

    static {
        ICONS.put("Post", ICON_PATH + "discussion.png");
        ICONS.put("Topic", ICON_PATH + "discussion.png");
        ICONS.put("Package", ICON_PATH + "frs.png");
        ICONS.put("Release", ICON_PATH + "frs.png");
        ICONS.put("Project", ICON_PATH + "home.png");
        ICONS.put("Report", ICON_PATH + "report.png");
        ICONS.put("Document", ICON_PATH + "document.png");
        ICONS.put("WikiPage", ICON_PATH + "wiki.png");
        ICONS.put("Page", ICON_PATH + "wiki.png");
        ICONS.put("Artifact", ICON_PATH + "work-item.png");
        ICONS.put("Commit", ICON_PATH + "commit.png");
        ICONS.put("Generic", ICON_PATH + "cloud.png");
    }

    /**
     * Resolves an id to an object key. For repositoryIdData:r1:42, the repository key for r1 is
     * looked up and the commit key for revision 42 is returned. The revision is everything after
     * the first colon, so it may itself contain colons. Any id without either prefix goes
     * unchanged to the core service.
     */
    static ObjectKey getObjectKey(String id, UserSessionKey sessionKey)
            throws NoSuchObjectException {
        CoreService core = ServiceUtil.getCoreService();
        ScmService scm = ServiceUtil.getScmService();
        ObjectKey objectKey;
        if (id.startsWith(REPO_ID_PREFIX)) {
            id = id.substring(REPO_ID_PREFIX.length());
            // An id with no colon after the prefix gives pos -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException.
            int pos = id.indexOf(':');
            RepositoryKey repositoryKey = (RepositoryKey) core
                    .getObjectKey(id.substring(0, pos),
                            new UserSessionKey[] { sessionKey });
            String revision = id.substring(pos + 1);
            objectKey = scm.getCommitKey(repositoryKey, revision,
                    new UserSessionKey[] { sessionKey });
        } else if (id.startsWith(SCM_PATH_PREFIX)) {
            id = id.substring(SCM_PATH_PREFIX.length());
            // The first and last colons split the rest into three parts, so the middle part may
            // contain colons: scmFolderPathData:a:b:c:9 gives FolderPath(a, b:c) and revision 9.
            // The repository is then found through that folder path.
            int pos1 = id.indexOf(':');
            int pos2 = id.lastIndexOf(':');
            FolderPath fp = new FolderPath(id.substring(0, pos1),
                    id.substring(pos1 + 1, pos2));
            RepositoryDO repositoryData = scm.getRepositoryData(fp,
                    new UserSessionKey[] { sessionKey });
            RepositoryKey repositoryKey = (RepositoryKey) repositoryData.getId();
            String revision = id.substring(pos2 + 1);
            objectKey = scm.getCommitKey(repositoryKey, revision,
                    new UserSessionKey[] { sessionKey });
        } else
            objectKey = core.getObjectKey(id, new UserSessionKey[] { sessionKey });

        return objectKey;
    }

    /**
     * Returns trackerData then artifactData, either of which may be null. An artifact key fills
     * both, with the tracker taken from the artifact's folder id; a tracker key fills only the
     * first; any other key gives two nulls.
     */
    static Object[] getTrackerData(ObjectKey objectKey, UserSessionKey sessionKey)
            throws NoSuchObjectException {
        TrackerService tracker = ServiceUtil.getTrackerService();
        TrackerDO trackerData = null;
        ArtifactDO artifactData = null;
        if (objectKey instanceof ArtifactKey) {
            artifactData = tracker.getArtifactData((ArtifactKey) objectKey, new UserSessionKey[] { sessionKey });
            // The artifact's folder id is cast to TrackerKey, so an artifact's folder must be a
            // tracker here.
            trackerData = tracker.getTrackerData((TrackerKey) artifactData.getFolderId(), false,
                    new UserSessionKey[] { sessionKey });
        } else if (objectKey instanceof TrackerKey) {
            trackerData =
                    tracker.getTrackerData((TrackerKey) objectKey, false, new UserSessionKey[] { sessionKey });

        }
        return new Object[]{trackerData, artifactData};
    }

    /**
     * Returns null for any key that is not a commit key; otherwise returns a map with revision,
     * commitMessage and authorFullName.
     */
    static Map<String, String> getCommitData(ObjectKey objectKey, UserSessionKey sessionKey)
            throws NoSuchObjectException {
        Map<String, String> result = null;
        if (objectKey instanceof CommitKey) {
            ScmService scm = ServiceUtil.getScmService();
            CommitDO commitData = scm.getCommitDataRevisionFileOnly((CommitKey) objectKey, new UserSessionKey[]{sessionKey});
            String revision = null;
            // Each file row overwrites revision, so the last listed file's version is kept; with
            // no files, revision is stored as null.
            for (Object o : commitData.getFiles()) {
                ScmFileRow fileRow = (ScmFileRow) o;
                revision = fileRow.getVersion();
            }

            result = new HashMap<String, String>();
            result.put("revision", revision);
            result.put("commitMessage", commitData.getCommitMessage());
            result.put("authorFullName", commitData.getCreatedByFullname());
        }
        return result;
    }

    /**
     * Without tracker data, returns the ICONS entry for type, or the Generic icon when type is
     * unlisted or null. With tracker data, returns the tracker's own icon under TRACKER_ICON_PATH,
     * or the work-item icon when the tracker has none.
     */
    static String getIcon(ObjectKey objectKey, String type, TrackerDO trackerData, UserSessionKey sessionKey)
            throws NoSuchObjectException {
        String icon = null;
        if (trackerData == null) {
            icon = ICONS.get(type);
            if (icon == null) {
                icon = ICONS.get("Generic");
            }
        } else if (trackerData.getIcon() == null) {
            icon = ORC_WORKITEM_PATH;
        } else {
            icon = TRACKER_ICON_PATH + trackerData.getIcon();
        }
        return icon;
    }

    /**
     * Verifies that the currently logged in user has permissions for an operation on specified object.
     * @param objectKey
     *            OK The object to be checked for permission.
     * @param username
     *            Username of the currently logged in user.
     * @param sessionKey
     *            User session key.
     */
    static void verifyViewPermission(ObjectKey objectKey, String username,
            UserSessionKey sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, InvalidUsernameException,
            PermissionDeniedException {
        // Dispatches on key type. Pluggable components are checked through their owning project
        // and planning folders through the project's tracker application folder. Every other
        // object is checked on its own path with the operation named view.view.
        if (objectKey instanceof GlobalPlugComponentKey) {
            verifyPluggableObjectPermission(objectKey,
                    ProjectType.CATEGORY_VIEW.VIEW, username, sessionKey);
        } else if (objectKey instanceof PlanningFolderKey) {
            verifyPlanningFolderPermission((PlanningFolderKey) objectKey,
                    TrackerAppFolderType.CATEGORY_VIEW.VIEW, username,
                    sessionKey);
        } else {
            verifyCTFObjectPermission(objectKey, "view.view", username,
                    sessionKey);
        }

    }

    static void verifyPluggableObjectPermission(ObjectKey objectKey,
            Operation permission, String username, UserSessionKey sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            InvalidUsernameException {
        CoreService core = ServiceUtil.getCoreService();
        // The guid's second underscore-separated part is used as the link id, so a guid x_y_z is
        // looked up by y; a guid without an underscore throws NoSuchObjectException.
        String[] splitObjectId = objectKey.getGuid().split("_");
        if (splitObjectId != null && splitObjectId.length > 1) {
            String projectId = ServiceUtil.getPluggableService()
                    .getProjectIdByLinkId(splitObjectId[1],
                            new UserSessionKey[] { sessionKey });
            ObjectKey projectKey = core.getObjectKey(projectId,
                    new UserSessionKey[] { sessionKey });
            // The component is resolved to its project, and permission is checked on that project
            // path.
            ProjectPath projectPath = (ProjectPath) core.getObjectPath(
                    projectKey, new UserSessionKey[] { sessionKey });
            checkPermission(projectPath, permission, username, sessionKey);
        } else {
            throw new NoSuchObjectException(objectKey.getGuid());
        }
    }

    /**
     * Verifies that the currently logged in user has permissions for an operation using the planning folder
     * @param planningFolderKey
     *            OK The object to be checked against. This is used to get the project path
     * @param permission
     *            Permission to be verified for.
     * @param username
     *            Username of the currently logged in user.
     * @param sessionKey
     *            User session key.
     */
    static void verifyPlanningFolderPermission(PlanningFolderKey planningFolderKey,
            Operation permission, String username, UserSessionKey sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            InvalidUsernameException {
        CoreService core = ServiceUtil.getCoreService();
        // A null key is reported as NoSuchObjectException with the message null rather than
        // failing on the lookup.
        if (planningFolderKey != null) {
            PlanningFolderDO planningFolderDO = ServiceUtil.getPlanningFolderService()
                    .getPlanningFolderData(planningFolderKey,
                            new UserSessionKey[]{sessionKey});

            ProjectPath projectPath = (ProjectPath) core.getObjectPath(planningFolderDO.getProjectId(),
                    new UserSessionKey[]{sessionKey});
            // The check runs on the project's tracker application folder, not on the planning
            // folder itself.
            FolderPath appFolder = TrackerApplication
                    .getApplicationFolder(projectPath);

            checkPermission(appFolder, permission, username, sessionKey);

        } else {
            throw new NoSuchObjectException(String.valueOf(planningFolderKey));
        }
    }

    /**
     * Verifies that the currently logged in user has permissions for an operation on specified object.
     * @param objectKey
     *            OK The object to be checked for permission.
     * @param permissionName
     *            Permission to be verified for.
     * @param username
     *            Username of the currently logged in user.
     * @param sessionKey
     *            User session key.
     */
    static void verifyCTFObjectPermission(ObjectKey objectKey,
            String permissionName, String username, UserSessionKey sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            InvalidUsernameException, PermissionDeniedException {
        // A document review is checked through its document. The review gives a document version
        // key, and the document data gives the path and the type whose operation is looked up by
        // permissionName.
        if (objectKey instanceof DocumentReviewKey) {
            DocumentReviewKey docDocumentReviewObjectKey = (DocumentReviewKey) objectKey;
            DocumentService docService = ServiceUtil.getDocumentService();
            DocumentReviewDO revDO =
                    docService.getDocumentReviewData(docDocumentReviewObjectKey,
                            new UserSessionKey[]{sessionKey});
            DocumentDO docDO =
                    docService.getDocumentData(revDO.getDocumentVersionKey(),
                            new UserSessionKey[]{sessionKey});
            checkPermission(docDO.getPath(), docDO.getType().findOperationByName(
                    permissionName), username, sessionKey);
        } else {
            CoreService core = ServiceUtil.getCoreService();
            // Other keys resolve the operation from their own object type and are checked on the
            // path the core service returns for the key.
            Operation operation =
                    objectKey.getObjectType().findOperationByName(permissionName);
            checkPermission(core.getObjectPath(objectKey,
                    new UserSessionKey[]{sessionKey}), operation, username,
                    sessionKey);
        }
    }

    /**
     * Checks that the specified user has permission for the specified operation in the specified path (project).
     * @param path
     *            The path to be verified for. This is first converted to project path.
     * @param operation
     *            Operation to be verified for.
     * @param username
     *            The username for which permission is to be checked.
     * @param sessionKey
     *            The session key.
     */
    private static void checkPermission(Path path, Operation operation,
            String username, UserSessionKey sessionKey)
            throws RBACPermissionDeniedException, InvalidUsernameException {
        // This method returns nothing, so a refusal reaches callers only through the exceptions it
        // declares, which each verify method passes on.
        ProjectPath projectPath = PathHelper.getProjectPath(path);

        ServiceUtil.getAccessControlService().checkPermission(username,
                projectPath, operation, path,
                new UserSessionKey[] { sessionKey });
    }
}
