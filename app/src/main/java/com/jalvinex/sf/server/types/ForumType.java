package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of forums.
 */
public class ForumType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final ForumType smType = new ForumType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    /** The operations of the category "edit". */
    public static final EditCategory CATEGORY_EDIT = new EditCategory();

    /** The operations of the category "delete". */
    public static final DeleteCategory CATEGORY_DELETE = new DeleteCategory();

    private ForumType() {
        super(DiscussionApplication.getName(), "Forum", "forum",
                "com.jalvinex.sf.server.fields.discussion.ForumFields");
    }

    /**
     * @return the type of forums
     */
    public static ForumType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, topics
     */
    public ObjectType getContainedType() {
        return TopicType.getType();
    }

    /** Category "view" of the Forum type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        public final Operation VIEW_PRIVATE_FORUM = createOperation("viewPrivateForum");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the Forum type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_PRIVATE_TOPIC = createOperation("createPrivateTopic");

        public final Operation CREATE_TOPIC = createOperation("createTopic");

        private CreateCategory() {
            super(smType, "create");
        }
    }

    /** Category "edit" of the Forum type. */
    public static final class EditCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation EDIT = createOperation("edit");

        private EditCategory() {
            super(smType, "edit");
        }
    }

    /** Category "delete" of the Forum type. */
    public static final class DeleteCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation DELETE = createOperation("delete");

        public final Operation DELETE_PRIVATE_FORUM = createOperation("deletePrivateForum");

        private DeleteCategory() {
            super(smType, "delete");
        }
    }
}
