package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of categories.
 */
public class CategoryType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final CategoryType smType = new CategoryType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private CategoryType() {
        super(CategorizationApplication.getName(), "Category", "cat",
                "com.jalvinex.sf.server.fields.categorization.CategoryFields");
    }

    /**
     * @return the type of categories
     */
    public static CategoryType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, category links
     */
    public ObjectType getContainedType() {
        return ObjectType.createObjectType(CategorizationApplication.getName(), "CategoryLink");
    }

    /** Category "view" of the Category type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation LIST = createOperation("list");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the Category type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE = createOperation("create");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "edit" of the Category type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Category type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }

    /** Category "admin" of the Category type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
