package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of posts of topics.
 */
public class PostType extends ItemType {

    private static final long serialVersionUID = 1L;

    private static final PostType smType = new PostType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private PostType() {
        super(DiscussionApplication.getName(), "Post", "post",
                "com.jalvinex.sf.server.fields.discussion.PostFields");
    }

    /**
     * @return the type of posts of topics
     */
    public static PostType getType() {
        return smType;
    }

    /** Category "view" of the Post type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        public final Operation VIEW_PRIVATE_POST = createOperation("viewPrivatePost");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "edit" of the Post type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        public final Operation EDIT_PRIVATE_POST = createOperation("editPrivatePost");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Post type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        public final Operation DELETE_PRIVATE_POST = createOperation("deletePrivatePost");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
