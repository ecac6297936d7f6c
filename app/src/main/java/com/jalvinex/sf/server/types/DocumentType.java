package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of documents.
 */
public class DocumentType extends ItemType {

    private static final long serialVersionUID = 1L;

    private static final DocumentType smType = new DocumentType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    /** The operations of the category "admin". */
    public static final AdminCategory CATEGORY_ADMIN = new AdminCategory();

    private DocumentType() {
        super(DocManApplication.getName(), "Document", "doc",
                "com.jalvinex.sf.server.fields.docman.DocumentFields");
    }

    /**
     * @return the type of documents
     */
    public static DocumentType getType() {
        return smType;
    }

    /** Category "view" of the Document type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "edit" of the Document type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Document type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }

    /** Category "admin" of the Document type. */
    public static final class AdminCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation FORCE_UNLOCK = createOperation("forceUnlock");

        private AdminCategory() {
            super(smType, "admin");
        }
    }
}
