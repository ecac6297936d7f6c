package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.TaskMidMenu;
import com.galroto.ctf.saturn.client.apps.permission.taskmgr.EditTaskPermission;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Returns the task fields that require approval and the fields with pending changes
 * 
 */
@Dependent
public class GetEditTaskApprovalFields
        implements
        Command<GetEditTaskApprovalFieldsRequest, GetEditTaskApprovalFieldsResponse> {

    @Inject
    private TaskMidMenu mTaskMidMenu;

    /** edit task permission */
    @Inject
    private EditTaskPermission mEditTask;
    
    /**
     * Returns the input GetEditTaskApprovalFieldsRequest class which is used to execute the GetEditTaskApprovalFields
     * 
     * @return <code>Class</code> to be of type GetEditTaskApprovalFieldsRequest
     */
    @Override
    public Class<GetEditTaskApprovalFieldsRequest> getInputClass() {
        return GetEditTaskApprovalFieldsRequest.class;
    }

    /**
     * Returns the approval required fields and the pending change fields of a task
     * 
     * @return the response holding the field lists, or null without access
     */
    @Override
    public GetEditTaskApprovalFieldsResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, GetEditTaskApprovalFieldsRequest input, Session session) {

        // Without menu access the caller gets null rather than an empty response, so callers must
        // check for null.
        if (!mTaskMidMenu.get(sessionKey, currentUserData,
                input.getProjectPath())) {
            return null;
        }

        GetEditTaskApprovalFieldsResponse result = new GetEditTaskApprovalFieldsResponse();

        // Approval-required fields are looked up only for users who lack edit permission. Editors
        // get a null list there.
        if (!mEditTask.get(sessionKey, currentUserData, input.getProjectPath())) {
            String[] approvalFields = ServiceUtil.getChangeApprovalService().getApprovalFields( TaskType.getType(), 
                            input.getProjectPath(), new UserSessionKey[] { sessionKey });
            // An empty array leaves the list null, not empty.
            if (approvalFields.length > 0) {
                result.setApprovalRequiredFields(Arrays.asList(approvalFields));
            }
        }

        // Keys are ChangeTransactionDO objects, each mapped to a map whose keys are the changed
        // field names.
        Map trxMap = ServiceUtil.getChangeApprovalService().getPendingChanges(
                input.getTaskId(), new UserSessionKey[] { sessionKey });
        List<String> resultListOfFields = new ArrayList<String>();
        // only the first pending transaction is taken into account
        Iterator trxIter = trxMap.keySet().iterator();
        // Which transaction counts as first depends on the iteration order of the returned map.
        if (trxIter.hasNext()) {
            ChangeTransactionDO trxData = (ChangeTransactionDO) trxIter.next();
            Map changeMap = (Map) trxMap.get(trxData);
            resultListOfFields.addAll(changeMap.keySet());
            // The list stays null unless the first transaction changes at least one field.
            if (resultListOfFields.size() > 0) {
                result.setApprovalPendingFields(resultListOfFields);
            }
        }
        return result;
    }

}
