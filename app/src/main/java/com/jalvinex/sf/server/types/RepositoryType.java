package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of source code repositories.
 */
public class RepositoryType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final RepositoryType smType = new RepositoryType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    /** The operations of the category "use". */
    public static final UseCategory CATEGORY_USE = new UseCategory();

    /** The operations of the category "fgp". */
    public static final FgpCategory CATEGORY_FGP = new FgpCategory();

    private RepositoryType() {
        super(ScmApplication.getName(), "Repository", "reps",
                "com.jalvinex.sf.server.fields.scm.RepositoryFields");
    }

    /**
     * @return the type of source code repositories
     */
    public static RepositoryType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, commits
     */
    public ObjectType getContainedType() {
        return CommitType.getType();
    }

    /** Category "view" of the Repository type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation RBAC = createOperation("rbac");

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "edit" of the Repository type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Repository type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }

    /** Category "use" of the Repository type. */
    public static final class UseCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation ACCESS = createOperation("access");

        private UseCategory() {
            super(smType, "use");
        }
    }

    /** Category "fgp" of the Repository type. */
    public static final class FgpCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation FGP = createOperation("fgp");

        private FgpCategory() {
            super(smType, "fgp");
        }
    }
}
