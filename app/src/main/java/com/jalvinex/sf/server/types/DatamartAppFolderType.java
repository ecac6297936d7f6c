package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the datamart application folders.
 */
public class DatamartAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final DatamartAppFolderType smType = new DatamartAppFolderType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    private DatamartAppFolderType() {
        super("Datamart", "DatamartAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the datamart application folders
     */
    public static DatamartAppFolderType getType() {
        return smType;
    }

    /** Category "view" of the DatamartAppFolder type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }
}
