/*
 * Reads a task progress submission from the request parameters of one widget instance. Each
 * accessor passes a base name to Widget.getParameter, which appends an underscore and the widget
 * id, so several instances can share one form.
 */
package com.jalvinex.sf.client.common.widget;

import javax.servlet.http.HttpServletRequest;

public class TaskProgressWidget
  extends Widget
{
  public TaskProgressWidget(final HttpServletRequest httpServletRequest,
                            final String             widgetId)
  {
    super(httpServletRequest, widgetId);
  }

  // parameter names
  public static final String PARAM_STATUS = "status";
  /**
   * These are base names only; for widget id 7 the request key read by getIssues is issues_7.
   */
  public static final String PARAM_ISSUES = "issues";
  public static final String PARAM_PLANNED = "planned";
  public static final String PARAM_ACCOMPLISHED = "accomplished";
  public static final String PARAM_VERSION = "version";

  // parameter accessors
  public String getStatus()
  {
    return getParameter(PARAM_STATUS);
  }

  public String getIssues()
  {
    return getParameter(PARAM_ISSUES);
  }

  public String getPlanned()
  {
    return getParameter(PARAM_PLANNED);
  }

  public String getAccomplished()
  {
    return getParameter(PARAM_ACCOMPLISHED);
  }

  public String getVersion()
  {
    return getParameter(PARAM_VERSION);
  }
}
