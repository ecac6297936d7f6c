package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of artifacts.
 */
public class ArtifactType extends ItemType {

    private static final long serialVersionUID = 1L;

    private static final ArtifactType smType = new ArtifactType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private ArtifactType() {
        super(TrackerApplication.getName(), "Artifact", "artf",
                "com.jalvinex.sf.server.fields.tracker.ArtifactFields");
    }

    /**
     * @return the type of artifacts
     */
    public static ArtifactType getType() {
        return smType;
    }

    /** Category "view" of the Artifact type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "edit" of the Artifact type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Artifact type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
