package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the discussion application folders.
 */
public class DiscussionAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final DiscussionAppFolderType smType = new DiscussionAppFolderType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private DiscussionAppFolderType() {
        super(DiscussionApplication.getName(), "DiscussionAppFolder", "DiscussionApp",
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the discussion application folders
     */
    public static DiscussionAppFolderType getType() {
        return smType;
    }

    /** Category "view" of the DiscussionAppFolder type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the DiscussionAppFolder type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_FORUM = createOperation("createForum");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "admin" of the DiscussionAppFolder type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
