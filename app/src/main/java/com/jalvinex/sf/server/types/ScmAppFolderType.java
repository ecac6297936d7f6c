package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the source code application folders.
 */
public class ScmAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final ScmAppFolderType smType = new ScmAppFolderType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    private ScmAppFolderType() {
        super(ScmApplication.getName(), "ScmAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the source code application folders
     */
    public static ScmAppFolderType getType() {
        return smType;
    }

    /** Category "view" of the ScmAppFolder type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the ScmAppFolder type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_REPOSITORY = createOperation("createRepository");

        private CreateCategory() {
            super(smType, "create");
        }
    }
}
