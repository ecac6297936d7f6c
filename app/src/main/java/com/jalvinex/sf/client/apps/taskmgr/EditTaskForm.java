/*
 * Struts form bean for editing a task, filled from a TaskDO that an earlier step stores in the
 * request as taskData. reset copies the task's fields into the form, formats the start and end
 * dates as display strings using the request, and clears the approval and comment fields. When
 * taskData is absent the form keeps its current values. validate skips all rules when the
 * submitted value is Cancel, so cancelling never produces field errors.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * EditTask Form
 */
public class EditTaskForm extends SfValidatorForm
{
  private static final long serialVersionUID = 8515249704547525583L;

  private String mDescription;
  private int mPriority;
  private String mStatus;
  private String mTitle;
  private int mEstimatedHours;
  private String mStartDate;
  private String mEndDate;
  private int mRequiredHours;
  /**
   * Assignee id taken from a request attribute, or an empty string when none is given.
   */
  private String mAssignedTo;
  private String mApproveChanges;
  private String mComment;
  /**
   * Weekend flag copied straight from the task on reset.
   */
  private boolean mIncludeWeekends;

  public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
  {
    // reset runs before request parameters are copied in; returning early leaves the values
    // already in the form when no task was loaded.
    TaskDO taskData = (TaskDO) httpServletRequest.getAttribute("taskData");
    if (taskData == null)
    {
      // no task data in the request, leave the form as it is
      return;
    }
    setApproveChanges("");
    setTitle(taskData.getTitle());
    // The assignee comes from a separate request attribute, not from the task object; if it is
    // absent, the field gets an empty string rather than null.
    String assignedToId = (String) httpServletRequest.getAttribute("assignedToId");
    if (assignedToId != null)
    {
      setAssignedTo(assignedToId);
    }
    else
    {
      setAssignedTo("");
    }
    setStatus(taskData.getStatus());
    // Null dates become empty strings so the fields render blank; for example, a task with a start
    // date but no end date gets a formatted start and an empty end.
    if (taskData.getStartDate() != null)
    {
      setStartDate(DateUtil.formatDisplayDate(taskData.getStartDate(), httpServletRequest));
    }
    else
    {
      setStartDate("");
    }
    if (taskData.getEndDate() != null)
    {
      setEndDate(DateUtil.formatDisplayDate(taskData.getEndDate(), httpServletRequest));
    }
    else
    {
      setEndDate("");
    }
    setDescription(taskData.getDescription());
    setPriority(taskData.getPriority());
    setEstimatedHours(taskData.getEstimatedHours());
    setRequiredHours(taskData.getRequiredHours());
    setIncludeWeekends(taskData.getIncludeWeekends());
    // The comment always starts empty, so text from an earlier edit is never carried over.
    setComment("");
  }

  public ActionErrors validate(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
  {
    if (RequestProcessor.isSubmitted(httpServletRequest))
    {
      // Only a submitted request whose submitted value is exactly Cancel, with case significant,
      // returns null, meaning no errors; every other request goes through the superclass
      // validation.
      if ("Cancel".equals(RequestUtil.getSubmittedValue(httpServletRequest)))
      {
        return null;
      }
    }
    return super.validate(actionMapping, httpServletRequest);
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

  public String getAssignedTo()
  {
    return mAssignedTo;
  }

  public void setAssignedTo(String assignedTo)
  {
    mAssignedTo = assignedTo;
  }

  public void setApproveChanges(String value)
  {
    mApproveChanges = value;
  }

  public String getApproveChanges()
  {
    return mApproveChanges;
  }

  public String getComment()
  {
    return mComment;
  }

  public void setComment(String comment)
  {
    mComment = comment;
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
