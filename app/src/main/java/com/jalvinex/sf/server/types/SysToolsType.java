package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the site administration tools.
 */
public class SysToolsType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final SysToolsType smType = new SysToolsType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    private SysToolsType() {
        super(SFMAIN_APPLICATION_NAME, "SysTools", null,
                null);
    }

    /**
     * @return the type of the site administration tools
     */
    public static SysToolsType getType() {
        return smType;
    }

    /** Category "view" of the SysTools type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation LIST = createOperation("list");

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }
}
