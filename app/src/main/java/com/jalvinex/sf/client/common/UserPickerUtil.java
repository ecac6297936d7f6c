package com.jalvinex.sf.client.common;

import com.galroto.ctf.base.GuidGenerator;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.user.UserPickerFilter;
import com.jalvinex.sf.server.types.Path;

import java.util.HashMap;
import java.util.Map;

public class UserPickerUtil
{
  /**
   * Separates the parts of the composite key built in getConfigurationId.
   */
  private static final String DETAIL_DELIMITER = ":";

  /**
   * Maps the composite key to its configuration GUID. Neither map has entries removed, so both
   * grow with every distinct combination of flags, form, element and operation.
   */
  private static Map smIdMap = new HashMap();
  // holds a hash of the form:
  //    key = id of user picker configuration (GUID)
  //    value = user picker configuration object
  private static Map smConfigurationMap = new HashMap();

  /**
   * Bits decoded by UserPickerConfiguration.setConfigurationDetails; adding a flag needs a
   * matching decode there.
   */
  public final static int FLAG_NOBODY = 0x1;
  public final static int FLAG_MULTIPLE = 0x2;
  public final static int FLAG_AUTO_SUBMIT = 0x4;
  public final static int FLAG_PROJECT = 0x8;
  public final static int FLAG_MEMBER_PROJECTS = 0x10;
  public final static int FLAG_SHOW_ITEM_CREATORS = 0x20;
  public final static int FLAG_SHOW_ITEM_EDITORS = 0x40;
  public final static int FLAG_ALL_USERS = 0x80;
  public final static int FLAG_PROJECT_SEARCH_ALL_USERS = 0x100;
  public final static int FLAG_PROJECT_ROLE_PERMISSION = 0x200;


  /**
   * Value 0x101: only project search all users and nobody.
   */
  public final static long MULTIPLE_PROJECT_SEARCH_ALL_USERS_NOBODY = 
      FLAG_PROJECT_SEARCH_ALL_USERS | FLAG_NOBODY;
  public final static long MULTIPLE_PROJECT_SUBMIT =
      FLAG_MULTIPLE | FLAG_PROJECT | FLAG_AUTO_SUBMIT;
  public final static long MULTIPLE_CREATORS_EDITORS =
      FLAG_MULTIPLE | FLAG_SHOW_ITEM_CREATORS | FLAG_SHOW_ITEM_EDITORS;
  public final static long MULTIPLE_CREATORS =
      FLAG_MULTIPLE | FLAG_SHOW_ITEM_CREATORS;
  public final static long MULTIPLE_PROJECT_CREATORS =
      FLAG_MULTIPLE | FLAG_PROJECT | FLAG_SHOW_ITEM_CREATORS;
  public final static long MULTIPLE_MEMBER_NOBODY = FLAG_MULTIPLE | FLAG_MEMBER_PROJECTS | FLAG_NOBODY;
  public final static long SINGLE_PROJECT_NOBODY = FLAG_PROJECT | FLAG_NOBODY;
  public final static long PROJECT_ROLE_PERMISSION_NOBODY = FLAG_PROJECT_ROLE_PERMISSION | FLAG_NOBODY;
  public final static long MULTIPLE_PROJECT_ROLE_PERMISSION = FLAG_MULTIPLE | FLAG_PROJECT_ROLE_PERMISSION;
  public final static long MULTIPLE_PROJECT = FLAG_MULTIPLE | FLAG_PROJECT;
  public final static long MULTIPLE_PROJECT_SEARCH_ALL_USERS  =FLAG_MULTIPLE | FLAG_PROJECT_SEARCH_ALL_USERS;
  /**
   * Value 0x103: multiple, project search all users and nobody.
   */
  public final static long MULTIPLE_PROJECT_NOBODY =
      FLAG_MULTIPLE | FLAG_PROJECT_SEARCH_ALL_USERS | FLAG_NOBODY;
  public final static long MULTIPLE_MEMBER_CREATOR =
      FLAG_MULTIPLE | FLAG_MEMBER_PROJECTS | FLAG_SHOW_ITEM_CREATORS;

  public final static long MULTIPLE_ALL = FLAG_MULTIPLE | FLAG_ALL_USERS;
  public final static long MULTIPLE_ALL_SUBMIT = MULTIPLE_ALL | FLAG_AUTO_SUBMIT;
  public final static long MULTIPLE_ALL_PROJECT = MULTIPLE_ALL | FLAG_PROJECT;

  /**
   * Get a configuration ID, which is uniquely determined according to the specified parameters...
   * if none exists, one is created.
   * @param formId The html form id.
   * @param elementName The html element name.
   * @param configuration Long containing information about how the user picker has been configured.
   * @param operation The Operation on the project that the user picker will be operating on.
   * @return the ID of the user picker configuration corresponding to the specified parameters.
   */
  public static synchronized String getConfigurationId(String formId, String elementName, long configuration, Operation operation)
  {
    // Example: configuration 10, form f and element e give "10:f:e". When an operation is given,
    // ":type:category:name" is appended. Equal keys always map to the same GUID.
    String elementId = configuration + DETAIL_DELIMITER + formId + DETAIL_DELIMITER + elementName;

    // If there is an operation specified, add a unique string describing this operation.
    if (operation != null)
    {
      elementId += DETAIL_DELIMITER + operation.getObjectType().getTypeString()
          + DETAIL_DELIMITER + operation.getCategoryName()
          + DETAIL_DELIMITER + operation.getName();
    }

    String configurationId = (String) smIdMap.get(elementId);
    if (configurationId == null)
    {
      // Did not exist yet, create it.
      configurationId = GuidGenerator.newGuid();
      UserPickerConfiguration pickerConfig = new UserPickerConfiguration(formId, elementName);
      pickerConfig.setConfigurationDetails(configuration);
      pickerConfig.setOperation(operation);

      smIdMap.put(elementId, configurationId);
      smConfigurationMap.put(configurationId, pickerConfig);
      return configurationId;
    }
    else
    {
      // Already existed, so return the id
      return configurationId;
    }
  }

  /**
   * Returns null for an id that was never issued by getConfigurationId.
   */
  public static synchronized UserPickerConfiguration getConfiguration(String configurationId)
  {
    return (UserPickerConfiguration) smConfigurationMap.get(configurationId);
  }

  /**
   * Get a search filter for user picker based on configuration
   * @param userPickerConfiguration  The user picker configuration
   * @param scopePath  The scope path e.g project path
   * @return UserPickerFilter
   */
  public static UserPickerFilter getUserPickerFilter(UserPickerConfiguration userPickerConfiguration, Path scopePath)
  {
    // Several scope bits may be set, so the first match wins: all users with project, then all
    // users, member projects, project, project search all, role permission, else no_project.
    // Example: MULTIPLE_ALL_PROJECT (0x8A) gives all_project_users.
    String showMembers;
    if(userPickerConfiguration.getIsScopeAllUsers() && userPickerConfiguration.getIsScopeProject())
    {
      showMembers = "all_project_users";
    }
    else if(userPickerConfiguration.getIsScopeAllUsers())
    {
      showMembers = "all_users";
    }
    else if(userPickerConfiguration.getIsScopeMemberProjects())
    {
      showMembers = "members_project";
    }
    else if(userPickerConfiguration.getIsScopeProject())
    {
      showMembers = "project";
    }
    else if(userPickerConfiguration.getIsScopeProjectSearchAll())
    {
      showMembers = "project_search_all_users";
    }
    else if(userPickerConfiguration.getIsScopeProjectPermissionFromRole())
    {
      showMembers = "permission_from_role_project";
    }
    else
    {
      showMembers = "no_project";
    }

    return new UserPickerFilter(scopePath, userPickerConfiguration.getOperation(), showMembers,
                                userPickerConfiguration.getShowItemCreators(),
                                userPickerConfiguration.getShowItemEditors());

  }

}
