package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ObjectSelectionForm
    extends SfValidatorForm {

  private static final long serialVersionUID = 8610876280145720849L;

  private String[] mSelectedObjects;

  /**
   * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
   *      javax.servlet.http.HttpServletRequest)
   */
  public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
    // Reset empties the selection, so a submission with nothing checked yields an empty array
    // instead of an earlier request's selection.
    setSelectedObjects(new String[0]);
    super.reset(actionMapping, httpServletRequest);
  }

  /**
   * Get the string array of selected objects.
   *
   * @return the string[] of selected objects
   */
  public String[] getSelectedObjects()
  {
    return mSelectedObjects;
  }

  /**
   * Set the string[] of the objects that were selected by the user.
   *
   * @param selectedObjects The new selectedObjects value
   */
  public void setSelectedObjects(String[] selectedObjects) {
    // Stored as given; the array is not copied.
    mSelectedObjects = selectedObjects;
  }
}
