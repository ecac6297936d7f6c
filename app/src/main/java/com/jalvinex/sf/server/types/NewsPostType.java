package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of news posts.
 */
public class NewsPostType extends ItemType {

    private static final long serialVersionUID = 1L;

    private static final NewsPostType smType = new NewsPostType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private NewsPostType() {
        super(NewsApplication.getName(), "NewsPost", "news",
                "com.jalvinex.sf.server.fields.news.NewsPostFields");
    }

    /**
     * @return the type of news posts
     */
    public static NewsPostType getType() {
        return smType;
    }

    /** Category "view" of the NewsPost type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "edit" of the NewsPost type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the NewsPost type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
