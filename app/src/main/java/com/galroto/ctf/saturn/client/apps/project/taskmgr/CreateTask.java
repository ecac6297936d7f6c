/*
 * Creates a task from a request whose values arrive mostly as strings, converting each before the
 * single create call. Checks run in order, and the first failure returns at once: create
 * permission on the project path, start not after end, numeric priority and hours, then the
 * assignee lookup. Only then is the task created in the folder formed by joining the project path
 * and the request's folder path. Service errors are mapped to response types, and on success a
 * message is stored in the session.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.taskmgr.CreateTaskPermission;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.taskmgr.InvalidStartEndDateException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStatusException;
import com.jalvinex.sf.server.services.taskmgr.InvalidWeekendDateException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

/**
 * Creates a new task in a task folder of the current project
 * 
 */
@Dependent
public class CreateTask
        implements Command<CreateTaskRequest, CreateTaskResponse> {

    /** create task permission */
    @Inject
    private CreateTaskPermission mCreateTaskPermission;

    /**
     * Service used to perform user lookup
     */
    @Inject
    private UserService userService;

    /**
     * Task service that performs the creation and raises the date and status errors mapped below.
     */
    @Inject
    private TaskService mTaskMgr;

    /**
     * Returns the input CreateTaskRequest class which is used to execute the CreateTask
     * 
     * @return <code>Class</code> to be of type CreateTaskRequest
     */
    public Class<CreateTaskRequest> getInputClass() {
        return CreateTaskRequest.class;
    }

    /**
     * Validates the request and creates the task
     * 
     * @return the response holding the outcome of the creation
     */
    public CreateTaskResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, CreateTaskRequest input, Session session) {
        CreateTaskResponse response = new CreateTaskResponse();
        if (!mCreateTaskPermission.get(sessionKey, currentUserData,
                input.getProjectPath())) {
            response.setType(CreateTaskResponseResponseType.PermissionDenied);
            return response;
        }

        //==== Validate startDate and endDate
        Date startDate = input.getStartDate() > 0 ? new Date(
                input.getStartDate()) : null;
        // A value of zero or below means no date, so each end of the range is optional. For
        // example, start 0 and end 1000 give a null start and skip the order check.
        Date endDate = input.getEndDate() > 0 ? new Date(input.getEndDate())
                : null;
        // Equal times pass; only an end strictly before the start is refused.
        if ((startDate != null) && (endDate != null)
                && (endDate.getTime() < startDate.getTime())) {
            response.setType(CreateTaskResponseResponseType.StartDateGreaterThanEndDateError);
            return response;//endDate cannot be less than startDate
        }

        //==== Validate int values
        int priority, estimatedHour, actualHour;
        try {
            // A null string counts as 0, but empty or non-numeric text throws. For example, "3"
            // gives 3, null gives 0, and "" gives NotValidNumber.
            priority = (input.getPriority() != null) ? Integer.valueOf(
                    input.getPriority()).intValue() : 0;
            estimatedHour = (input.getEstimatedHours() != null) ? Integer.valueOf(
                    input.getEstimatedHours()).intValue() : 0;
            actualHour = (input.getActualHours() != null) ? Integer.valueOf(
                    input.getActualHours()).intValue() : 0;
        } catch (NumberFormatException e) {
            response.setType(CreateTaskResponseResponseType.NotValidNumber);
            return response;
        }

        //=== Validate assignedToName
        String assignedUsername = null;
        // The given assignee is resolved through the user service, and the returned name is what
        // the task gets. With none given, the task is created with a null assignee.
        if (!StringUtil.isEmpty(input.getAssignTo())) {
            try {
                assignedUsername = userService.getUsername(
                        input.getAssignTo(), new UserSessionKey[] { sessionKey } );
            } catch (NoSuchObjectException e) {            
                response.setType(CreateTaskResponseResponseType.UserNameNotFound);
                return response;//Error, AssignedTo user Name not found in system
            }
        }

        //==== Create the new Task
        try {
            // The current time is passed as the creation date. The calendar flag goes through
            // Boolean.valueOf, so any text other than "true", ignoring case, becomes false.
            mTaskMgr.createTask(
                    FolderPath.createFolderPathFromString(input.getProjectPath()
                            + "/" + input.getFolderPath()),
                    input.getTaskName(), input.getTaskDescription(),
                    priority, estimatedHour, actualHour,
                    new Date(), startDate, endDate,
                    assignedUsername, input.getStatus(),
                    Boolean.valueOf(input.getTaskCalendar()),
                    new UserSessionKey[] { sessionKey } );

            response.setType(CreateTaskResponseResponseType.CreateTaskOK);
            response.setMessageId(SessionMessages.storeSessionMessage(session,
                    new ActionMessage("create.task.message.success")));
            
        } catch (InvalidStartEndDateException e) {
            response.setType(CreateTaskResponseResponseType.InvalidStartDate);

        } catch (InvalidWeekendDateException e) {
            // These are set in turn so the most specific wins: an invalid end date overrides an
            // invalid start date, and InvalidWeekendDay stays only if neither flag is set.
            response.setType(CreateTaskResponseResponseType.InvalidWeekendDay);
            if (e.isStartDateInvalid()) {
                response.setType(CreateTaskResponseResponseType.StartDateMustBeWeekDay);
            }
            if (e.isEndDateInvalid()) {
                response.setType(CreateTaskResponseResponseType.EndDateMustBeWeekDay);
            }

        } catch (InvalidStatusException e) {
            response.setType(CreateTaskResponseResponseType.InvalidStatus);
        }

        return response;
    }

}
