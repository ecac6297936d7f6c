package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the packages of applications.
 */
public class ApplPackageType extends ItemType {

    private static final long serialVersionUID = 1L;

    private static final ApplPackageType smType = new ApplPackageType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private ApplPackageType() {
        super(ReleaseManagementApplication.getName(), "ApplPackage", "pckg",
                null);
    }

    /**
     * @return the type of the packages of applications
     */
    public static ApplPackageType getType() {
        return smType;
    }

    /** Category "view" of the ApplPackage type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "admin" of the ApplPackage type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
