package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of roles.
 */
public class RoleType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final RoleType smType = new RoleType();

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

    private RoleType() {
        super(SFMAIN_APPLICATION_NAME, "Role", "role",
                "com.jalvinex.sf.server.fields.sfmain.RoleFields");
    }

    /**
     * @return the type of roles
     */
    public static RoleType getType() {
        return smType;
    }

    /** Category "view" of the Role type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation LIST = createOperation("list");

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the Role type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE = createOperation("create");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "edit" of the Role type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADD_USER = createOperation("addUser");

        public final Operation EDIT = createOperation("edit");

        public final Operation REMOVE_USER = createOperation("removeUser");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Role type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }

    /** Category "admin" of the Role type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
