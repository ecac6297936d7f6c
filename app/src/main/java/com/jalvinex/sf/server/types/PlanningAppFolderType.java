package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the planning application folders.
 */
public class PlanningAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final PlanningAppFolderType smType = new PlanningAppFolderType();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private PlanningAppFolderType() {
        super(PlanningApplication.getName(), "PlanningAppFolder", "PlanningApp",
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the planning application folders
     */
    public static PlanningAppFolderType getType() {
        return smType;
    }

    /** Category "delete" of the PlanningAppFolder type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }

    /** Category "admin" of the PlanningAppFolder type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        public final Operation RANK = createOperation("rank");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
