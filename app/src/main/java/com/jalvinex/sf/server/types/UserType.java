package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of users.
 */
public class UserType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final UserType smType = new UserType();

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

    private UserType() {
        super(SFMAIN_APPLICATION_NAME, "User", "user",
                "com.jalvinex.sf.server.fields.sfmain.UserFields");
    }

    /**
     * @return the type of users
     */
    public static UserType getType() {
        return smType;
    }

    /** Category "view" of the User type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation LIST = createOperation("list");

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the User type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE = createOperation("create");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "edit" of the User type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ACTIVATE = createOperation("activate");

        public final Operation DISABLE = createOperation("disable");

        public final Operation EDIT = createOperation("edit");

        public final Operation MANAGE_KEYS = createOperation("manageKeys");

        public final Operation MANAGE_PREFERENCE = createOperation("managePreference");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the User type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }

    /** Category "admin" of the User type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
