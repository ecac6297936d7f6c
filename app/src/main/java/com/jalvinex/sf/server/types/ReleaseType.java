package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of file releases.
 */
public class ReleaseType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final ReleaseType smType = new ReleaseType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private ReleaseType() {
        super(FrsApplication.getName(), "Release", "rel",
                "com.jalvinex.sf.server.fields.frs.ReleaseFields");
    }

    /**
     * @return the type of file releases
     */
    public static ReleaseType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, released files
     */
    public ObjectType getContainedType() {
        return FrsFileType.getType();
    }

    /** Category "view" of the Release type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the Release type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_FRS_FILE = createOperation("createFrsFile");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "edit" of the Release type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Release type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
