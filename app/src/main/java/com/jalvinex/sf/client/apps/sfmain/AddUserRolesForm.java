/*
 * Form bean for a request that adds roles to users, holding parallel arrays of usernames and role
 * names; reset empties both arrays so that fields a submission leaves out read as empty rather
 * than null.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class AddUserRolesForm extends SfValidatorForm {

  private static final long serialVersionUID = 559040338304035422L;
  private String[]          mUsernames;
  private String[]          mRoles;

  /**
   * Runs before the request parameters are bound, so an empty selection ends up as a zero-length
   * array.
   */
  public void reset(ActionMapping mapping, HttpServletRequest request) {
    mUsernames = new String[0];
    mRoles = new String[0];
  }

  public String[] getUsernames() {
    return mUsernames;
  }

  public void setUsernames(final String[] usernames) {
    mUsernames = usernames;
  }

  public void setRoles(String[] roles) {
    mRoles = roles;
  }

  public String[] getRoles() {
    return mRoles;
  }

}
