package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of project groups.
 */
public class ProjectGroupType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final ProjectGroupType smType = new ProjectGroupType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private ProjectGroupType() {
        super(SFMAIN_APPLICATION_NAME, "ProjectGroup", null,
                "com.jalvinex.sf.server.fields.sfmain.ProjectFields");
    }

    /**
     * @return the type of project groups
     */
    public static ProjectGroupType getType() {
        return smType;
    }

    /** Category "view" of the ProjectGroup type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation LIST = createOperation("list");

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the ProjectGroup type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE = createOperation("create");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "delete" of the ProjectGroup type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }

    /** Category "admin" of the ProjectGroup type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
