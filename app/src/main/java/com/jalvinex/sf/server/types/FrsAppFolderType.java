package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the file release application folders.
 */
public class FrsAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final FrsAppFolderType smType = new FrsAppFolderType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    private FrsAppFolderType() {
        super(FrsApplication.getName(), "FrsAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the file release application folders
     */
    public static FrsAppFolderType getType() {
        return smType;
    }

    /** Category "view" of the FrsAppFolder type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the FrsAppFolder type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_PACKAGE = createOperation("createPackage");

        private CreateCategory() {
            super(smType, "create");
        }
    }
}
