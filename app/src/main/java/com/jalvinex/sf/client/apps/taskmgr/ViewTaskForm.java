package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form holding the editable status fields of a task.
 */
public class ViewTaskForm extends SfValidatorForm {
	
	private static final long serialVersionUID = 6132955961755146825L;

	private String mAccomplished;	
	
	private String mPlanned;
		
	private String mIssues;
	
	private String mStatus;
	
	
    /**
     * Configures the form.
     * @param actionMapping The configuring actionMapping
     * @param httpServletRequest The current httpServletRequest
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Populate the form from the task data on the request
    	
    	TaskDO taskData = (TaskDO)httpServletRequest.getAttribute("taskData");

    	// Without a taskData attribute on the request, the fields keep whatever values they
    	// already hold.
    	if (taskData == null) {
    		return;
    	}
    	// Only these four fields are copied, the same four ViewTaskAction writes back on save.
    	setPlanned(taskData.getPlanned());
    	setIssues(taskData.getIssues());
    	setAccomplished(taskData.getAccomplishments());
    	setStatus(taskData.getStatus());

    }

	public String getAccomplished() {
		return mAccomplished;
	}
	
	public void setAccomplished(String accomplished) {
		mAccomplished = accomplished;
	}
	
	public String getIssues() {
		return mIssues;
	}
	
	public void setIssues(String issues) {
		mIssues = issues;
	}
	
	public String getPlanned() {
		return mPlanned;
	}
	
	public void setPlanned(String planned) {
		mPlanned = planned;
	}
	
    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }
}
