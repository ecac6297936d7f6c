package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the tracker application folders.
 */
public class TrackerAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final TrackerAppFolderType smType = new TrackerAppFolderType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private TrackerAppFolderType() {
        super(TrackerApplication.getName(), "TrackerAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the tracker application folders
     */
    public static TrackerAppFolderType getType() {
        return smType;
    }

    /** Category "view" of the TrackerAppFolder type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the TrackerAppFolder type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_TRACKER = createOperation("createTracker");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "admin" of the TrackerAppFolder type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
