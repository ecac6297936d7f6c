/*
 * Saves client edits to one task and reports the outcome as a CreateTaskResponse type instead of
 * throwing. Steps run in a fixed order: the edit-permission check on the project path, date order,
 * numeric parsing and assignee lookup, then loading, overwriting and saving the task. After the
 * save, processSuccessorList compares the old and new end dates of a task that has successors, and
 * a non-zero day difference asks the client to shift dates. Each checked exception from the task
 * service maps to one response type, several of them to Error after a warning log.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PendingChangesConflictException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.taskmgr.EditTaskPermission;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStartEndDateException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStatusException;
import com.jalvinex.sf.server.services.taskmgr.InvalidWeekendDateException;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

@Dependent
public class UpdateTask implements Command<UpdateTaskRequest, CreateTaskResponse>
{
    @Inject
    private UserService userService;

    @Inject
    private TaskService mTaskMgr;

    @Inject
    private EditTaskPermission mEditTaskPermission;

    public Class<UpdateTaskRequest> getInputClass()
    {
        return UpdateTaskRequest.class;
    }

    private static Logger smLogger = Logger.getLogger(UpdateTask.class);

    public CreateTaskResponse execute(UserSessionKey sessionKey, UserDO currentUserData, UpdateTaskRequest input,
                                       Session session)
    {
        CreateTaskResponse response = new CreateTaskResponse();
        // A denied edit permission returns PermissionDenied before any input is read.
        if (!mEditTaskPermission.get(sessionKey, currentUserData, input.getProjectPath()))
        {
            response.setType(CreateTaskResponseResponseType.PermissionDenied);
            return response;
        }

        // Dates arrive as epoch milliseconds; zero or a negative value means no date, which clears
        // that date on save.
        Date startDate = input.getStartDate() > 0 ? new Date(input.getStartDate()) : null;
        Date endDate = input.getEndDate() > 0 ? new Date(input.getEndDate()) : null;
        // Order is checked only when both dates are given; equal times pass, while start 1000 and
        // end 500 return StartDateGreaterThanEndDateError.
        if (startDate != null && endDate != null && endDate.getTime() < startDate.getTime())
        {
            response.setType(CreateTaskResponseResponseType.StartDateGreaterThanEndDateError);
            return response;
        }

        int priority;
        int estimatedHour;
        int actualHour;
        try
        {
            // A null string counts as 0; anything Integer.valueOf cannot parse, such as an empty
            // string or "1.5", returns NotValidNumber before the task is touched.
            priority = input.getPriority() != null ? Integer.valueOf(input.getPriority()) : 0;
            estimatedHour = input.getEstimatedHours() != null ? Integer.valueOf(input.getEstimatedHours()) : 0;
            actualHour = input.getActualHours() != null ? Integer.valueOf(input.getActualHours()) : 0;
        }
        catch (NumberFormatException e1)
        {
            response.setType(CreateTaskResponseResponseType.NotValidNumber);
            return response;
        }

        // An empty or null assignTo leaves the username null, which clears the assignment when the
        // task is saved.
        String assignedUsername = null;
        if (!StringUtil.isEmpty(input.getAssignTo()))
        {
            try
            {
                // The request value is mapped to a username through the user service; a
                // NoSuchObjectException returns UserNameNotFound.
                assignedUsername = userService.getUsername(input.getAssignTo(), new UserSessionKey[]{sessionKey});
            }
            catch (NoSuchObjectException e)
            {
                response.setType(CreateTaskResponseResponseType.UserNameNotFound);
                return response;
            }
        }

        try
        {
            // The item path joins project path, folder path and task id, e.g. "p", "f" and "t1"
            // give "p/f/t1".
            String fullPath = input.getProjectPath() + "/" + input.getFolderPath() + "/" + input.getTaskId();
            // The task is read twice. originalTask is left unedited so processSuccessorList can
            // compare its end date with the edited one, which can only show a change while the two
            // reads are separate objects.
            TaskDO originalTask = mTaskMgr.getTaskData(ItemPath.createItemPathFromString(fullPath), new UserSessionKey[]{sessionKey});
            TaskDO updateTask = mTaskMgr.getTaskData(ItemPath.createItemPathFromString(fullPath), new UserSessionKey[]{sessionKey});
            updateTask.setAssignedTo(assignedUsername);
            updateTask.setDescription(input.getTaskDescription());
            updateTask.setStartDate(startDate);
            updateTask.setEndDate(endDate);
            updateTask.setPriority(priority);
            updateTask.setRequiredHours(actualHour);
            updateTask.setEstimatedHours(estimatedHour);
            // Boolean.valueOf yields true only for "true" in any letter case; null or any other
            // text gives false.
            updateTask.setIncludeWeekends(Boolean.valueOf(input.getTaskCalendar()));
            updateTask.setStatus(input.getStatus());
            updateTask.setTitle(input.getTaskName());
            updateTask.setVersion(Integer.valueOf(input.getVersion()));

            // The save happens before successors are examined. A NoSuchObjectException from
            // processSuccessorList therefore still reaches the catch below as Error, with the
            // change already stored.
            mTaskMgr.setTaskData(updateTask, input.getChangeComment(), new UserSessionKey[]{sessionKey});

            int deltaDays = processSuccessorList(sessionKey, mTaskMgr, originalTask, updateTask);
            // Any result other than Integer.MIN_VALUE stores the success message. Only a non-zero
            // result asks the client to adjust dates.
            if (deltaDays != Integer.MIN_VALUE)
                response.setMessageId(SessionMessages.storeSessionMessage(session, new ActionMessage(
                        "edit.task.message.success")));

            // E.g. a result of 3 gives adjustDate with deltaDays 3 plus the success message, while
            // 0 gives CreateTaskOK with the message.
            if (deltaDays != 0 && deltaDays != Integer.MIN_VALUE)
            {
                response.setType(CreateTaskResponseResponseType.adjustDate);
                response.setDeltaDays(deltaDays);
            }
            else if (deltaDays == Integer.MIN_VALUE)
            {
                // Integer.MIN_VALUE means the successors could not be listed. It is reported as Error even though
                // the save succeeded.
                response.setType(CreateTaskResponseResponseType.Error);
            }
            else
            {
                response.setType(CreateTaskResponseResponseType.CreateTaskOK);
            }
        }
        catch (InvalidStartEndDateException e)
        {
            response.setType(CreateTaskResponseResponseType.InvalidStartDate);
        }
        catch (InvalidWeekendDateException e)
        {
            // The three settings run in order, so an exception flagging both dates ends as
            // EndDateMustBeWeekDay, and one flagging neither stays InvalidWeekendDay.
            response.setType(CreateTaskResponseResponseType.InvalidWeekendDay);
            if (e.isStartDateInvalid())
            {
                response.setType(CreateTaskResponseResponseType.StartDateMustBeWeekDay);
            }
            if (e.isEndDateInvalid())
            {
                response.setType(CreateTaskResponseResponseType.EndDateMustBeWeekDay);
            }
        }
        catch (InvalidStatusException e)
        {
            response.setType(CreateTaskResponseResponseType.InvalidStatus);
        }
        catch (VersionMismatchException e)
        {
            // Version mismatches, unknown properties, missing objects and over-long field values
            // are each logged as a warning and share the generic Error type, so the response alone
            // does not tell them apart.
            smLogger.warn("caught Version Mismatch Exception: " + e.getMessage(), e);
            response.setType(CreateTaskResponseResponseType.Error);
        }
        catch (PendingChangesConflictException e)
        {
            smLogger.warn("caught Pending Changes Conflict  Exception: " + e.getMessage(), e);
            response.setType(CreateTaskResponseResponseType.PendingChangesConflict);
        }
        catch (UnknownPropertyException e)
        {
            smLogger.warn("caught Unknown Property Exception: " + e.getMessage(), e);
            response.setType(CreateTaskResponseResponseType.Error);
        }

        catch (ChangeApprovalException e)
        {
            smLogger.warn("caught Change Approval Exception: " + e.getMessage(), e);
            response.setType(CreateTaskResponseResponseType.ChangeApprovalError);
        }
        catch (NoSuchObjectException e)
        {
            smLogger.warn("caught No SuchObject Exception: " + e.getMessage(), e);
            response.setType(CreateTaskResponseResponseType.Error);
        }
        catch (FieldValueLengthException e)
        {
            smLogger.warn("caught Field Value Length Exception: " + e.getMessage(), e);
            response.setType(CreateTaskResponseResponseType.Error);
        }
        return response;
    }

    /**
     * Calculates by how many days the end date of a task with successors has moved.
     *
     * @return the day difference, 0 if nothing to adjust, Integer.MIN_VALUE if the successors may not be listed
     * @throws NoSuchObjectException
     */
    private int processSuccessorList(final UserSessionKey sessionKey, final TaskService taskMgr,
                                     final TaskDO originalTask, final TaskDO updateTask) throws NoSuchObjectException
    {
        try
        {
            // Successors are listed even when the end date did not change. A permission denial on
            // this listing becomes Integer.MIN_VALUE.
            TaskList taskList = taskMgr.listSuccessorTasks(originalTask.getId(), new UserSessionKey[]{sessionKey});
            // if the task has successors, and the task's end dates have changed, then calculate the difference
            // between the end dates.
            if (originalTask.getEndDate() != null && updateTask.getEndDate() != null
                && !originalTask.getEndDate().equals(updateTask.getEndDate()) && taskList.size() > 0)
            {
                // Weekend handling follows the edited task's includeWeekends flag, which DateUtil
                // receives along with the old and new end dates.
                return DateUtil.calcDifferenceInDays(updateTask.getIncludeWeekends(),
                                                             originalTask.getEndDate(), updateTask.getEndDate());
            }
        }
        catch (RBACPermissionDeniedException e)
        {
            return Integer.MIN_VALUE;
        }

        // Reached when either end date is null, the two are equal, or there are no successors; the
        // caller then reports CreateTaskOK.
        return 0;
    }
}
