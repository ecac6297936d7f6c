package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the document application folders.
 */
public class DocumentAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final DocumentAppFolderType smType = new DocumentAppFolderType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    private DocumentAppFolderType() {
        super(DocManApplication.getName(), "DocumentAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the document application folders
     */
    public static DocumentAppFolderType getType() {
        return smType;
    }

    /** Category "view" of the DocumentAppFolder type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }
}
