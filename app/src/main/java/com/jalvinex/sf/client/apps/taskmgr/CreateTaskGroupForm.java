/*
 * Struts form bean with one title field for the create-task-group popup; reset sets the title to
 * null before each population, so a request without a title leaves it null.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for creating a task group
 */
public class CreateTaskGroupForm extends SfValidatorForm
{
  private static final long serialVersionUID = -7855519236131621487L;
  private String mTitle;

  public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
  {
    setTitle(null);
  }

  public String getTitle()
  {
    return mTitle;
  }

  public void setTitle(String title)
  {
    mTitle = title;
  }
}
