package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of topics of forums.
 */
public class TopicType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final TopicType smType = new TopicType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private TopicType() {
        super(DiscussionApplication.getName(), "Topic", "topc",
                "com.jalvinex.sf.server.fields.discussion.TopicFields");
    }

    /**
     * @return the type of topics of forums
     */
    public static TopicType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, posts
     */
    public ObjectType getContainedType() {
        return PostType.getType();
    }

    /** Category "view" of the Topic type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        public final Operation VIEW_PRIVATE_TOPIC = createOperation("viewPrivateTopic");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the Topic type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_POST = createOperation("createPost");

        public final Operation CREATE_PRIVATE_POST = createOperation("createPrivatePost");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "delete" of the Topic type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        public final Operation DELETE_PRIVATE_TOPIC = createOperation("deletePrivateTopic");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
