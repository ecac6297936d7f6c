package com.jalvinex.sf.client.common;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Settings of one user picker, decoded from the flag bits defined in UserPickerUtil. The same
 * instance is shared by every caller that looks up its configuration id.
 */
public class UserPickerConfiguration
{
  private Operation mOperation;
  private String mFormId;
  private String mElementName;
  private boolean mIsScopeProject;
  private boolean mIsScopeMemberProjects;
  private boolean mIsScopeProjectSearchAll;
  private boolean mIsScopeAllUsers;
  private boolean mIsScopeProjectPermissionFromRole;
  private boolean mIsMultiple;
  private boolean mIsAutoSubmit;
  private boolean mAllowNobody;
  private boolean mShowItemCreators;
  private boolean mShowItemEditors;

  /**
   * Created only through UserPickerUtil in the shown code, which then sets the details and the
   * operation.
   */
  protected UserPickerConfiguration(String formId, String elementName)
  {
    setFormId(formId);
    setElementName(elementName);
  }

  /**
   * Bits match the FLAG_ constants in UserPickerUtil: 1 nobody, 2 multiple, 4 auto submit, 8
   * project, 16 member projects, 32 creators, 64 editors, 128 all users, 256 project search all,
   * 512 role permission. Other bits are ignored. Example: 10 (2|8) sets multiple and project
   * scope.
   */
  protected void setConfigurationDetails(long configurationDetails)
  {
    setAllowNobody((configurationDetails & UserPickerUtil.FLAG_NOBODY) != 0);
    setIsMultiple((configurationDetails & UserPickerUtil.FLAG_MULTIPLE) != 0);
    setIsAutoSubmit((configurationDetails & UserPickerUtil.FLAG_AUTO_SUBMIT) != 0);
    setIsScopeProject((configurationDetails & UserPickerUtil.FLAG_PROJECT) != 0);
    setIsScopeMemberProjects((configurationDetails & UserPickerUtil.FLAG_MEMBER_PROJECTS) != 0);
    setIsScopeProjectSearchAll((configurationDetails & UserPickerUtil.FLAG_PROJECT_SEARCH_ALL_USERS) != 0);
    setIsScopeAllUsers((configurationDetails & UserPickerUtil.FLAG_ALL_USERS) != 0);
    setShowItemCreators((configurationDetails & UserPickerUtil.FLAG_SHOW_ITEM_CREATORS) != 0);
    setShowItemEditors((configurationDetails & UserPickerUtil.FLAG_SHOW_ITEM_EDITORS) != 0);
    setIsScopeProjectPermissionFromRole((configurationDetails & UserPickerUtil.FLAG_PROJECT_ROLE_PERMISSION) != 0);

  }
  /**
   * Does this configuration allow nobody to be entered?
   * @return
   */
  public boolean getAllowNobody()
  {
    return mAllowNobody;
  }

  private void setAllowNobody(boolean allowNobody)
  {
    this.mAllowNobody = allowNobody;
  }

  public boolean getIsAutoSubmit()
  {
    return mIsAutoSubmit;
  }

  private void setIsAutoSubmit(boolean isAutoSubmit)
  {
    this.mIsAutoSubmit = isAutoSubmit;
  }

  /**
   * Has this configuration been specified for multiple users to be selected?
   * @return
   */
  public boolean getIsMultiple()
  {
    return mIsMultiple;
  }

  private void setIsMultiple(boolean isMultiple)
  {
    this.mIsMultiple = isMultiple;
  }

  public Operation getOperation()
  {
    return mOperation;
  }

  protected void setOperation(Operation operation)
  {
    mOperation = operation;
  }

  public String getElementName()
  {
    return mElementName;
  }

  private void setElementName(String elementName)
  {
    mElementName = elementName;
  }

  public String getFormId()
  {
    return mFormId;
  }

  private void setFormId(String formId)
  {
    mFormId = formId;
  }

  /**
   * Specified whether the user picker was configured to scope the users by the project
   * @return boolean
   */
  public boolean getIsScopeProject()
  {
    return mIsScopeProject;
  }

  private void setIsScopeProject(boolean isScopeProject)
  {
    mIsScopeProject = isScopeProject;
  }

  /**
   * Specified whether the user picker was configured to scope the users by the project and search for the all users.
   * @return boolean
   */
  public boolean getIsScopeProjectSearchAll()
  {
    return mIsScopeProjectSearchAll;
  }

  /**
   * Public, so a change here affects every holder of this shared configuration.
   */
  public void setIsScopeProjectSearchAll(boolean isScopeProjectSearchAll)
  {
    this.mIsScopeProjectSearchAll = isScopeProjectSearchAll;
  }

   /**
   * Specified whether the user picker was configured to scope the users by the role based on project permission
   * @return boolean
   */
  public boolean getIsScopeProjectPermissionFromRole()
  {
    return mIsScopeProjectPermissionFromRole;
  }


  public void setIsScopeProjectPermissionFromRole(boolean isScopeProjectPermission)
  {
    this.mIsScopeProjectPermissionFromRole = isScopeProjectPermission;
  }

  /**
   * Specified whether the user picker was configured to scope the users by the memeber projects
   * @return boolean
   */
  public boolean getIsScopeMemberProjects()
  {
    return mIsScopeMemberProjects;
  }

  private void setIsScopeMemberProjects(boolean isScopeMemberProjects)
  {
    mIsScopeMemberProjects = isScopeMemberProjects;
  }

  /**
   * Specified whether the user picker was configured to scope the users for all users
   * @return boolean
   */
  public boolean getIsScopeAllUsers()
  {
    return mIsScopeAllUsers;
  }

  private void setIsScopeAllUsers(boolean isScopeAllUsers)
  {
    mIsScopeAllUsers = isScopeAllUsers;
  }

  public boolean getShowItemCreators()
  {
    return mShowItemCreators;
  }

  public void setShowItemCreators(boolean showItemCreators)
  {
    mShowItemCreators = showItemCreators;
  }

  public boolean getShowItemEditors()
  {
    return mShowItemEditors;
  }

  public void setShowItemEditors(boolean showItemEditors)
  {
    this.mShowItemEditors = showItemEditors;
  }
}
