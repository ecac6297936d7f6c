package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the applications of release management.
 */
public class ApplicationType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final ApplicationType smType = new ApplicationType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private ApplicationType() {
        super(ReleaseManagementApplication.getName(), "Application", "appl",
                null);
    }

    /**
     * @return the type of the applications of release management
     */
    public static ApplicationType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, application packages
     */
    public ObjectType getContainedType() {
        return ApplPackageType.getType();
    }

    /** Category "view" of the Application type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "admin" of the Application type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
