/*
 * Struts form bean holding what a user enters to create a task: text fields, an integer priority
 * and hour counts, start and end dates kept as strings, and a weekends flag. Struts calls reset
 * before copying request parameters into the bean, so any value reset sets stays in place when its
 * parameter is absent. Most defaults are constants, but the weekends flag is fetched from the task
 * service for the current project and user session.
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
 * Data for the new task page
 */
public class CreateTaskForm extends SfValidatorForm
{
  private static final long serialVersionUID = 886419384342923322L;

  private String mDescription;
  /**
   * Integer priority; reset sets it to 4 when the form is cleared.
   */
  private int mPriority;
  private String mStatus;
  private String mTitle;
  /**
   * Estimated and required hours are whole numbers, and reset sets both to 0.
   */
  private int mEstimatedHours;
  /**
   * Start and end dates are kept as the raw strings from the form; reset makes them empty strings,
   * not null.
   */
  private String mStartDate;
  private String mEndDate;
  private int mRequiredHours;
  /**
   * Assigned users are held as one string, exactly as submitted.
   */
  private String mAssignedUsers;
  private boolean mIncludeWeekends;

  /**
   * Text fields become empty strings rather than null and numbers become zero, so a page rendered
   * without submitted values shows blanks and zeros.
   */
  public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
  {
    // Set reasonable values for defaults.
    setPriority(4);
    setDescription("");
    setAssignedUsers("");
    setDescription("");
    setEndDate("");
    setEstimatedHours(0);
    setRequiredHours(0);
    setStartDate("");
    // The status default is a fixed string, not looked up from the service.
    setStatus("NotStarted");
    setTitle("");

    // The default will depend on the TaskMgrApplication.
    ProjectPath path = RequestUtil.getProjectPath(httpServletRequest);
    TaskService taskMgr = ServiceUtil.getTaskService();
    // This is the only default that needs a live request with a project path and a user session,
    // because the service is asked for the project's weekend setting under the current session
    // key.
    setIncludeWeekends(taskMgr.getIncludeWeekendsByDefault(path,
        new UserSessionKey[] { SessionManager.getUserSessionKey(httpServletRequest) }));
  }

  public int getPriority()
  {
    return mPriority;
  }

  public void setPriority(int priority)
  {
    mPriority = priority;
  }

  public String getDescription()
  {
    return mDescription;
  }

  public void setDescription(String description)
  {
    mDescription = description;
  }

  public String getEndDate()
  {
    return mEndDate;
  }

  public void setEndDate(String endDate)
  {
    mEndDate = endDate;
  }

  public int getEstimatedHours()
  {
    return mEstimatedHours;
  }

  public void setEstimatedHours(int estimatedHours)
  {
    mEstimatedHours = estimatedHours;
  }

  public int getRequiredHours()
  {
    return mRequiredHours;
  }

  public void setRequiredHours(int requiredHours)
  {
    mRequiredHours = requiredHours;
  }

  public String getStartDate()
  {
    return mStartDate;
  }

  public void setStartDate(String startDate)
  {
    mStartDate = startDate;
  }

  public String getStatus()
  {
    return mStatus;
  }

  public void setStatus(String status)
  {
    mStatus = status;
  }

  public String getTitle()
  {
    return mTitle;
  }

  public void setTitle(String title)
  {
    mTitle = title;
  }

  public String getAssignedUsers()
  {
    return mAssignedUsers;
  }

  public void setAssignedUsers(String assignedUsers)
  {
    mAssignedUsers = assignedUsers;
  }

  public boolean getIncludeWeekends()
  {
    return mIncludeWeekends;
  }

  public void setIncludeWeekends(boolean includeWeekends)
  {
    mIncludeWeekends = includeWeekends;
  }
}
