package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the page application folders.
 */
public class PageAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final PageAppFolderType smType = new PageAppFolderType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private PageAppFolderType() {
        super(PageApplication.getName(), "PageAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the page application folders
     */
    public static PageAppFolderType getType() {
        return smType;
    }

    /** Category "view" of the PageAppFolder type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the PageAppFolder type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_PAGE = createOperation("createPage");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "delete" of the PageAppFolder type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE_PAGE = createOperation("deletePage");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
