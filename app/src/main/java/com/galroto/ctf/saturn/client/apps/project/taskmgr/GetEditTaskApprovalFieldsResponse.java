/*
 * Holds two field name lists for a task edit. Each stays null when its list would be empty,
 * because the command sets them only when non-empty.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import java.util.List;

/**
 * Response class for GetEditTaskApprovalFields command
 * 
 */
public class GetEditTaskApprovalFieldsResponse {

    /**
     * Filled only when the caller lacks edit permission on the project.
     */
    private List<String> mApprovalRequiredFields;
    private List<String> mApprovalPendingFields;
    
    public List<String> getApprovalRequiredFields() {
        return mApprovalRequiredFields;
    }

    public void setApprovalRequiredFields(
            List<String> approvalRequiredFields) {
        this.mApprovalRequiredFields = approvalRequiredFields;
    }

    public List<String> getApprovalPendingFields() {
        return mApprovalPendingFields;
    }

    public void setApprovalPendingFields(List<String> approvalPendingFields) {
        this.mApprovalPendingFields = approvalPendingFields;
    }    
}
