package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the environments of release management.
 */
public class EnvironmentType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final EnvironmentType smType = new EnvironmentType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private EnvironmentType() {
        super(ReleaseManagementApplication.getName(), "Environment", "envr",
                null);
    }

    /**
     * @return the type of the environments of release management
     */
    public static EnvironmentType getType() {
        return smType;
    }

    /** Category "view" of the Environment type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "admin" of the Environment type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
