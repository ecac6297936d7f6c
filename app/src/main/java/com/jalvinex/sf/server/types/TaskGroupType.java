package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of task groups.
 */
public class TaskGroupType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final TaskGroupType smType = new TaskGroupType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private TaskGroupType() {
        super(TaskMgrApplication.getName(), "TaskGroup", "taskgrp",
                "com.jalvinex.sf.server.fields.taskmgr.TaskGroupFields");
    }

    /**
     * @return the type of task groups
     */
    public static TaskGroupType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, tasks
     */
    public ObjectType getContainedType() {
        return TaskType.getType();
    }

    /** Category "view" of the TaskGroup type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the TaskGroup type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_TASK = createOperation("createTask");

        public final Operation CREATE_TASK_GROUP = createOperation("createTaskGroup");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "edit" of the TaskGroup type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the TaskGroup type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
