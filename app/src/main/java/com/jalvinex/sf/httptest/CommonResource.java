/*
 * Gathers the constants that HTTP tests use to find and check pages. Page titles, menu and link
 * text, button labels and yes/no values are looked up through HttpTestCase.getResource with a
 * bundle name and key. Form names, field names, element ids, image file names, message keys and a
 * page-size parameter are plain literals. The looked-up values are static finals, so they are
 * resolved once, in declaration order, when the class is first initialized, and every test then
 * shares the same strings. Any exception thrown by getResource during that step surfaces as an
 * ExceptionInInitializerError, and the class cannot be used afterwards.
 */
package com.jalvinex.sf.httptest;

/**
 * Common values, browsing
 */
public class CommonResource {

  /**
   * String returned in drop-down list if no filter.
   */
  public static final String NONE = HttpTestCase.getResource(
    "sfmain", "value.none");

  /**
   * The name of the form used by the message box on the
   * Action Success page.
   */
  public static final String MESSAGES_FORM_NAME = "ActionMessages";


  /**
   * The name of the form used by the objects box on the
   * Action Success page.
   */
  public static final String OBJECTS_FORM_NAME = "ActionObjects";

  /**
   * The id of the text field on the message box on the
   * Action Success page that contains data used to
   * locate the artifact created by an Action that
   * succeeds.
   */
  public static final String RESULT_OBJECT = "ResultObject";

  /**
   * Resets the page size to 100,000, effectively disabling
   * multiple pages on a list of objects.
   */
  public static final String MAX_RESULT_SET = "_pagesize=100000";

  /**
   * The currently installed product's name
   */
  public static final String PRODUCT_NAME = HttpTestCase.getResource(
    "common", "sourceforge.name");
  /**
   * Must stay below PRODUCT_NAME, since Java rejects this simple-name forward reference to a
   * static field; the prefix is built from the resolved name, so a name "X" gives "X : ".
   */
  public static final String TITLE_PREFIX = PRODUCT_NAME + " : ";

  /**
   * Each title below is resolved from a bundle and key, most of them from sfmain, so the expected
   * text follows whatever that key holds.
   */
  public static final String TITLE_HOME_PAGE =
    HttpTestCase.getResource("sfmain", "index.pagetitle");


  /**
   * Read from the global bundle rather than sfmain, like the group list and site-wide reports
   * titles.
   */
  public static final String TITLE_VIEW_USER =
    HttpTestCase.getResource("global", "view_user.pagetitle");

  public static final String TITLE_MY_PAGE =
    HttpTestCase.getResource("sfmain", "my_page.title");

  public static final String TITLE_MY_PROJECTS =
    HttpTestCase.getResource("sfmain", "my_projects.pagetitle");

  public static final String TITLE_PROJECT_TEMPLATE_DETAIL =
    HttpTestCase.getResource("sfmain", "template.detail.pagetitle");

  /**
   * Its key sits under sfmain.title rather than ending in pagetitle.
   */
  public static final String TITLE_PROJECT_HOME =
    HttpTestCase.getResource("sfmain", "sfmain.title.viewproject");

  public static final String TITLE_PROJECT_ADMIN =
    HttpTestCase.getResource("sfmain", "project_admin.pagetitle");

  public static final String TITLE_ADMIN_PROJECT_GROUPS =
      HttpTestCase.getResource("sfmain", "admin.list_projectgroups");

  public static final String TITLE_SITE_ADMIN =
    HttpTestCase.getResource("sfmain", "site_admin.pagetitle");

  public static final String TITLE_ADMIN_USERS =
    HttpTestCase.getResource("sfmain", "list_users_admin.title");

  public static final String TITLE_ADMIN_GROUPS = HttpTestCase.getResource("global",
      "list_groups_admin.title");

  /**
   * The only title read from the categorization bundle.
   */
  public static final String TITLE_ADMIN_CATEGORIES =
    HttpTestCase.getResource("categorization", "list_categories.pagetitle");

  public static final String TITLE_ADMIN_SYSTEM_TOOLS = HttpTestCase.getResource("sfmain",
      "server_status.pagetitle");

  public static final String TITLE_ADMIN_ADHOC_QUERY = HttpTestCase.getResource("sfmain",
      "adhoc_query.pagetitle");

  public static final String TITLE_ADMIN_LICENSE_KEY = HttpTestCase.getResource("sfmain",
      "display_license.title");

  /**
   * The only title read from the page bundle.
   */
  public static final String TITLE_EDIT_CONTENT_STRUCTURE = HttpTestCase.getResource("page",
      "edit_structure.title");

  public static final String TITLE_LIST_PROJECTS =
      HttpTestCase.getResource("sfmain", "list_projects.title");

  public static final String TITLE_SITE_ADMIN_PROJECTS =
    HttpTestCase.getResource("sfmain", "list_projects_admin.pagetitle");

  public static final String TITLE_SCM_INTEGRATIONS =
      HttpTestCase.getResource("sfmain", "sfmain.title.integrated_systems");

  public static final String TITLE_CREATE_USER =
    HttpTestCase.getResource("sfmain", "create_user.pagetitle");

  /**
   * Error page titles come from the common bundle, which also supplies the header and button text.
   */
  public static final String TITLE_PAGE_NOT_FOUND = HttpTestCase.getResource("common",
      "error.404.title");

  public static final String TITLE_PERMISSION_DENIED = HttpTestCase.getResource("common",
      "error.permission-denied.title");

  public static final String TITLE_ACCEPT_EULA =
      HttpTestCase.getResource("sfmain", "accept_eula.title");

  public static final String TITLE_SITE_WIDE_REPORTS =
      HttpTestCase.getResource("global", "global.title.site_wide_reports");

  /**
   * Raw message keys, not resolved text; a test has to look them up before comparing with page
   * text.
   */
  public static final String MSGKEY_MONITOR_ITEMS_SUCCESS =
    "monitor.items.message.success";

  public static final String MSGKEY_UNMONITOR_ITEMS_SUCCESS =
    "unmonitor.items.message.success";


  /**
   * Uses the same common key as ADMIN_MENU, so both hold the same text.
   */
  public static final String LINK_ADMIN = HttpTestCase.getResource(
    "common", "header.admin");
  public static final String LINK_LOG_IN = HttpTestCase.getResource(
    "common", "header.login");

  public static final String LINK_PROJECTMAP = HttpTestCase.getResource(
    "common", "header.projectmap");

  /**
   * Calls the overload that takes an argument array, here empty; its key matches
   * MY_WORKSPACE_MENU.
   */
  public static final String LINK_MY_PAGE = HttpTestCase.getResource(
          "common", "header.mypage", new Object[0]);

  /**
   * A literal, unlike the other LINK values, which are resolved text.
   */
  public static final String LINK_NEW_DOCUMENT_FOLDER = "new_document_folder";


  /**
   * Same file name as IMAGE_MY_PROJECTS, so the two images cannot be told apart by name.
   */
  public static final String IMAGE_PROJECTS = "all_projects.png";

  /**
   * Project navigation icon file names, used as literals with no bundle lookup.
   */
  public static final String IMAGE_PROJECT_HOME = "project-homeicon.png";
  public static final String IMAGE_PROJECT_ADMIN = "project-projectadminicon.png";

  public static final String IMAGE_PROJECT_INFO =
    "project-projectinfoicon.png";
  public static final String IMAGE_BUILD_TEST =
    "project-buildtesticon.png";
  public static final String IMAGE_TRACKER_ICON =
    "project-trackericon.png";
  public static final String IMAGE_FRS_ICON =
    "project-releasesicon.png";
  public static final String IMAGE_TASKMGR_ICON =
      "project-tasksicon.png";
  public static final String IMAGE_DOCMAN_ICON =
      "project-documentsicon.png";
  public static final String IMAGE_REPORTS_ICON =
      "project-reportsicon.png";
  public static final String IMAGE_DISCUSSIONS_ICON =
      "project-forumsicon.png";
  public static final String IMAGE_SCM_ICON =
      "project-scmicon.png";
  public static final String IMAGE_LINKED_APPLICATION_ICON =
      "project-linked-applications.png";
  public static final String IMAGE_WIKI_ICON =
      "project-wikiicon.png";

  /**
   * Image name for the filter toggle icon.
   */
  public static final String IMAGE_SHOW_FILTER_ICON = "filter_plus.gif";

  /**
   * File names of the site admin icons.
   */
  public static final String IMAGE_ADMIN_USERS = "admin_users.png";
  public static final String IMAGE_ADMIN_GROUPS = "admin_groups.png";
  public static final String IMAGE_PROJECT_GROUPS = "project-groups-admin.png";
  public static final String IMAGE_INTEGRATED_APP = "admin_integrated_app.png";
  public static final String IMAGE_ADMIN_ROLES = "admin_roles.png";

  public static final String IMAGE_CHECKMARK = "checkmark.gif";
  public static final String IMAGE_INTEGRATIONS_ICON = "third_party_integrations.png";
  public static final String IMAGE_CATEGORIZATION_ICON = "categorization.png";

  /**
   * File names of the workspace and header images.
   */
  public static final String IMAGE_DASHBOARD = "dashboard.png";
  public static final String IMAGE_MY_PAGE = "my_page.png";
  public static final String IMAGE_MY_PROJECTS = "all_projects.png";
  public static final String IMAGE_MY_SETTINGS = "my_settings.png";
  public static final String IMAGE_MY_MONITORING = "monitoring.png";
  public static final String IMAGE_LOGO = "logo.png";
  public static final String IMAGE_ABOUT = "logo-custom.gif";
  public static final String IMAGE_SYSTEM_TOOLS = "system_tools.png";
  public static final String IMAGE_USER_PICKER = "user_picker_icon.png";

  /**
   * Planning folders are matched by the closed-folder image name.
   */
  public static final String IMAGE_PLANNING_FOLDER = "folder_closed.png";

  /**
   * The local login form name, the names of its username and password fields, and other form field
   * names, all literal.
   */
  public static final String FORM_LOCAL_LOGIN = "localLogin";
  public static final String FORM_FIELD_USERNAME = "username";
  public static final String FORM_FIELD_PASSWORD = "password";
  public static final String FORM_FIELD_TITLE = "title";
  public static final String FORM_FIELD_DESCRIPTION = "description";
  public static final String FORM_FIELD_FILE = "file";

  /**
   * Button labels resolved from the common bundle; each is the text shown on the button, not an
   * element id.
   */
  public static final String BUTTON_ADD =
    HttpTestCase.getResource("common", "button.add");
  public static final String BUTTON_CANCEL =
    HttpTestCase.getResource("common", "button.cancel");
  public static final String BUTTON_CLONE_TRACKER =
    HttpTestCase.getResource("common", "button.cloneTracker");
  public static final String BUTTON_CLOSE =
    HttpTestCase.getResource("common", "button.close");
  public static final String BUTTON_CREATE =
    HttpTestCase.getResource("common", "button.create");
  public static final String BUTTON_CONTINUE =
    HttpTestCase.getResource("common", "button.continue");
  public static final String BUTTON_CUT =
    HttpTestCase.getResource("common", "button.cut");
  /**
   * Literal element ids kept next to the labels of buttons that also have an id.
   */
  public static final String BUTTON_CUT_ID = "buttonCut";
  public static final String BUTTON_COPY_ID = "buttonCopy";
  public static final String BUTTON_DELETE =
    HttpTestCase.getResource("common", "button.delete");
  public static final String BUTTON_LOAD =
    HttpTestCase.getResource("common", "button.load");
  public static final String BUTTON_DETAILS =
    HttpTestCase.getResource("common", "button.details");
  public static final String BUTTON_DISABLE =
    HttpTestCase.getResource("common", "button.disable");
  public static final String BUTTON_EDIT =
    HttpTestCase.getResource("common", "button.edit");
  public static final String BUTTON_ENABLE =
    HttpTestCase.getResource("common", "button.enable");
  public static final String BUTTON_EXPORT =
    HttpTestCase.getResource("common", "button.export");
  public static final String BUTTON_EXPORT_ALL =
    HttpTestCase.getResource("common", "button.export.all");
  public static final String BUTTON_FINISH =
    HttpTestCase.getResource("common", "button.finish");
  public static final String BUTTON_FIND =
      HttpTestCase.getResource("common", "button.find");
  public static final String BUTTON_MONITOR =
      HttpTestCase.getResource("common", "button.monitor");
  /**
   * Two separate literal ids kept next to the monitor label.
   */
  public static final String BUTTON_MONITOR_ID = "button_monitor";
  public static final String BUTTON_MONITOR_OBJECT_ID = "button_monitor_object";
  public static final String BUTTON_MONITORING_USERS =
    HttpTestCase.getResource("common", "button.monitor.whomonitors");
  public static final String BUTTON_MOVE_DOWN =
    HttpTestCase.getResource("common", "button.movedown");
  public static final String BUTTON_MOVE_UP =
    HttpTestCase.getResource("common", "button.moveup");
  public static final String BUTTON_NEXT =
    HttpTestCase.getResource("common", "button.next");
  public static final String BUTTON_NEW =
    HttpTestCase.getResource("common", "button.new");
  public static final String BUTTON_PASTE =
    HttpTestCase.getResource("common", "button.paste");
  public static final String BUTTON_PASTE_ID = "buttonPaste";
  public static final String BUTTON_PLAN_FOR =
    HttpTestCase.getResource("common", "button.planfor");
  public static final String BUTTON_REMOVE =
    HttpTestCase.getResource("common", "button.remove");
  public static final String BUTTON_FILTER =
      HttpTestCase.getResource("common", "button.filter");
  public static final String BUTTON_REMOVE_FILTER =
      HttpTestCase.getResource("common", "button.removefilter");
  public static final String BUTTON_REORDER =
    HttpTestCase.getResource("common", "button.reorder");
  public static final String BUTTON_RETURN =
    HttpTestCase.getResource("common", "button.return");
  public static final String BUTTON_SAVE =
    HttpTestCase.getResource("common", "button.save");
  public static final String BUTTON_OVERWRITE =
    HttpTestCase.getResource("common", "button.overwrite");
  public static final String BUTTON_SUBMIT =
    HttpTestCase.getResource("common", "button.submit");
  public static final String BUTTON_SEARCH =
    HttpTestCase.getResource("common", "button.search");
  /**
   * Element id of the search button, separate from its BUTTON_SEARCH label.
   */
  public static final String BUTTON_SEARCH_ID = "searchButton";
  public static final String BUTTON_UPDATE =
    HttpTestCase.getResource("common", "button.update");
  public static final String BUTTON_UPDATE_AND_VIEW =
    HttpTestCase.getResource("common", "button.update_and_view");
  public static final String BUTTON_OK =
    HttpTestCase.getResource("common", "button.ok");
  public static final String BUTTON_APPROVE =
    HttpTestCase.getResource("common", "button.approve");
  public static final String BUTTON_APPLY =
    HttpTestCase.getResource("common", "button.apply");
  public static final String BUTTON_CHANGE_PWD =
    HttpTestCase.getResource("common", "button.changepassword");
  /**
   * Its key is camel case, unlike the dotted button keys around it.
   */
  public static final String BUTTON_APPLY_AND_SAVE = HttpTestCase.getResource("common",
                                                                        "button.applyAndSave");


  /**
   * Resolved from the common error keys, like the 404 and permission-denied titles.
   */
  public static final String NO_RESULTS_FOUND =
    HttpTestCase.getResource("common", "error.no-results-found");

  /**
   * Valid values for boolean fields
   */
  public static final String BOOLEAN_YES =
    HttpTestCase.getResource("common", "boolean.yes");
  /**
   * Pairs with BOOLEAN_YES; both are resolved text, so they compare with displayed values, not
   * with true or false.
   */
  public static final String BOOLEAN_NO =
    HttpTestCase.getResource("common", "boolean.no");

  /**
   * Dummy value to represent cancelling a confirm.
   */
  public static final String CONFIRM_CHOICE_CANCEL =
    "-= Not a prompt for any confirm =-";

  /**
   * Read from the tracker bundle.
   */
  public static final String TAB_ASSOCIATIONS =
    HttpTestCase.getResource("tracker", "view.artifact.associationstab.title");

  /**
   * Header Admin Menu text.
   */
  public static final String ADMIN_MENU =
    HttpTestCase.getResource("common", "header.admin");

  /**
   * Header My Workspace Menu text.
   */
  public static final String MY_WORKSPACE_MENU =
    HttpTestCase.getResource("common", "header.mypage");

  /**
   * Resolved label text for attached entries in auditing views, from the common bundle.
   */
  public static final String AUDITING_LABEL_ATTACHED =
    HttpTestCase.getResource("common", "auditing.label.attached");

  /**
   * One instance, built once at class initialization with the flags false, false, false, true, and
   * given to every test that reads this field.
   */
  public static final ListTableConfiguration
    ASSOCIATIONS_LIST_TABLE_CONFIGURATION =
    new ListTableConfiguration(false, false, false, true);

  /**
   * Literal id string, not resolved from a bundle.
   */
  public static final String ASSOCIATION_LIST_TABLE_ID =
    "AssociationListTable";

  /**
   * Text of the default confirm prompt, resolved from the common bundle.
   */
  public static final String DEFAULT_CONFIRM_MESSAGE =
    HttpTestCase.getResource("common", "confirm.message");

  /**
   * The only docman lookup here; its key lies under create_document rather than button.
   */
  public static final String BUTTON_ADD_DOC = HttpTestCase.getResource(
    "docman", "create_document.add"
  );

  /**
   * The three parent buttons use the common bundle like the other button labels.
   */
  public static final String BUTTON_EDIT_PARENT = HttpTestCase.getResource(
    "common","button.editparent");

  public static final String BUTTON_ADD_PARENT = HttpTestCase.getResource(
    "common", "button.addparent");

  public static final String BUTTON_REMOVE_PARENT = HttpTestCase.getResource(
    "common", "button.removeparent");

  /**
   * Read from sfmain under the same adhoc_query prefix as TITLE_ADMIN_ADHOC_QUERY.
   */
  public static final String BUTTON_RUN_QUERY =
      HttpTestCase.getResource("sfmain", "adhoc_query.run");

  /**
   * Like the other resolved values, fixed once class initialization has run.
   */
  public static final String APPLICATION_SUMMARY = HttpTestCase.getResource(
      "common", "apps.summary"
  );
}
