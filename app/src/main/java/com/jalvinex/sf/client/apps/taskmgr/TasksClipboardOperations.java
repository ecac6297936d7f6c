/*
 * Copies and moves Task Manager tasks into the folder named by the current request, as the paste
 * step of the inherited clipboard. copy and move each take the clipboard path, which they cast to
 * ItemPath, work out the new assignee through getNewAssignee, and then call the task service with
 * the caller's session key. isValidPasteProject accepts only item paths. Both copy and move report
 * their outcome through session messages under "taskmgr" and return false on every failure they
 * catch, true otherwise; services are looked up on each call.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.util.ClipboardOperations;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStartEndDateException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStatusException;
import com.jalvinex.sf.server.services.taskmgr.InvalidWeekendDateException;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

/**
 * Clipboard operations for the Task Manager application.
 *
 */
public class TasksClipboardOperations extends ClipboardOperations {

    private static final long serialVersionUID = -2565909308719720677L;

    /**
     * Creates a new task rather than moving the original: the copy gets the localized "copy of"
     * title, the source's description, priority, hours, dates, status and weekend flag, and the
     * assignee from getNewAssignee, in the request's folder. A path that is not an ItemPath makes
     * the cast throw, and the outer catch reports it as an invalid path.
     */
    @Override
    public boolean copy(Path path, HttpServletRequest request) {
        TaskService taskMgr = ServiceUtil.getTaskService();
        try {
            ItemPath taskPath = (ItemPath) path;
            // Existence is checked first, so a vanished source ends with the invalid-path message
            // and false before any task data is read.
            if (!getCoreService().doesItemExist(taskPath,
                    new UserSessionKey[] {SessionManager.getUserSessionKey(request.getSession())})) {
                SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.invalidPath.message.error",
                        path.getPathString());
                return false;
            }
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            TaskDO taskData = taskMgr.getTaskData(taskPath, new UserSessionKey[] {sessionKey});
            // getNewAssignee fetches the same task data again on its own.
            String newAssignee = getNewAssignee(path, request);
            try {
                TaskDO copied = taskMgr.createTask(RequestUtil.getFolderPath(request), MessageUtil.renderCommonString(
                        request, "common.copyOf", new Object[] {(taskData.getTitle())}), taskData.getDescription(),
                        taskData.getPriority(), taskData.getEstimatedHours(), taskData.getRequiredHours(),
                        taskData.getEstimationStart(), taskData.getStartDate(), taskData.getEndDate(), newAssignee,
                        taskData.getStatus(), taskData.getIncludeWeekends(), new UserSessionKey[] {sessionKey});
                // The relationship runs from the new task's id to the source's id, with a
                // description rendered from both titles.
                ServiceUtil.getRelationshipService().createGenericRelationship(
                        copied.getId(),
                        taskData.getId(),
                        MessageUtil.renderString(request, TaskMgrApplication.getName(), "paste.relationship.copyOf",
                                new Object[] {copied.getTitle(), taskData.getTitle()}),
                        new UserSessionKey[] {SessionManager.getUserSessionKey(request.getSession())});

                SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.title.success", taskData
                        .getTitle());
            }
            catch (InvalidStartEndDateException e) {
                // Each service failure caught here posts the same message naming the source title
                // and returns false.
                SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.message.error", taskData
                        .getTitle());
                return false;
            }
            catch (InvalidRelationshipException e) {
                SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.message.error", taskData
                        .getTitle());
                return false;
            }
            catch (NoSuchObjectException e) {
                SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.message.error", taskData
                        .getTitle());
                return false;
            }
            catch (InvalidWeekendDateException e) {
                SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.message.error", taskData
                        .getTitle());
                return false;
            } 
            catch (InvalidStatusException e) {
                SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.message.error", taskData
                        .getTitle());
                return false;
            } 
        }
        catch (ClassCastException e) {
            // Raised by the ItemPath cast at the top, so a path of another Path type is reported
            // the same way as a missing item.
            SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.invalidPath.message.error",
                    path.getPathString());
            return false;
        }
        return true;
    }

    /**
     * Hands the move to the task service with the request's folder and the new assignee. Task data
     * is fetched only inside a catch, to name the task in its message; an InvalidPathException is
     * reported with the path string instead, since no title is read.
     */
    @Override
    public boolean move(Path path, HttpServletRequest request) {
        TaskService taskMgr = ServiceUtil.getTaskService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        try {
            // The assignee is worked out before moveTask, from the task as it still is at its old
            // location.
            String newAssignee = getNewAssignee(path, request);
            taskMgr.moveTask((ItemPath) path, RequestUtil.getFolderPath(request), newAssignee,
                    new UserSessionKey[] {sessionKey});
        }
        catch (InvalidPathException e) {
            SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.invalidPath.message.error",
                    path.getPathString());
            return false;
        }
        catch (ObjectAlreadyExistsException e) {
            TaskDO taskData = taskMgr.getTaskData((ItemPath) path, new UserSessionKey[] {sessionKey});
            SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.message.error", taskData
                    .getTitle());
            return false;
        }
        catch (ChangeApprovalException e) {
            TaskDO taskData = taskMgr.getTaskData((ItemPath) path, new UserSessionKey[] {sessionKey});
            SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.pendingChanges.message.error",
                    taskData.getTitle());
            return false;
        }
        catch (NoSuchObjectException e) {
            TaskDO taskData = taskMgr.getTaskData((ItemPath) path, new UserSessionKey[] {sessionKey});
            SessionMessages.addSessionMessage(request, "taskmgr", "paste.task.message.error", taskData
                    .getTitle());
            return false;
        }
        return true;
    }

    /**
     * Computes the assignee of a task on its way to being copied or moved.
     * @param path -task path.
     * @param request
     * @return assignee of the task that is being copied or moved.
     */
    private String getNewAssignee(Path path, HttpServletRequest request) {
        // Reads the task's current assignee and passes it, with the task edit permission category,
        // to the inherited getNewAssignee overload, whose result is returned as is.
        TaskService taskMgr = ServiceUtil.getTaskService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        TaskDO taskData = taskMgr.getTaskData((ItemPath) path, new UserSessionKey[] {sessionKey});
        String oldAssignee = taskData.getAssignedTo();
        try {
            return getNewAssignee(request, oldAssignee, TaskType.CATEGORY_EDIT.EDIT);
        }
        catch (InvalidUsernameException e) {
            // This method declares no checked exceptions, so the InvalidUsernameException is
            // rethrown wrapped in SfSystemException.
            throw new SfSystemException(e);
        }
    }

    @Override
    public boolean isValidPasteProject(HttpServletRequest request, Path clipboardObjectsPath) {
        // Only item paths count as valid, matching the casts in copy and move; the request is not
        // consulted.
        return clipboardObjectsPath instanceof ItemPath;
    }

}
