/*
 * Holds the task fields selected for change approval, preloaded on reset from the change approval
 * service for the request's project.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for the change approval fields of the task admin page
 */
public class AdminChangeApprovalForm extends SfValidatorForm {

    private static final long serialVersionUID = -7672320674845435114L;

    private String[] mApprovalproperties;

    public String[] getApprovalproperties() {
        return mApprovalproperties;
    }

    public void setApprovalproperties(String[] approvalproperties) {
        mApprovalproperties = approvalproperties;
    }

    public void reset(ActionMapping aActionMapping, HttpServletRequest aRequest) {
        super.reset(aActionMapping, aRequest);

        ProjectPath path = RequestUtil.getProjectPath(aRequest);
        // Without a project path in the request there is nothing to look up, so the selection is
        // cleared to null.
        if (path == null) {
            setApprovalproperties(null);
        } else {
            // The stored fields for the task type become the initial selection; on submit, Struts
            // binds the posted selection over them.
            String[] approvalFields = ServiceUtil.getChangeApprovalService().getApprovalFields(TaskType.getType(),
                    path.getProjectPathString(),
                    new UserSessionKey[]{SessionManager.getUserSessionKey(aRequest)});

            setApprovalproperties(approvalFields);
        }
    }
}
