/*
 * Holds the constants that tests use to recognize and drive Task Manager pages. Page, tab, button
 * and link texts are looked up through HttpTestCase.getResource from the "taskmgr" or "common"
 * group. Element ids, image file names and table configurations are literals. Every field is
 * static final, so all lookups run once, in declaration order, when the class is first
 * initialized; a lookup that throws there fails class initialization and leaves none of these
 * constants usable.
 */
package com.jalvinex.sf.httptest.taskmgr;

import com.jalvinex.sf.httptest.HttpTestCase;
import com.jalvinex.sf.httptest.ListTableConfiguration;

/**
 * This class contains the resources for the Task Manager Application
 *
 */
public class TaskResource {
    /**
     * This title comes from the shared "common" group under "apps.summary" rather than from
     * "taskmgr", so it follows the common resources instead of the task manager ones.
     */
    public static final String TITLE_LIST_ROOT_FOLDER = HttpTestCase.getResource("common",
            "apps.summary");

    public static final String TITLE_LIST_TASKS =
            HttpTestCase.getResource("taskmgr", "list.tasks.title");

    public static final String TITLE_CREATE_TASK =
            HttpTestCase.getResource("taskmgr", "create.task.title");

    public static final String TITLE_VIEW_TASK =
            HttpTestCase.getResource("taskmgr", "view.task.title");

    public static final String TITLE_EDIT_TASK =
            HttpTestCase.getResource("taskmgr", "edit.task.title");

    public static final String TITLE_CREATE_TASK_FOLDER =
        HttpTestCase.getResource("taskmgr", "create.taskgroup.title");

    public static final String TITLE_PASTE_TASKS_POPUP =
        HttpTestCase.getResource("taskmgr", "paste.tasks.title");

    /**
     * Also read from "common", so changing the shared folder-rename text changes this title too.
     */
    public static final String TITLE_RENAME_FOLDER =
            HttpTestCase.getResource("common", "rename_folder.title");

     public static final String TITLE_REORDER_TASK_GROUPS =
        HttpTestCase.getResource("taskmgr", "reorder_task_groups.title");
     
     public static final String TITLE_SEARCH_TASKS =
             HttpTestCase.getResource("taskmgr", "search.tasks.pagetitle");

     /**
      * Read from the "search.tasks.link" key, separate from the "search.tasks.pagetitle" key
      * above, so the link text and the page title can differ.
      */
     public static final String SEARCH_TASKS =
             HttpTestCase.getResource("taskmgr", "search.tasks.link");
     
     public static final String TAB_ASSOCIATIONS_TITLE =
             HttpTestCase.getResource("taskmgr", "view.task.tab.associations");
     
     public static final String TAB_STATUS_TITLE =
             HttpTestCase.getResource("taskmgr", "view.task.tab.status");

     public static final String TAB_HISTORY_TITLE =
             HttpTestCase.getResource("taskmgr", "view.task.tab.history");
     
     public static final String TAB_DEPENDNECIES_TITLE =
             HttpTestCase.getResource("taskmgr", "view.task.tab.dependencies");

     public static final String BUTTON_SAVE_AND_VIEW_TASK  =
             HttpTestCase.getResource("taskmgr", "create.task.saveandview");
     
    /**
     * Literal element ids rather than resource lookups, so they stay fixed when resource texts
     * change.
     */
    public static final String BUTTON_DELETE_PREDECESSORS_ID = "removePredecessors";

    public static final String BUTTON_DELETE_SUCCESSORS_ID = "removeSuccessors";

     // The table Ids
     public static final String TABLE_ID_TASK_LIST = "_ListTable_Tasks";

    public static final String TABLE_ID_TASK_DETAIL_LEFT = "TaskDetailTableLeft";

    public static final String TABLE_ID_TASK_DETAIL_RIGHT = "TaskDetailTableRight";

    public static final String TABLE_ID_TASK_GROUP_SUMMARY = "TaskGroupSummaryTable";
    
    public static final String TABLE_ID_TASK_GROUP_DETAILS = "TaskGroupDetails";

    // Image/Icon Fields
    public static final String IMAGE_STATUS_NOT_STARTED = "task_mgr_cols_lavender.png";

    public static final String IMAGE_STATUS_WARNING = "task_mgr_cols_yellow.png";

    public static final String IMAGE_STATUS_ALERT = "task_mgr_cols_red.png";

    // Table Configurations
    public static final ListTableConfiguration TASK_LIST_TABLE_CONFIGURATION = new ListTableConfiguration(false, false, true, false);

    /**
     * Both configurations pass four booleans positionally. This one differs from
     * TASK_LIST_TABLE_CONFIGURATION in the first, third and fourth flags, so the two cannot be
     * swapped.
     */
    public static final ListTableConfiguration TASK_DEPENDENCY_LIST_TABLE_CONFIGURATION = new ListTableConfiguration(true, false, false, true);
    
    // Table names

    public static final String PREDECESSOR_LIST_TABLE_ID = "predecessorListTable";

    public static final String SUCCESSOR_LIST_TABLE_ID = "successorListTable";

    // Link Ids
    public static final String BUTTON_DELETE_ID = "taskListDelete";

    /**
     * Holds visible text with spaces rather than an element id, unlike its neighbours, and is a
     * fixed string rather than a getResource lookup.
     */
    public static final String LINK_TASK_MANAGER_SETTINGS = "Task Manager Settings";
    
    public static final String LINK_ID_HISTORY = "history";

    public static final String BUTTON_COPY_ID = "buttonCopy";

    public static final String BUTTON_PASTE_ID = "buttonPaste";

}
