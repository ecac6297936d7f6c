package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of file release packages.
 */
public class PackageType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final PackageType smType = new PackageType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private PackageType() {
        super(FrsApplication.getName(), "Package", "pkg",
                "com.jalvinex.sf.server.fields.frs.PackageFields");
    }

    /**
     * @return the type of file release packages
     */
    public static PackageType getType() {
        return smType;
    }

    /** Category "view" of the Package type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the Package type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_RELEASE = createOperation("createRelease");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "edit" of the Package type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Package type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
