package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of project pages.
 */
public class PageType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final PageType smType = new PageType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private PageType() {
        super(PageApplication.getName(), "Page", "page",
                "com.jalvinex.sf.server.fields.page.PageFields");
    }

    /**
     * @return the type of project pages
     */
    public static PageType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, page components
     */
    public ObjectType getContainedType() {
        return PageComponentType.getType();
    }

    /** Category "view" of the Page type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the Page type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_PAGE = createOperation("createPage");

        public final Operation CREATE_PAGE_COMPONENT = createOperation("createPageComponent");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "edit" of the Page type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT_HTML = createOperation("editHtml");

        public final Operation EDIT_PAGE = createOperation("editPage");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Page type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE_PAGE = createOperation("deletePage");

        public final Operation DELETE_PAGE_COMPONENT = createOperation("deletePageComponent");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
