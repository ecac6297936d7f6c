/*
 * Carries the single include-weekends setting of the task admin calendar tab, and preloads it from
 * the task service on every reset.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for the default calendar setting of the task admin page
 */
public class AdminCalendarForm extends SfValidatorForm {
    private static final long serialVersionUID = 5154814149537033547L;

    private boolean mIncludeWeekends;

    /**
     * @return the includeWeekends
     */
    public boolean isIncludeWeekends() {
        return mIncludeWeekends;
    }

    /**
     * @param includeWeekends the includeWeekends to set
     */
    public void setIncludeWeekends(boolean includeWeekends) {
        mIncludeWeekends = includeWeekends;
    }

    /* (non-Javadoc)
     * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    public void reset(ActionMapping aActionMapping, HttpServletRequest aRequest) {
        super.reset(aActionMapping, aRequest);

        // The project path and session key are taken straight from the request, so the lookup does
        // not depend on the action having run.
        ProjectPath path = RequestUtil.getProjectPath(aRequest);
        TaskService taskMgr = ServiceUtil.getTaskService();
        // Reading the stored project default here means the page shows the saved value on first
        // display; on submit, Struts populates the form after reset, so a posted value replaces
        // it.
        setIncludeWeekends(taskMgr.getIncludeWeekendsByDefault(path, new UserSessionKey[]{SessionManager.getUserSessionKey(aRequest)}));
    }
}
