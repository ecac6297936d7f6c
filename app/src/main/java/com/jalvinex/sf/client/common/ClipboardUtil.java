/*
 * Keeps one clipboard per HTTP session for cut, copy and paste of items and folders, stored under
 * the session attribute "_clipboard". The cut and copy methods turn the selected list ids into
 * object keys and check the given permission on each. On success they store a Clipboard whose
 * operation type is 0 for cut or 1 for copy, then add a count message. The paste methods read that
 * attribute back, check that the current folder can hold the clipboard's object type, and recheck
 * cut or copy and paste permission. They then hand each object's path to the clipboard's
 * ClipboardOperations to move or copy, and drop the attribute afterwards. Moving into a planning
 * folder instead calls the tracker service for each artifact, recording failures either as session
 * messages or in a MassUpdateProgress. The remaining helpers expose clipboard state as booleans,
 * counts, keys or request attributes.
 */
package com.jalvinex.sf.client.common;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.MassUpdateProgress;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.Clipboard;
import com.jalvinex.sf.client.util.ClipboardOperations;
import com.jalvinex.sf.client.util.DocumentUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;


/**
 * All members are static and hold no state of their own. The only shared state is the "_clipboard"
 * session attribute, so each reader sees whatever the most recent successful cut or copy in that
 * session stored.
 */
public class ClipboardUtil {

    /**
     * Request attribute names under which the folder cut permission, the folder delete permission
     * and whether the clipboard holds a pastable folder are published as Boolean values.
     */
    private static final String ATTRIBUTE_HAS_CUT_FOLDER_PERM = "hasCutFolderPermission";
    private static final String ATTRIBUTE_HAS_DELETE_FOLDER_PERM = "hasDeleteFolderPermission";
    private static final String ATTRIBUTE_CLIPBOARD_CONTAINS_FOLDER = "clipboardContainsFolder";
    /**
     * Passed to ignoreLockedDocuments as the action name; the locked-document message is only
     * added when the action equals this value.
     */
    private static final String STR_CUT = "cut";
    /**
     * Compared with the application name of a permission's object type. When they match, checks
     * use the site-wide general permission instead of a folder or project context.
     */
    private static final String CATEGORIZATION = "Categorization";

    /**
     * Suffixes that addFailure appends to "mass_update_progress.error." to form a key in the
     * "tracker" bundle; for example FAILURE_EXISTENCE yields
     * "mass_update_progress.error.existenceFailure".
     */
    public static final String FAILURE_VERSION_MISMATCH = "versionMismatchFailure";
    public static final String FAILURE_FIELD_ERROR = "fieldErrorFailure";
    public static final String FAILURE_PFR_VIOLATION = "planningFolderRuleViolation";
    public static final String FAILURE_EXISTENCE = "existenceFailure";
    public static final String FAILURE_PERMISSION_DENIED = "permissionDeniedFailure";
    public static final String FAILURE_CUSTOM_EVENT_FAILURE = "customEventFailure";

    /**
     * Used for the error logged when a custom event aborts a planning folder change, and for the
     * warning logged by addFailure.
     */
    private static final Logger smLogger = com.galroto.ctf.base.logging.Logger.
                                    getLogger(ClipboardUtil.class);


    /**
    * Cut an object to the clipboard. Generates a session message.
    *
    * @param objectType                 The type of object being cut.
    * @param operations                 Special cut/paste operation context.
    * @param request                    The servlet request.
    * @param permission                 Permission required to cut the object.
    */
    public static boolean doCut(ObjectType objectType, ClipboardOperations operations,
          HttpServletRequest request, Operation permission, String sessionMessageKey, String sessionMessageBundle) {
        // Unless the submitted value is exactly "Cut", returns false before touching the selection
        // or the session, so callers can run it on any request.
        if (!isCutAction(request))
            return false;
        ObjectKey[] objectKeys;

        try {
            // Each selected id string is resolved through the core service in selection order. An
            // id that no longer resolves aborts the whole cut as a system error rather than being
            // skipped. An empty selection returns false with no message.
            objectKeys = convertStringsToKeys(request, ListSelectUtil.getSelectedItems(request));
            if (objectKeys.length == 0) return false;
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // For documents, those locked against editing by the current user are removed from the key
        // array first and reported in one message. For example, selecting three documents of which
        // one is locked leaves two keys. If every document is locked the array becomes empty.
        if (objectType instanceof DocumentType) {
            try {
            objectKeys = ignoreLockedDocuments(objectKeys, request, STR_CUT);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);} 
            catch (PermissionDeniedException e) {
                throw new SfSystemException(e);}
        }
        // verifyPermission stops at the first denied key, so this set holds at most one key and at
        // most one denial message is added.
        Set ids = verifyPermission(request, objectKeys, permission);
        if (ids != null && ids.size() != 0) {
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            Iterator i = ids.iterator();
            while (i.hasNext()) {
                // The denied key is cast to ItemKey, so this path expects item keys; a key of
                // another kind would fail the cast.
                ItemKey itemKey = (ItemKey) i.next();
                try {
                    ItemDO item = getCoreService().getItemData(itemKey,
                            new UserSessionKey[]{sessionKey});
                    SessionMessages.addSessionMessage(request,
                                    new BundledActionMessage("cut.permission-denied.error",
                                    "common", item.getTitle()));
                }
                catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }
            // Any denial aborts the whole cut and leaves the session's existing clipboard
            // untouched, because the attribute is only replaced below.
            return false;
        }
        // Operation type 0 marks a cut; doPaste, moveObjects, handleInaccessibleObjects and
        // isClipboardOperationCut all read it back. A plain cut records no destination keys.
        Clipboard clipboard = new Clipboard(objectType, operations, objectKeys, null,
                0);
        HttpSession session = SessionManager.getSession(request);
        // Overwrites any earlier clipboard, so a session holds a single cut or copy at a time.
        session.setAttribute("_clipboard", clipboard);

        // Need to do more here to get the appropriate message to the user when list
        // is empty.  This just informs generically that work items were cut.
        if (objectKeys != null && objectKeys.length > 0) {
            // This guard matters after the lock filter: if every selected document was locked, an
            // empty clipboard is still stored, but no count message is added. With two keys left,
            // the message receives 2.
            SessionMessages.addSessionMessage(request, sessionMessageBundle,
                    sessionMessageKey, new Integer(objectKeys.length));
        }

        return true;
    }

    /**
     * Cuts the folder the request is currently in, not a list selection. The permission is checked
     * at destCheckFolder, which defaults to the parent of the current folder. For example, cutting
     * folder F inside folder P checks the permission at P and records P's key as the destination
     * key.
     */
    public static boolean doCutFolder(FolderType objectType, ClipboardOperations operations, HttpServletRequest request, Operation permission,
            String sessionMessageKey, String sessionMessageBundle, FolderPath destCheckFolder) {
        FolderPath folderPath = RequestUtil.getFolderPath(request);
        FolderKey folderKey = RequestUtil.getFolderKey(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        if (destCheckFolder == null){
            // The parent may itself be null; the destination key lookup below then stores a null
            // entry instead of calling the core service.
            destCheckFolder = folderPath.getParentFolderPath();
        }
        try {
            // Categorization permissions are checked site-wide, while all other permissions are
            // checked in the destination check folder.
            if (permission.getObjectType().getApplicationName().equals(CATEGORIZATION)) {
                AccessControl.checkSiteWideGeneralPermission(request, permission);
            } else {
                AccessControl.checkPermission(request, permission, destCheckFolder);
            }
        } catch (RBACPermissionDeniedException e) {
            // On denial, the current folder's title is fetched for the message; if the folder no
            // longer exists, this becomes a system error.
            FolderDO folder;
            try {
                folder = getCoreService().getFolderData(folderKey,
                        new UserSessionKey[] {sessionKey});
            } catch (NoSuchObjectException e1) {
                throw new SfSystemException(e1);
            }
            SessionMessages.addSessionMessage(request,
                    new BundledActionMessage("cut.permission-denied.error", "common",
                            folder.getTitle()));

            return false;
        }
        // The clipboard for this kind of cut always holds exactly one key, the current folder's.
        ObjectKey newObjectKey = getCoreService().getObjectKey(folderPath, new UserSessionKey[] { sessionKey });
        ObjectKey[] objectKeys = new ObjectKey[1];
        objectKeys[0] = newObjectKey;
        // Reuses the variable for the key of the folder the permission was checked in, which is
        // kept as the single destination key.
        newObjectKey = destCheckFolder == null ? null : getCoreService().getObjectKey(
                destCheckFolder, new UserSessionKey[] { sessionKey });
        ObjectKey[] destKeys = new ObjectKey[1];
        destKeys[0] = newObjectKey;
        // Stored as a cut (type 0) together with the destination key array, unlike selection cuts,
        // which pass null.
        Clipboard clipboard = new Clipboard(objectType, operations, objectKeys, destKeys,
                0);
        HttpSession session = SessionManager.getSession(request);
        session.setAttribute("_clipboard", clipboard);
        // The count is always 1 because only the current folder is cut.
        SessionMessages.addSessionMessage(request, sessionMessageBundle,
                sessionMessageKey, new Integer(1));
        return true;
    }

    /**
     * Cut the selected folders to the clipboard.  Generates a session message.
     * Unlike doCutFolder(), which cuts the current folder, this method cuts the
     * folders selected in the list.
     *
     * @param objectType            The type of folder being cut.
     * @param operations            Special cut/paste operation context.
     * @param request               The servlet request.
     * @param permission            Permission to check before allowing a cut.
     * @param canCutMessageKey      The message key to use if the cut is successful.
     * @param canCutMessageBundle   The message bundle to use if the cut is successful.
     * @param noCutMesssageKey      The message key to use if the cut fails.
     * @param noCutMesssageBundle   The message bundle to use if the cut fails.
     * @return  True if the cut was permitted, false if otherwise.
     */
    public static boolean doCutFolders(FolderType objectType,
                                        ClipboardOperations operations,
                                        HttpServletRequest request,
                                        Operation permission,
                                        String canCutMessageKey,
                                        String canCutMessageBundle,
                                        String noCutMesssageKey,
                                        String noCutMesssageBundle) {
        // Resolves the selection the same way as doCut. There is no check of the submitted "Cut"
        // value here, so the caller decides when this runs. An empty selection returns false
        // silently.
        ObjectKey[] ids;
        try{
            ids = convertStringsToKeys(request, ListSelectUtil.getSelectedItems(request));
            if (ids.length == 0)
                return false;
        }catch (NoSuchObjectException e){
            throw new SfSystemException (e);
        }
        // At most one key comes back, since verifyPermission stops at the first denial; it is cast
        // to FolderKey, so the selection must consist of folders.
        Set folderIds = verifyPermission(request, ids, permission);
        if ( folderIds!= null &&  folderIds.size()!= 0){
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
            Iterator i = folderIds.iterator();
            while (i.hasNext())
            {
                FolderKey folderKey = (FolderKey) i.next();
                try{
                    FolderDO folderDO = getCoreService().getFolderData(folderKey, new UserSessionKey[] { sessionKey });
                    // Uses the caller's no-cut key and bundle, with the folder title as argument,
                    // rather than the fixed "cut.permission-denied.error" that doCut uses.
                    SessionMessages.addSessionMessage(request,  new BundledActionMessage(noCutMesssageKey,
                                                            noCutMesssageBundle,  folderDO.getTitle()));
                 } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }
            return false;
        }
        // Stored as a cut (type 0) with no destination keys, replacing any earlier clipboard.
        Clipboard clipboard = new Clipboard(objectType, operations, ids, null,
                0);
        HttpSession session = SessionManager.getSession(request);
        session.setAttribute("_clipboard", clipboard);
        // The success count is the number of selected folders; for example, three selected folders
        // give 3.
        SessionMessages.addSessionMessage(request, canCutMessageBundle,
             canCutMessageKey, Integer.valueOf(ids.length));

        return true;
    }
    /**
     * Copy an object to the clipboard. Generates a session message.
     *
     * @param objectType                 The type of object being copied.
     * @param operations                 Special copy/paste operation context.
     * @param request                    The servlet request.
     * @param permission                 Permission required to copy the object.
     */
    public static boolean doCopy(ObjectType objectType, ClipboardOperations operations,
          HttpServletRequest request, Operation permission, String sessionMessageKey, String sessionMessageBundle) {
        // Unless the submitted value is exactly "Copy", returns false without reading the
        // selection.
        if (!isCopyAction(request))
            return false;
        ObjectKey[] objectKeys;

        try {
            // Same resolution as doCut: an unresolvable id becomes a system error, and an empty
            // selection returns false quietly.
            objectKeys = convertStringsToKeys(request, ListSelectUtil.getSelectedItems(request));
            if (objectKeys.length == 0) return false;
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // Copy does not filter locked documents; every selected key goes straight to the
        // permission check, which reports at most one denied item.
        Set ids = verifyPermission(request, objectKeys, permission);
        if (ids != null && ids.size() != 0) {
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            Iterator i = ids.iterator();
            while (i.hasNext()) {
                ItemKey itemKey = (ItemKey) i.next();
                try {
                    ItemDO item = getCoreService().getItemData(itemKey,
                            new UserSessionKey[]{sessionKey});
                    SessionMessages.addSessionMessage(request,
                                    new BundledActionMessage("copy.permission-denied.error",
                                    "common", item.getTitle()));
                }
                catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }
            return false;
        }

        // Operation type 1 marks a copy, so paste will check the copy permission and call
        // operations.copy instead of move.
        Clipboard clipboard = new Clipboard(objectType, operations, objectKeys, null,
                1);
        HttpSession session = SessionManager.getSession(request);
        session.setAttribute("_clipboard", clipboard);
        // The count message receives the number of copied keys, with no further filtering.
        SessionMessages.addSessionMessage(request, sessionMessageBundle,
                sessionMessageKey, new Integer(objectKeys.length));

        return true;
    }

    /**
     * Paste the object from the clipboard. Generates a session message.
     *
     * @param cutPermission              Permission required to cut the object.
     * @param copyPermission             Permission required to read the object.
     * @param pastePermission            Permission required to create an object in the destination.
     * @param request                    The servlet request.
     */
    public static boolean doPaste(HttpServletRequest request, Operation cutPermission,
            Operation copyPermission, Operation pastePermission, String sessionMessageKey,
            String sessionMessageBundle, FolderPath destCheckFolder) {
        // Delegates with "error.paste.invalid-location" in the "common" bundle as the message for
        // an unsuitable paste location.
        return doPaste(request, cutPermission, copyPermission,pastePermission, sessionMessageKey, sessionMessageBundle,
                "error.paste.invalid-location", "common", destCheckFolder);
    }

    /**
     * Steps run in a fixed order: clipboard and folder fit, clipboard validity, non-empty
     * clipboard, cut or copy permission on the clipboard objects, paste permission at the
     * destination, then the move or copy. Any failing step returns false after adding its own
     * message, except a missing clipboard, which returns false silently.
     */
    public static boolean doPaste(HttpServletRequest request, Operation cutPermission,
            Operation copyPermission, Operation pastePermission,
            String sessionMessageKey, String sessionMessageBundle,
            String pasteInvalidNewLocationKey, String pasteInvalidNewLocationBundle, FolderPath destCheckFolder) {
        // The session is kept so the clipboard can be removed once the objects have been moved or
        // copied.
        HttpSession session = SessionManager.getSession(request);
        Clipboard clipboard = getClipboard(request);
        // The null test runs first because verifyCurrentPathForPaste reads the clipboard's object
        // type without checking it for null.
        if (clipboard == null || !verifyCurrentPathForPaste(request)) {
            return false;
        }

        // Permission checks use the keys returned by getClipboardPermissionObjects, while the move
        // or copy itself uses getClipboardObjects.
        ObjectKey[] ids = clipboard.getClipboardPermissionObjects();

        // isClipboardValid may also drop the clipboard from the session when none of its objects
        // exists any more.
        if (!isClipboardValid(request, true)){
                SessionMessages.addSessionMessage(request,pasteInvalidNewLocationBundle, pasteInvalidNewLocationKey);
            return false;
        }
        // This message comes from the caller's bundle, whereas doMoveToPlanningFolder reports the
        // same key from "common".
        if (clipboard.getClipboardObjects().length == 0) {
            SessionMessages.addSessionMessage(request, sessionMessageBundle, "error.paste.empty-clipboard");
            return false;
        }
        // TODO: This assumes that cut, copy, and paste all happen within the same application.
        // Otherwise, it could be the file cabinet administrator cutting something below a repository,
        // the developer pasting below a repository, and neither should be able to edit the repository.
        // This could be the wrong scope.
        Set inaccessibleObjects;
        // Type 0 (cut) needs cutPermission and type 1 (copy) needs copyPermission on every object;
        // any other type is a system error.
        if (clipboard.getOperationType() == 0) {
            inaccessibleObjects = ClipboardUtil.verifyPermission(request, ids, cutPermission);
        }
        else if (clipboard.getOperationType() == 1) {
            inaccessibleObjects = ClipboardUtil.verifyPermission(request, ids, copyPermission);
        }
        else {
            throw new SfSystemException();
        }
        // verifyPermission never returns null, so size() is safe here; one denied object blocks
        // the whole paste.
        if (inaccessibleObjects.size() != 0) {
            ClipboardUtil.handleInaccessibleObjects(inaccessibleObjects, request, clipboard.getOperationType());
            return false;
        }
        boolean hasPastePermission = false;

        // Paste permission is checked site-wide for categorization, with only the request when
        // there is no destination check folder, and otherwise in destCheckFolder.
        if (pastePermission.getObjectType().getApplicationName().equals(CATEGORIZATION)) {
            hasPastePermission = AccessControl.hasSiteWideGeneralPermission(request,
                        pastePermission);
        } else {
            if (destCheckFolder == null){
                     hasPastePermission = AccessControl.hasPermission(request, pastePermission);
            } else {
                hasPastePermission = AccessControl.hasPermission(request, pastePermission, destCheckFolder);
            }
        }
         if (!hasPastePermission) {
             SessionMessages.addCommonSessionMessage(request, "paste.permission-denied.error");
             return false;
        }
        // The destination is always the folder of the current request, not destCheckFolder, which
        // only scopes the permission check.
        FolderPath destinationPath = RequestUtil.getFolderPath(request);

        try {
               // moveObjects returns how many objects were actually moved or copied; per-object
               // problems have already been added as messages.
               int successCount = moveObjects(clipboard, request, destinationPath);
                // The clipboard is removed whenever moveObjects returns, even if nothing
                // succeeded, so a cut or copy is used up by one paste attempt.
                session.removeAttribute("_clipboard");
                // Zero successes returns false without a count message; the reasons are already in
                // the session messages.
                if (successCount <= 0) {
                    return false;
                }
                SessionMessages.addSessionMessage(request, sessionMessageBundle,
                        sessionMessageKey, new Integer(successCount));
                return true;
        }
        catch (ObjectAlreadyExistsException e) {
            SessionMessages.addCommonSessionMessage(request, "error.paste.object-aready-exists");
            return false;
        }
    }

    /**
     * Moves the cut items to the specified planning folder.
     * <p>
     * Note that the edit artifact permission is used for moving artifacts to the currently
     * selected planning folder. The generic paste permission is not used.
     *
     * @param request
     * @param moveSuccessSessionMessageKey action message key to be used upon successfully moving.
     * @param moveSuccessSessionMessageBundle  message bundle for the message key.
     * @param invalidLocationMsgKey message key for when the destination location is not a planning folder
     * @param invalidLocationMsgBundle message bundle for the key.
     * @return true if the clipboard items were processed, false otherwise.
     */
    public static boolean doMoveToPlanningFolder(HttpServletRequest request,
                                                 String moveSuccessSessionMessageKey,
                                                 String moveSuccessSessionMessageBundle,
                                                 String invalidLocationMsgKey,
                                                 String invalidLocationMsgBundle) {

        // The clipboard is only cleared when assignPlanningFolder returns true.
        HttpSession session = SessionManager.getSession(request);
        Clipboard clipboard = getClipboard(request);
        FolderKey folderKey = RequestUtil.getFolderKey(request);
        // The current folder must be a planning folder. Because verifyCurrentPathForPaste runs
        // before this key test, it may already have added an invalid-location message.
        if ((clipboard == null) || !verifyCurrentPathForPaste(request) || !(folderKey instanceof PlanningFolderKey)) {
            return false;
        }

        // Folders are allowed by this validity check, but only a planning folder key gets past the
        // check above.
        if (!isClipboardValid(request, true)){
            SessionMessages.addSessionMessage(request, invalidLocationMsgBundle, invalidLocationMsgKey);
            return false;
        }
        if (clipboard.getClipboardObjects().length == 0) {
            SessionMessages.addSessionMessage(request, "common", "error.paste.empty-clipboard");
            return false;
        }
        // The objects themselves are moved, not the permission objects that doPaste checks.
        ObjectKey[] artifactKeys = clipboard.getClipboardObjects();

        // Passing the operation type makes the permission pre-check report denials with cut or
        // copy messages. Passing no MassUpdateProgress makes per-artifact failures become session
        // messages.
        boolean allOpsSuccessful = assignPlanningFolder(request, (PlanningFolderKey) folderKey, artifactKeys,
                                 clipboard.getOperationType(), null,
                                 moveSuccessSessionMessageBundle,
                                 moveSuccessSessionMessageKey);

        // assignPlanningFolder returns false only when the pre-check finds a denied object.
        // Individual failed changes still return true, so the clipboard is cleared in that case
        // too.
        if (allOpsSuccessful) {
            session.removeAttribute("_clipboard");
            return true;
        }

        return false;
    }

    /**
     * Works in two modes. With a MassUpdateProgress, each failure is recorded there against the
     * artifact's GUID. Without one, each failure becomes a session message. A non-null
     * clipboardOperationType turns on an up-front permission check that can abort everything;
     * otherwise each artifact is checked on its own and the result is true.
     */
    public static boolean assignPlanningFolder(HttpServletRequest request,
                                            PlanningFolderKey folderKey,
                                            ObjectKey[] ids,
                                            Integer clipboardOperationType,
                                            MassUpdateProgress massUpdateProgress,
                                            String successBundle, String successKey) {

        // Stops at the first artifact the user may not edit, so at most one denial is reported.
        Set ids1 = ClipboardUtil.verifyPermission(request, ids, ArtifactType.CATEGORY_EDIT.EDIT);
        // With a null operation type, as in mass updates, this result is ignored and the
        // per-artifact check below decides for each key instead.
        if (clipboardOperationType != null && ids1.size() != 0) {
            ClipboardUtil.handleInaccessibleObjects(ids1, request, clipboardOperationType);
            return false;
        }

        TrackerService service = ServiceUtil.getTrackerService();
        // The progress object doubles as the mode flag: if it is present, failures go to the
        // progress record rather than to session messages.
        boolean isPlannedFor = massUpdateProgress != null;
        int failedPastes = 0;

        // Each key is handled independently; a failure is counted and the loop continues, so one
        // bad artifact does not stop the rest.
        for (ObjectKey objectKey : ids) {
            try {
                // Rechecks edit permission against the artifact itself, which catches what the
                // pre-check skipped when its result was ignored.
                if (!AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, objectKey)) {
                    if (isPlannedFor) {
                        String guid = objectKey.getGuid();
                        addFailure(request, null, massUpdateProgress, guid, FAILURE_PERMISSION_DENIED);
                    }
                    else {
                        SessionMessages.addSessionMessage(request, "common", "paste.permission-denied.error");
                    }
                    failedPastes += 1;
                    continue;
                }

                // Only artifacts are expected here, so the key is cast directly.
                service.changePlanningFolder((ArtifactKey)objectKey, folderKey, new UserSessionKey[] { getSessionKey() });

                // Only successful changes advance the completed counter; failures advance the
                // failed counter through addFailure or the custom-event branch.
                if (isPlannedFor) {
                    massUpdateProgress.incrementCompleted();
                }

            } catch (VersionMismatchException e) {
                // A version mismatch on the artifact is recorded per artifact and the remaining
                // keys are still processed.
                if (isPlannedFor) {
                    String guid = objectKey.getGuid();
                    addFailure(request, e, massUpdateProgress, guid, FAILURE_VERSION_MISMATCH);
                }
                else {
                    SessionMessages.addSessionMessage(request, "common", "error.version.mismatch.message");
                }

                failedPastes += 1;
                continue;

            } catch (NoSuchObjectException e) {
                // An artifact that no longer exists produces an invalid-object message or an
                // existence failure.
                if (isPlannedFor) {
                    String guid = objectKey.getGuid();
                    addFailure(request, e, massUpdateProgress, guid, FAILURE_EXISTENCE);
                }
                else {
                    SessionMessages.addSessionMessage(request, "common", "error.paste.invalid-object");
                }
                failedPastes += 1;
                continue;

            } catch (FieldValueLengthException e) {
                // Without progress tracking, a field length problem is reported only as the
                // generic unexpected-exception message.
                if (isPlannedFor) {
                    String guid = objectKey.getGuid();
                    addFailure(request, e, massUpdateProgress, guid, FAILURE_FIELD_ERROR);
                }
                else {
                    SessionMessages.addSessionMessage(request, "common", "error.paste.unexpected-exception");
                }
                failedPastes += 1;
                continue;

            } catch (PlanningFolderRuleViolationException e) {
                // Planning folder rule violations use the "planning" bundle's mass-edit message
                // when there is no progress object.
                if (isPlannedFor) {
                    String guid = objectKey.getGuid();
                    addFailure(request, e, massUpdateProgress, guid, FAILURE_PFR_VIOLATION);
                }
                else {
                    SessionMessages.addSessionMessage(request, "planning", "error.planning_folder_rule.artifact_mass_edit");
                }
                failedPastes += 1;
                continue;

            } catch (AbortEventException e) {
                // Renders the custom-event failure key with the exception message as argument,
                // instead of going through addFailure, so the handler's text is shown. It is
                // logged at error level in both modes.
                if (isPlannedFor) {
                    String localizedMessage = MessageUtil.renderString(request, "tracker", "mass_update_progress.error.customEventFailure", new String[]{ e.getMessage() });
                    massUpdateProgress.addFailure(objectKey.getGuid(), localizedMessage);
                    massUpdateProgress.incrementFailed();
                }
                else {
                    String errorString = UiUtil.getErrorStringFromEventException(e);
                    SessionMessages.addSessionMessage(request, "common", "error.abort-event", errorString);
                }
                smLogger.error("Exception in a custom event handler", e);
                failedPastes += 1;
                continue;
            }
        }

        // The success message appears only if nothing failed and both key and bundle are
        // non-empty. Its count is the full key count; for example, four artifacts changed without
        // error give 4.
        if (failedPastes == 0 && !StringUtil.isEmpty(successKey)
            && !StringUtil.isEmpty(successBundle)) {
            SessionMessages.addSessionMessage(request, successBundle, successKey, Integer
                    .valueOf(ids.length));
        }
        return true;
    }

    /**
     * Takes the session key from the request held by SfActionServlet rather than from a parameter,
     * so callers without a request argument can use it.
     */
    private static UserSessionKey getSessionKey() {
        return SessionManager.getUserSessionKey(SfActionServlet.getRequest().getSession());
    }

    /**
     * Set a parameter within the clipboard operation context.
     *
     * @param request                The servlet request.
     * @param key                    The param key.
     * @param value                  The param value.
     */
    public static void setClipboardParam(HttpServletRequest request, String key, String value) {
        // Expects a clipboard in the session; the parameter is stored on that clipboard's
        // operations object.
        Clipboard clipboard = getClipboard(request);
        ClipboardOperations operations = clipboard.getOperations();
        operations.setClipboardParam(key, value);
    }

    /**
     * Dispatches on the operation type: cuts check each object's location against the destination
     * before calling move, while copies call copy directly. The declared
     * ObjectAlreadyExistsException can only come from those operations calls, and it ends the loop
     * early.
     */
    private static int moveObjects(Clipboard clipboard, HttpServletRequest request, FolderPath destinationPath)
            throws ObjectAlreadyExistsException {
        int successCount = 0;
        ClipboardOperations operations = clipboard.getOperations();
        ObjectKey[] ids = clipboard.getClipboardObjects();
        if (0 == clipboard.getOperationType()) {
            // These flags are collected over the whole loop so that each message is added at most
            // once. For example, cutting three files out of folder F and pasting into F adds one
            // invalid-location message and one cut-from-same-folder message, and returns 0.
            boolean errorPasteInvalidLocation = false;
            boolean errorPasteCutFromSameFolder = false;
            boolean errorPasteToSameFolder = false;
            boolean errorPasteToChildFolder = false;
            for (int i = 0; i < ids.length; i++) {
                Path path;
                try {
                    // Each path is looked up again at paste time; an object deleted since the cut
                    // gets an invalid-object message with its GUID and is skipped.
                    path = getCoreService().getObjectPath(ids[i],
                            new UserSessionKey[]{SessionManager.getUserSessionKey(request.getSession())});
                }
                catch (NoSuchObjectException e) {
                    SessionMessages.addCommonSessionMessage(request, "error.paste.invalid-object", ids[i].getGuid());
                    continue;
                }

                // Folders are tested in order against their own parent, themselves, and then by
                // isSubFolder with the destination; only the first matching test sets its flag.
                if (path instanceof FolderPath) {
                    FolderPath folderPath = (FolderPath) path;
                    // Separate error messages for pasting into the folder it was cut from,
                    // into the folder itself, and into one of its child folders.
                    if (destinationPath.equals(folderPath.getParentFolderPath())) {
                        errorPasteInvalidLocation = true;
                        errorPasteCutFromSameFolder = true;
                    }
                    else if (destinationPath.equals(folderPath)) {
                        errorPasteInvalidLocation = true;
                        errorPasteToSameFolder = true;
                    }
                    else if (folderPath.isSubFolder(destinationPath)) {
                        errorPasteInvalidLocation = true;
                        errorPasteToChildFolder = true;
                    }
                    else if (operations.move(path, request)) {
                        successCount++;
                    }
                }
                else {
                    // Non-folder objects are only rejected when the destination equals the folder
                    // that contains them.
                    if (destinationPath.equals(PathHelper.getFolderPath(path))) {
                        errorPasteInvalidLocation = true;
                        errorPasteCutFromSameFolder = true;
                    }
                    else if (operations.move(path, request))
                        successCount++;
                }
            }
            // The generic invalid-location message is always added alongside the specific messages
            // that follow.
            if (errorPasteInvalidLocation) {
                SessionMessages.addCommonSessionMessage(request, "error.paste.invalid-location");
            }
            if (errorPasteCutFromSameFolder) {
                SessionMessages.addCommonSessionMessage(request, "error.paste.cut-from-same-folder");
            }
            if (errorPasteToSameFolder) {
                SessionMessages.addCommonSessionMessage(request, "error.paste.paste-to-same-folder");
            }
            if (errorPasteToChildFolder) {
                SessionMessages.addCommonSessionMessage(request, "error.paste.paste-to-child-folder");
            }
        }
        else if (1 == clipboard.getOperationType()) {
            // Copies skip every location test, so copying into the same folder goes straight to
            // operations.copy.
            for (int i = 0; i < ids.length; i++) {
                Path path;
                try {
                    path = getCoreService().getObjectPath(ids[i],
                            new UserSessionKey[]{SessionManager.getUserSessionKey(request.getSession())});
                }
                catch (NoSuchObjectException e) {
                    SessionMessages.addCommonSessionMessage(request, "error.paste.invalid-object", ids[i].getGuid());
                    continue;
                }

                if (operations.copy(path, request))
                    successCount++;
            }
        }
        else {
            // Any operation type other than 0 or 1 is treated as a system error.
            throw new SfSystemException();
        }
        return successCount;
    }

    /**
     * Returns null when nothing has been cut or copied in this session.
     */
    private static Clipboard getClipboard(HttpServletRequest request) {
        HttpSession session = SessionManager.getSession(request);
        return (Clipboard) session.getAttribute("_clipboard");
    }

    /**
     * Checks that the current folder can hold the clipboard's objects. The clipboard must be
     * present, because its object type is read without a null check. Every failure adds the same
     * invalid-location message, without a bundle.
     */
    private static boolean verifyCurrentPathForPaste(HttpServletRequest request) {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        Clipboard clipboard = getClipboard(request);
        String errorMessage = "error.paste.invalid-location";
        FolderKey folderKey = RequestUtil.getFolderKey(request);
        // A request without a current folder key cannot take a paste.
        if (folderKey == null) {
            SessionMessages.addSessionMessage(request, errorMessage);
            return false;
        }
        FolderDO folderDO;
        try {
            folderDO = getCoreService().getFolderData(folderKey, new UserSessionKey[] {sessionKey});
        } catch (NoSuchObjectException e) {
            SessionMessages.addSessionMessage(request, errorMessage);
            return false;
        }

        // A folder clipboard fits a folder of the same type or one whose contained type is that
        // folder type. Other objects need an exact contained-type match; for example, documents
        // need a folder whose contained type is the document type.
        if (clipboard.getObjectType() instanceof FolderType) {
            if (!folderDO.getType().equals(clipboard.getObjectType())
                    && !clipboard.getObjectType().equals(folderDO.getContainedType())) {
                SessionMessages.addSessionMessage(request, errorMessage);
                return false;
            }
        } else {
            // A folder with a null contained type fails here, because equals(null) returns false.
            if (!clipboard.getObjectType().equals(folderDO.getContainedType())) {
                SessionMessages.addSessionMessage(request, errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one denial message per key, using the copy key for type 1 and the cut key for type 0.
     * Any other type is a system error.
     */
    private static void handleInaccessibleObjects(Set inaccessibleObjects, HttpServletRequest request,
                                                  int operationType) {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        String messageKey;
        if (operationType == 1) {
            messageKey = "copy.permission-denied.error";
        }
        else if (operationType == 0) {
            messageKey = "cut.permission-denied.error";
        }
        else {
            throw new SfSystemException();
        }
        Iterator i = inaccessibleObjects.iterator();
        while (i.hasNext()) {
            // Each key is cast to ItemKey. An object that has disappeared still produces a message
            // naming its GUID instead of failing.
            ObjectKey itemKey = (ObjectKey) i.next();
            try {
                ItemDO item = getCoreService().getItemData((ItemKey) itemKey, new UserSessionKey[] {sessionKey});
                SessionMessages.addSessionMessage(request,
                        new BundledActionMessage(messageKey, "common", item.getTitle()));
            } catch (NoSuchObjectException e) {
                SessionMessages.addSessionMessage(request,
                        new BundledActionMessage("clipboard.no-such-object.error", "common", itemKey.getGuid()));
            }
        }
    }

    /**
     * Checks if the objects on the clipboard are valid to paste in the current context.
     *
     * @param request the HttpServletRequest object being processed.
     * @param supportsFolderPaste whether folders on the clipboard may be pasted.
     * @return true if the objects on the clipboard are valid for pasting, false if otherwise.
     */
    public static boolean isClipboardValid(HttpServletRequest request, boolean supportsFolderPaste) {
        // Reads the attribute directly. Besides checking whether a paste fits, this method has a
        // side effect: when none of the clipboard's objects exists any more, it removes the
        // clipboard from the session.
        HttpSession session = SessionManager.getSession(request);
        Clipboard clipboard = (Clipboard) session.getAttribute("_clipboard");
        if (clipboard == null || clipboard.getClipboardObjects().length == 0) {
            return false;
        }
        ObjectKey[] ids = clipboard.getClipboardObjects();
        Path path = null;
        // path ends up holding the last key that still resolves. For example, with keys A and B
        // where B was deleted, it holds A's path. Only that one path is used for the project
        // check.
        for (int i = 0; i < ids.length; i++) {
            try {
                path = getCoreService().getObjectPath(ids[i],
                    new UserSessionKey[]{ SessionManager.getUserSessionKey(request.getSession()) });
            }
            catch (NoSuchObjectException e) {
                // If item doesn't exist anymore, try next one
                continue;
            }
        }
        // Every object has vanished, so the stale clipboard is discarded.
        if (path == null) {
            session.removeAttribute("_clipboard");
            return false;
        }

        // The clipboard's operations decide whether the object's project allows a paste in this
        // request.
        if (!clipboard.getOperations().isValidPasteProject(request, path)) {
            return false;
        }
        // Returns false without a message, unlike verifyCurrentPathForPaste, because this method
        // is also used only to query state.
        FolderKey folderKey = RequestUtil.getFolderKey(request);
        if (folderKey == null) {
            return false;
        }
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        FolderDO folderDO;
        try {
            folderDO = getCoreService().getFolderData(folderKey, new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            return false;
        }
         // Folder clipboards are only valid when the caller allows folder pastes, and they then
         // follow the same type rule as verifyCurrentPathForPaste.
         if (clipboard.getObjectType() instanceof FolderType) {
            if ( !supportsFolderPaste) {
                // no folder paste support, return false
                return false;
            }
            if (!folderDO.getType().equals(clipboard.getObjectType())
                    && !clipboard.getObjectType().equals(folderDO.getContainedType())) {
                return false;
            }
        } else {
            // Non-folder objects need a contained type that is present and equal to the
            // clipboard's object type.
            if (folderDO.getContainedType() == null
                    || !folderDO.getContainedType().equals((clipboard.getObjectType()))) {
                return false;
            }
         }
         return true;
    }

    /**
    * Checks if current user has required permission for the list of objects
    *
    * @param request         The servlet request
    * @param ids             The list of objects keys
    * @param permission      The permission to check for
    * @return                the collection of ids on which current has no permission
    */
    private static Set verifyPermission(HttpServletRequest request, ObjectKey[] ids, Operation permission) {
        // The LinkedHashSet is returned in every case, so the result is never null. Since the loop
        // returns right after adding its first key, callers see either an empty set or one denied
        // key.
        Set inaccessibleObjects = new LinkedHashSet();
        UserDO user = SessionManager.getUserData(request);

        // If the user is not an active superuser, iterate through the ids
        // and verify that the user has permission on each item. On the first
        // item without permission, return it alone so the caller can stop.
        if (!user.getIsSuperUser() || !user.getStatus().equals(UserStatus.ACTIVE)) {
            for (int i = 0; i < ids.length; i++) {

                ObjectKey id = ids[i];
                try {
                    // The path only serves to find the project for the check; an object that no
                    // longer exists is skipped and counts as allowed.
                    Path path = getCoreService().getObjectPath(id,
                            new UserSessionKey[] { SessionManager.getUserSessionKey(request.getSession()) });
                    try {
                        if (permission.getObjectType().getApplicationName().equals(CATEGORIZATION)) {
                            AccessControl.checkSiteWideGeneralPermission(request, permission);
                        } else {
                            // Non-categorization permissions are checked for the user's name in
                            // the object's project, with the object key as target.
                            AccessControl.checkPermission(request, user.getUsername(), PathHelper
                                    .getProjectPath(path), permission, id);
                        }
                    } catch (RBACPermissionDeniedException e) {
                        inaccessibleObjects.add(ids[i]);
                        return inaccessibleObjects;
                    }
                } catch (NoSuchObjectException e) {
                    continue;
                }
            }
        }
        return inaccessibleObjects;
    }

    /**
     * Returns one key per id in the same order; an empty id array gives an empty key array. A
     * single unresolvable id aborts the conversion with NoSuchObjectException.
     */
    private static ObjectKey[] convertStringsToKeys(HttpServletRequest request, String[] stringIds)
            throws NoSuchObjectException {
        ObjectKey[] keys = new ObjectKey[stringIds.length];
        for (int i = 0; i < stringIds.length; i++) {
            String id = stringIds[i];
            keys[i] = getCoreService().getObjectKey(id,
                    new UserSessionKey[]{SessionManager.getUserSessionKey(request.getSession())});
        }
        return keys;
    }

    /**
     * @param request                the HttpServletRequest.
     * @return true if a "Cut" action is pending, false if otherwise.
     */
    public static boolean isCutAction(HttpServletRequest request) {
        // The comparison is exact and case-sensitive, and a missing submitted value gives false.
        return "Cut".equals(RequestUtil.getSubmittedValue(request));
    }

    /**
     * @param request                the HttpServletRequest.
     * @return true if a "Copy" action is pending, false if otherwise.
     */
    public static boolean isCopyAction(HttpServletRequest request) {
        // Same exact match as isCutAction, but against "Copy".
        return "Copy".equals(RequestUtil.getSubmittedValue(request));
    }

    /**
     * Is the pending request a Paste action?  If so, return <code>true</code>.
     * Otherwise, return <code>false</code>.
     */
    public static boolean isPasteAction(HttpServletRequest request) {
        // Same exact match, against "Paste".
        return "Paste".equals(RequestUtil.getSubmittedValue(request));
    }

    /**
     * Get the number of items in the clipboard.
     */
    public static int getItemCount(HttpServletRequest request) {
        Clipboard clipboard = getClipboard(request);
        // Counts clipboard objects without checking that they still exist; with no clipboard the
        // count is 0.
        return clipboard != null ? clipboard.getClipboardObjects().length : 0;
    }

    /**
     * Get the parent folder path for the clipboard.
     */
    public static FolderPath getParentFolderPathForClippboard(HttpServletRequest request) {
        // Uses the first clipboard object that still resolves: an item gives its containing folder
        // and a folder gives its parent. The result is null when the clipboard is empty or every
        // object is gone.
        FolderPath clipboardfolderPath = null;
        if (ClipboardUtil.getItemCount(request) != 0) {
            Clipboard clipboard = ClipboardUtil.getClipboard(request);
            ObjectKey[] ids = clipboard.getClipboardObjects();
            for (int i = 0; i < ids.length; i++) {
                try {
                    Path path = getCoreService().getObjectPath(ids[i],
                            new UserSessionKey[] { SessionManager.getUserSessionKey(request.getSession()) });
                    if (path instanceof ItemPath) {
                        ItemPath itemPath = (ItemPath) path;
                        clipboardfolderPath = itemPath.getFolderPath();
                        break;
                    }
                    if (path instanceof FolderPath) {
                        FolderPath folderPath = (FolderPath) path;
                        clipboardfolderPath = folderPath.getParentFolderPath();
                        break;
                    }
                    // Any other path type aborts with a system error, which the
                    // NoSuchObjectException handler does not catch.
                    throw new SfSystemException("Unsupported path type for clipboard");

                } catch (NoSuchObjectException e) {
                    continue;
                }
            }
        }
        return clipboardfolderPath;
    }

    /**
     * Get an array of the object keys in the clipboard.
     * An empty array (not null) if there are no objects in the clipboard.
     */
    public static ObjectKey[] getObjectKeys(HttpServletRequest request) {
        Clipboard clipboard = getClipboard(request);
        // Returns the clipboard's own array when there is one, otherwise a new empty array.
        return clipboard != null ? clipboard.getClipboardObjects() : new ObjectKey[0];
    }

    /**
     * Both permission flags stay false at the root folder. Otherwise cut permission is checked at
     * the root for planning applications, or at the current folder's parent elsewhere.
     * Categorization checks only the site-wide cut permission and leaves delete false; other
     * applications also check delete at the root folder.
     */
    public static void setCutPasteDeleteFolderClipboardAttributes(HttpServletRequest request, Operation cutFolderOperation, Operation deleteFolderOperation,
                                                                              FolderPath rootFolderPath) {
              boolean hasCutFolderPermission = false;
              boolean hasDeleteFolderPermission = false;
              boolean clipboardContainsFolder = false;
               if (!RequestUtil.getFolderPath(request).equals(rootFolderPath)) {
                    FolderPath contextPath = null;
                    if (cutFolderOperation.getObjectType().getApplicationName().equals(PlanningApplication.getName())) {
                        contextPath = rootFolderPath;
                    } else {
                        contextPath = RequestUtil.getFolderPath(request).getParentFolderPath();
                    }

                    if (cutFolderOperation.getObjectType().getApplicationName().equals(CATEGORIZATION)) {
                        hasCutFolderPermission = AccessControl.hasSiteWideGeneralPermission(request,
                                cutFolderOperation);
                    } else {
                        hasCutFolderPermission = AccessControl.hasPermission(request, cutFolderOperation,
                                contextPath);
                        hasDeleteFolderPermission = AccessControl.hasPermission(request, deleteFolderOperation,
                                rootFolderPath);
                    }
                }
                // The attributes are set in every case, so a view sees false rather than a missing
                // value at the root folder.
                request.setAttribute(ATTRIBUTE_HAS_CUT_FOLDER_PERM, Boolean.valueOf(hasCutFolderPermission));
                request.setAttribute(ATTRIBUTE_HAS_DELETE_FOLDER_PERM, Boolean.valueOf(hasDeleteFolderPermission));
                // Also publishes whether the clipboard holds a folder that can be pasted.
                ClipboardUtil.setPasteFolderClipboardAttributes(request);
          }

    public static void setPasteFolderClipboardAttributes(HttpServletRequest request) {
               // Stored as a Boolean object under the clipboard-contains-folder attribute.
               boolean clipboardContainsFolder = clipboardContainsFolderToPaste(request);
               request.setAttribute(ATTRIBUTE_CLIPBOARD_CONTAINS_FOLDER, Boolean.valueOf(clipboardContainsFolder));
    }

    public static boolean clipboardContainsFolderToPaste(final HttpServletRequest request) {
               boolean clipboardContainsFolder = false;
               // Because this runs isClipboardValid, it can also remove a clipboard whose objects
               // have all been deleted.
               if (ClipboardUtil.isClipboardValid(request, true)) {
                  Clipboard clipboard = ClipboardUtil.getClipboard(request);
                  if (clipboard != null && clipboard.getObjectType() instanceof FolderType) {
                        clipboardContainsFolder = true;
                   }
               }
               return clipboardContainsFolder;
     }

    /**
     * Checks whether the clipboard operation is a cut or a paste.
     *
     * @param request the HttpServletRequest object to operate off of.
     * @return true if the clipboard operation type is cut, false if the operation is anything else.
     */
     public static boolean isClipboardOperationCut(HttpServletRequest request) {
            // Expects a clipboard in the session; type 0 means cut.
            return getClipboard(request).getOperationType() == 0;
     }

    /**
     * Returns true as soon as an existing clipboard object has an assignee, other than empty or
     * "nobody", who lacks the object's assignment permission in the current folder's project. It
     * also returns true when the assignee name is rejected as invalid. Deleted objects are
     * skipped, and an empty clipboard gives false.
     */
    public static boolean requiresCustomPasteActionUrl(HttpServletRequest request) {
        ObjectKey[] key = getObjectKeys(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        FolderPath folderPath = RequestUtil.getFolderPath(request);
        for (int i = 0; i < key.length; i++) {
            try {
                // The lookup result is not kept; the call only serves to skip objects deleted
                // since the cut or copy through the NoSuchObjectException handler.
                getCoreService().getObjectPath(key[i], new UserSessionKey[] {sessionKey});
                    String assignedTo;
                    Operation operation;
                    try {
                        assignedTo = AssignedToUtil.getAssignment(sessionKey, key[i]);
                        operation = AssignedToUtil.getAssignmentPermission(key[i]);
                    } catch (NoAssignmentSupportedException e) {
                        // An object whose type has no assignment support stops the check with a
                        // system error.
                        throw new SfSystemException(e);
                    }
                    if (!StringUtil.isEmpty(assignedTo) && !"nobody".equals(assignedTo)) {
                        //only check the permission if the assignee has a value
                        if (!getAccessControlService().hasGeneralPermission(assignedTo, folderPath.getProjectPath(),
                                operation, folderPath, new UserSessionKey[] {sessionKey})) {
                            return true;
                        }
                    }
            } catch (NoSuchObjectException e1) {
                //ignore
                continue;
            } catch (InvalidUsernameException e2) {
                // An assignee name the access control service rejects is treated like a missing
                // permission.
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the current clipboard object-type is an Artifact
     * @param request HttpServletRequest object to be processed
     * @return True if type is an Artifact, else false
     */
    public static boolean isClipboardObjectArtifactType(HttpServletRequest request) {
        // Compares by reference with the value ArtifactType.getType() returns, not with equals;
        // with no clipboard the result is false.
        return getClipboard(request) != null ? getClipboard(request).getObjectType() == ArtifactType.getType() : false;
    }
    
    /**
     * Determines if the current clipboard object-type is a Page Type
     * @param request
     * @return True if type is a Page, else false
     */
    public static boolean isClipboardObjectPageType(HttpServletRequest request) {
        // Same reference comparison, against PageType.getType().
        return getClipboard(request) != null ? getClipboard(request).getObjectType() == PageType.getType() : false;
    }

    /**
     * Logs a failure and records it, with its localized message, in the mass update progress.
     *
     * @param request
     * @param e exception causing failure (can be null)
     * @param massUpdateProgress
     * @param artifactId Artifact ID
     * @param failureMessageKey suffix of the failure message key in the tracker resource bundle
     */
    private static void addFailure(HttpServletRequest request, Exception e,
            MassUpdateProgress massUpdateProgress, String artifactId, String failureMessageKey) {
        // The exception may be null, and the warning is logged either way. For example, suffix
        // FAILURE_FIELD_ERROR renders "mass_update_progress.error.fieldErrorFailure" from the
        // "tracker" bundle, records it against the artifact ID and increments the failed count.
        smLogger.warn("Plan for received exception",e);
        String localizedMessage = MessageUtil.renderString(request, "tracker", "mass_update_progress.error."
                                                                              + failureMessageKey);
        massUpdateProgress.addFailure(artifactId, localizedMessage);
        massUpdateProgress.incrementFailed();
    }

    /**
     * Fetched through ServiceUtil on every call rather than cached in a field.
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

       /**
        * Used only by requiresCustomPasteActionUrl for the assignee's general permission check.
        */
       private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }
    
    /**
     * Builds a DocumentKey from each key's GUID, loads the document, and keeps only those not
     * locked for edit by the current user, preserving order. Lookup failures propagate, and doCut
     * turns them into system errors.
     */
    private static ObjectKey[] ignoreLockedDocuments(ObjectKey[] clipBoradItems, HttpServletRequest request, String clipBoardAction) throws NoSuchObjectException,
            PermissionDeniedException {

        List objKeysList = new ArrayList();
        final List ignoredItemsList = new ArrayList();
        final DocumentService docMan = ServiceUtil.getDocumentService();
        final UserSessionKey userSessionKey = getSessionKey();
        for (ObjectKey objKey : clipBoradItems) {

            final ItemKey docKey = new DocumentKey(objKey.getGuid());
            final ItemPath docPath = getCoreService().getItemPath(docKey, new UserSessionKey[] { userSessionKey });
            final DocumentDO docData = docMan.getDocumentData(docPath, new UserSessionKey[] { userSessionKey });
            if (!DocumentUtil.isDocumentLockedForUser(docData, DocumentUtil.DOCUMENT_EDIT,
                    SessionManager.getUserName(request))) {
                objKeysList.add(objKey);
            } else {
                ignoredItemsList.add(objKey.getGuid());
            }

        }

        // The ignored GUIDs appear in one comma-joined message, such as "g1,g2", and only for a
        // non-null action equal to "cut".
        if (clipBoardAction != null && clipBoardAction.equals(STR_CUT) && ignoredItemsList.size() > 0) {

            SessionMessages.addSessionMessage(request, new BundledActionMessage("error.locked-cannot-move", "docman", String.join(
                    ",", ignoredItemsList)));
        }
        // Returns the kept keys as a new array; when every document is locked, the array is empty.
        return (ObjectKey[])objKeysList.toArray(new ObjectKey[objKeysList.size()]);
    }

}
