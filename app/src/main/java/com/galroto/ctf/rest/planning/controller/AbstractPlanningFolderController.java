/*
 * Shared base for the planning folder REST controllers. It resolves ids or paths to project and
 * folder paths through the core service, checks RBAC permissions through the access control
 * service, and validates title, status, tracker unit and date input. movePlanningFolder combines
 * these steps: it loads child and parent data, checks admin permission and date ranges, performs
 * the move, and reloads the folder at its new path to build the response. Type mismatches raise
 * NoSuchObjectException, denied permissions raise RBACPermissionDeniedException and bad input
 * raises InvalidInputException.
 */
package com.galroto.ctf.rest.planning.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.planning.entities.GetPlanningFolderEntity;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.planning.PlanningConstants;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class AbstractPlanningFolderController extends AbstractController {
    /**
     * Services are injected into this base and used directly by subclasses.
     */
    @Inject
    protected PlanningFolderService planningFolderService;

    @Inject
    protected AccessControlService accessControlService;

    @Inject
    protected CoreService coreService;

    @Inject
    protected TrackerService trackerService;

    /**
     * validateUserHasOperationPermission compares against VIEW_TRACKER_PERM to choose a readable
     * denial message.
     */
    public static final Operation ADMIN_PLANNING_FOLDER_PERM = PlanningAppFolderType.CATEGORY_ADMIN.ADMIN;
    public static final Operation VIEW_TRACKER_PERM = TrackerAppFolderType.CATEGORY_VIEW.VIEW;
    public static final Operation DELETE_PLANNING_FOLDER_PERM = PlanningAppFolderType.CATEGORY_DELETE.DELETE;

    /**
     * validateTitle enforces this limit, and the error message is built from the same constant so
     * the two cannot drift apart.
     */
    private static final int TITLE_FIELD_SIZE = 255;
    private static final String TITLE_FIELD_LENGTH = "Planning Folder title length cannot exceed " + TITLE_FIELD_SIZE
            + ".";

    /**
     * The three accepted statuses are taken by position, indexes 0 to 2, from the default status
     * array, and validateStatus matches them exactly.
     */
    private static final String NOT_STARTED = PlanningConstants.PLANNING_FOLDER_DEFAULT_STATUSES[0];
    private static final String IN_PROGRESS = PlanningConstants.PLANNING_FOLDER_DEFAULT_STATUSES[1];
    private static final String CLOSED = PlanningConstants.PLANNING_FOLDER_DEFAULT_STATUSES[2];

    protected void validateUserHasAdminPermission(String projectId, Operation operation,
            UserSessionKey sessionKey) throws SfApplicationException {
        // The id or path must resolve to a project. Any other object type is reported as not found,
        // before permissions are checked.
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        // This is a project-level check; no folder path is passed, unlike the operation check
        // below.
        if (!accessControlService.hasGeneralPermission(projectPath, operation,
                sessionKey))
            throw new RBACPermissionDeniedException(operation);
    }

    protected void validateUserHasOperationPermission(String pfId, Operation operation,
            UserSessionKey sessionKey) throws SfApplicationException {
        // Only planning folder ids are accepted; any other object type is reported as not found
        // before permissions are checked.
        ObjectKey objectKey = coreService.getObjectKey(pfId, sessionKey);
        if (!objectKey.getObjectType().equals(PlanningFolderType.getType())) {
            throw new NoSuchObjectException(pfId);
        }
        FolderPath folderPath = (FolderPath) coreService.getObjectPath(
                objectKey, sessionKey);
        // The permission is checked on the folder within its project. A denied view permission
        // gets a plain message, while any other operation is reported by the operation itself.
        if (!accessControlService.hasGeneralPermission(
                folderPath.getProjectPath(), operation, folderPath, sessionKey))
            if (operation.equals(VIEW_TRACKER_PERM))
                throw new RBACPermissionDeniedException(
                        "Permission Denied. You do not have access to View a planning folder");
            else
                throw new RBACPermissionDeniedException(operation);
    }

    protected String generateFolderName(FolderPath folderPath, String title,
            UserSessionKey sessionKey) throws SfApplicationException {
        // A null name is returned to the caller unchanged, so callers must handle it. Otherwise
        // the name is made unique among existing folders under folderPath.
        String folderName = SfNameHandler.convertToValidSfName(title);
        if (folderName == null) {
            return null;
        }
        FolderKey folderId = coreService.getFolderKey(folderPath, sessionKey);
        return coreService.makeUniqueFolderName(folderId, folderName,
                sessionKey);
    }

    protected boolean isRootFolder(String objectId) {
        // Root detection depends only on the id prefix of the planning application folder type, so
        // planning folder ids return false.
        return objectId.startsWith(PlanningAppFolderType.getType().getPrefix());
    }

    /** Perform validation on the dates passed in from user input. */
    protected void validateDates(Date startDate, Date endDate,
            boolean validateParentDate, Date parentStartDate,
            Date parentEndDate, EnumPlanningFolderType pfType)
            throws SfApplicationException {
        // The check requires both dates to be missing before it fails, so an iteration with only
        // one date passes here and fails later with the missing-counterpart message.
        if (EnumPlanningFolderType.Iteration.equals(pfType)
                && (startDate == null && endDate == null)) {
            throw new InvalidInputException("date",
                    "The startDate and endDate are mandatory for iterations.");
        }
        // These are the accepted shortcuts when comparing against a parent: no dates anywhere, a
        // child without dates under any parent, or a child with an ordered range under a parent
        // without dates.
        if (validateParentDate) {
            if (startDate == null && endDate == null
                    && parentStartDate == null && parentEndDate == null) {
                return;
            } else if (startDate == null
                    && endDate == null) {
                return;
            } else if (startDate != null
                    && endDate != null
                    && parentStartDate == null
                    && parentEndDate == null
                    && startDate.before(endDate)) {
                // The comparison is strictly before. With parent dates unset, a child whose start
                // and end are equal skips this shortcut and passes the checks below, because
                // endDate.before(startDate) is false.
                return;
            }
        } else {
            // Without parent validation, a folder with no dates is always accepted.
            if (startDate == null && endDate == null) {
                return;
            }
        }
        // Reaching this point means at least one child date is set, so a lone start or end date
        // fails here or at the next check.
        if (endDate == null) {
            throw new InvalidInputException("date",
                    "You must specify an end date if you have specified a start date.");
        }
        if (startDate == null) {
            throw new InvalidInputException("date",
                    "You must specify a start date if you have specified an end date.");
        }
        // Equal start and end dates are allowed, because only an end strictly before the start
        // fails.
        if (endDate.before(startDate)) {
            throw new InvalidInputException("date",
                    "The end date must be later than the start date.");
        }
        // Each parent bound is checked only when it is set. For example, with a parent running 1
        // to 31 March, a child from 25 March to 2 April fails the end-date check.
        if (validateParentDate) {
            if (parentStartDate != null && startDate.before(parentStartDate)) {
                throw new InvalidInputException(
                        "date",
                        "The start date cannot be earlier than the parent planning folder start date.");
            }
            if (parentEndDate != null && endDate.after(parentEndDate)) {
                throw new InvalidInputException(
                        "date",
                        "The end date cannot be later than the parent planning folder end date.");
            }
        }
    }

    protected FolderPath getPlanningFolderPath(String id,
            UserSessionKey sessionKey) throws NoSuchObjectException {
        // An id with the project prefix, or a path under the projects branch, maps to that
        // project's root planning folder. Any other id is treated as a folder id.
        boolean isProjectId = id.startsWith(ProjectType.getType().getPrefix())
                || id.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString());
        FolderPath folderPath = null;
        if (isProjectId) {
            ProjectPath pp = getProjectPath(id, sessionKey);
            folderPath = getRootPlanningFolderPath(pp);
        } else {
            folderPath = getFolderPath(id, sessionKey);
        }
        return folderPath;
    }

    /** Get project path from id (could be id or path). */
    protected ProjectPath getProjectPath(String projectIdStr,
            UserSessionKey sessionKey) throws NoSuchObjectException {
        ObjectKey objKey = null;
        // Path strings are parsed as a ProjectPath, and anything else is looked up as an object
        // id; both lookups then go through the same type check.
        if (projectIdStr.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString())) {
            ProjectPath tmpPath = new ProjectPath(projectIdStr);
            objKey = coreService.getObjectKey(tmpPath, sessionKey);
        } else {
            // try it as an id
            objKey = coreService.getObjectKey(projectIdStr, sessionKey);
        }
        if (!objKey.getObjectType().equals(ProjectType.getType())) {
            throw new NoSuchObjectException(projectIdStr);
        }
        return (ProjectPath) coreService.getObjectPath(objKey, sessionKey);
    }

    /** return root planing folder path */
    public FolderPath getRootPlanningFolderPath(ProjectPath pp) {
        return PlanningApplication
                .getApplicationFolder(pp);
    }

    /** Get folder path from id. */
    protected FolderPath getFolderPath(String folderId,
            UserSessionKey sessionKey) throws NoSuchObjectException {
        // Resolves the id to a folder key first, then converts the key to a path, using two core
        // service calls.
        FolderKey folderKey = coreService.getFolderKey(folderId, sessionKey);
        return coreService.getFolderPath(folderKey, sessionKey);
    }

    public void validateTitle(String pftitle) {
        // Only the length is checked, and pftitle must be non-null, because length() is called on
        // it directly.
        if (pftitle.length() > TITLE_FIELD_SIZE) {
            throw new InvalidInputException("title", TITLE_FIELD_LENGTH);
        }
    }

    public void validateTrackerUnitId(String trackerUnitId, String projectId,
            UserSessionKey sessionKey) throws SfApplicationException {
        // An empty id skips validation. Otherwise the id must match the guid of one unit in the
        // project's unit system, and the scan stops at the first match.
        if (!(StringUtil.isEmpty(trackerUnitId))) {
            List<TrackerUnitDO> units = trackerService.getUnitSystem(
                    coreService.getProjectKey(getProjectPath(projectId, sessionKey), sessionKey), sessionKey);
            boolean isValid = false;
            for (TrackerUnitDO unitDO : units) {
                if (unitDO.getId().getGuid().equals(trackerUnitId)) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
                throw new InvalidInputException("trackerUnitId", "Invalid id");
            }
        }

    }

    public void validateStatus(String status) {
        // status must be non-null, and the match is exact and case-sensitive against the three
        // default status names.
        if (status.equals(NOT_STARTED) || status.equals(IN_PROGRESS)
                || status.equals(CLOSED)) {
        } else {
            throw new InvalidInputException("status",
                    "status should be Not Started, In progress or Closed ");
        }
    }

    /**
     * Moves a planning folder under a new parent and returns the reloaded folder. When isProjectId
     * is true, parentFolderId names a project, the target becomes its root planning folder and no
     * date check runs. Otherwise the child's dates must fit within the parent's range, validated
     * as a Standard folder. All checks finish before planningFolderService.movePlanningFolder is
     * called, so a failed check leaves the folder in place.
     */
    protected GetPlanningFolderEntity movePlanningFolder(
            String childFolderId, String parentFolderId, boolean isProjectId,
            UserSessionKey sessionKey) throws SfApplicationException {
        PlanningFolderDO childDO = null;
        PlanningFolderDO parentDO = null;
        PlanningFolderKey childKey = new PlanningFolderKey(childFolderId);
        childDO = planningFolderService.getPlanningFolderData(childKey,
                sessionKey);
        if (!isProjectId) {
            PlanningFolderKey parentKey = new PlanningFolderKey(parentFolderId);
            parentDO = planningFolderService.getPlanningFolderData(parentKey,
                    sessionKey);
            validateUserHasAdminPermission(parentDO.getProjectId().getGuid(),
                    ADMIN_PLANNING_FOLDER_PERM, sessionKey);
            validateDates(childDO.getStartDate(), childDO.getEndDate(), true,
                    parentDO.getStartDate(), parentDO.getEndDate(),
                    EnumPlanningFolderType.Standard);
        } else
            validateUserHasAdminPermission(parentFolderId,
                    ADMIN_PLANNING_FOLDER_PERM, sessionKey);
        // The child's own project needs admin permission in both branches, which covers moves
        // between projects.
        validateUserHasAdminPermission(childDO.getProjectId().getGuid(),
                ADMIN_PLANNING_FOLDER_PERM, sessionKey);

        FolderPath childFolderPath = getFolderPath(childFolderId, sessionKey);
        FolderPath parentFolderPath = getPlanningFolderPath(parentFolderId,
                sessionKey);

        planningFolderService.movePlanningFolder(childFolderPath,
                parentFolderPath, sessionKey);

        // The new path is built from the parent path and the child's folder name, and the folder
        // is re-read there so the entity reflects its state after the move.
        FolderPath newFolderPath = new FolderPath(parentFolderPath,
                childFolderPath.getFolderName());
        GetPlanningFolderEntity entity = GetPlanningFolderEntity
                .fromPlanningFolderDomain(planningFolderService
                        .getPlanningFolderData(newFolderPath, sessionKey));

        return entity;
    }
}
