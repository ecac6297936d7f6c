/*
 * Struts action that only forwards to the edit mapping. It does no loading or saving and ignores
 * the form, so the edit page must get its task data from other components.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.struts.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Presents edit form for a Task.
 */
public class EditTaskAction extends AbstractAction
{
  public static final String FINISH_ACTION = "finishAction";

  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
      HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws NoSuchObjectException, VersionMismatchException
  {
    // The same forward is returned for every request, submitted or not.
    return findForward(actionMapping, "edit");
  }
}
