package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the task application folders.
 */
public class TaskAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final TaskAppFolderType smType = new TaskAppFolderType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private TaskAppFolderType() {
        super(TaskMgrApplication.getName(), "TaskAppFolder", null,
                "com.jalvinex.sf.server.fields.taskmgr.TaskAppFolderFields");
    }

    /**
     * @return the type of the task application folders
     */
    public static TaskAppFolderType getType() {
        return smType;
    }

    /** Category "view" of the TaskAppFolder type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the TaskAppFolder type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_ROOT_TASK_GROUP = createOperation("createRootTaskGroup");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "admin" of the TaskAppFolder type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
