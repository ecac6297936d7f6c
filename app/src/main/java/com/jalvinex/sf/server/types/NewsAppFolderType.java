package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the news application folders.
 */
public class NewsAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final NewsAppFolderType smType = new NewsAppFolderType();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    private NewsAppFolderType() {
        super(NewsApplication.getName(), "NewsAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the news application folders
     */
    public static NewsAppFolderType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, news posts
     */
    public ObjectType getContainedType() {
        return NewsPostType.getType();
    }

    /** Category "create" of the NewsAppFolder type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_POST = createOperation("createPost");

        private CreateCategory() {
            super(smType, "create");
        }
    }
}
