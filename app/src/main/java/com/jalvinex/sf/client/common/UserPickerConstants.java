/*
 * String constants for the user picker: input types, scope values, delimiters, placeholder form
 * and element names, and the icon markup.
 */
package com.jalvinex.sf.client.common;

public class UserPickerConstants
{
  /**
   * Prefix added to a name to mark its full-name counterpart.
   */
  public static final String FULL_NAME_PREFIX = "_FullName_";

  public static final String KEY_CONFIGURATION_ID = "_userPickerId";
  public static final String TYPE_SELECT = "select";
  public static final String TYPE_TEXT = "text";
  public static final String TYPE_HIDDEN = "hidden";
  public static final String VALUE_SCOPE_SITEWIDE = "sitewide";
  public static final String VALUE_SCOPE_PROJECT = "project";
  public static final String VALUE_SCOPE_MEMBER_PROJECTS = "memberProjects";
  /**
   * Fixed HTML for the picker icon, with an empty alt text.
   */
  public static final String USER_PICKER_IMAGE_TAG =
      "<img src=\"/sf-images/icons/user_picker_icon.png\" align=\"absmiddle\"  border=\"0\" alt=\"\" >";
  /**
   * User ids are joined with a bare comma, while full names use a comma and a space.
   */
  public static final String USERID_DELIMITER = ",";
  public static final String FULL_NAME_DELIMITER = ", ";
  /**
   * Placeholder form and element names for pickers that have no real form.
   */
  public static final String DUMMY_FORM = "dummy_form";
  public static final String DUMMY_ELEMENT = "dummy_element";
  // Wildcard - indicates that all users should be searched for
  public static final String WILDCARD = "wildcard";

  // Resource value - "all" indicates all users
  public static final String ALL = "all";

  // Resource value - "*" indicates all users
  public static final String RESOURCE_VALUE = "*";

}
