package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of projects.
 */
public class ProjectType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final ProjectType smType = new ProjectType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "info". */
    public static final InfoCategory CATEGORY_INFO = new InfoCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private ProjectType() {
        super(SFMAIN_APPLICATION_NAME, "Project", "proj",
                "com.jalvinex.sf.server.fields.sfmain.ProjectFields");
    }

    /**
     * @return the type of projects
     */
    public static ProjectType getType() {
        return smType;
    }

    /** Category "view" of the Project type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation LIST = createOperation("list");

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "info" of the Project type. */
    public static final class InfoCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private InfoCategory() {
            super(smType, "info");
        }
    }

    /** Category "create" of the Project type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_PROJECT = createOperation("createProject");

        public final Operation CREATE_ROLE = createOperation("createRole");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "delete" of the Project type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE_PROJECT = createOperation("deleteProject");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }

    /** Category "admin" of the Project type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ADMIN = createOperation("admin");

        public final Operation MANAGE_MEMBERSHIP = createOperation("manageMembership");

        public final Operation SITE_WIDE_PROJECT_ADMIN = createOperation("siteWideProjectAdmin");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
