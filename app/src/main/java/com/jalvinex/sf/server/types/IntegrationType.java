package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the integrations with external systems.
 */
public class IntegrationType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final IntegrationType smType = new IntegrationType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    private IntegrationType() {
        super(SFMAIN_APPLICATION_NAME, "Integration", null,
                null);
    }

    /**
     * @return the type of the integrations with external systems
     */
    public static IntegrationType getType() {
        return smType;
    }

    /** Category "view" of the Integration type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation LIST = createOperation("list");

        public final Operation VIEW_SCM = createOperation("viewScm");

        public final Operation VIEW_SWLA = createOperation("viewSwla");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "edit" of the Integration type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT_SCM = createOperation("editScm");

        public final Operation EDIT_SWLA = createOperation("editSwla");

        private EditCategory() {
            super(smType, "edit");
        }
    }
}
