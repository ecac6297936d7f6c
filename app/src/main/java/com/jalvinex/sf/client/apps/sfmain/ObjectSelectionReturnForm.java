package com.jalvinex.sf.client.apps.sfmain;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form used to propagate a list of selected objects returned by a popup to the parent page.
 *
 */
public class ObjectSelectionReturnForm
    extends ObjectSelectionForm {

  private static final long serialVersionUID = -3768407108690093485L;

  private String mReturnUrl;

  /**
   * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
   *      javax.servlet.http.HttpServletRequest)
   */
  public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
    // The parent reset runs first and clears the selection. Clearing the return URL afterwards
    // means a reused form carries over neither value.
    super.reset(actionMapping, httpServletRequest);
    setReturnUrl(null);
  }

  /**
   * Get the returnUrl. URL to be used to return selected objects to action in parent page.
   *
   * @return the returnUrl
   */
  public String getReturnUrl()
  {
    return mReturnUrl;
  }

  /**
   * Set the URL to return selected objects to the parent page.
   *
   * @param returnUrl URL
   */
  public void setReturnUrl(String returnUrl) {
    mReturnUrl = returnUrl;
  }
}
