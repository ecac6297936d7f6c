package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of the wiki application folders.
 */
public class WikiAppFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final WikiAppFolderType smType = new WikiAppFolderType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    /** The operations of the category "create". */
    public static final CreateCategory CATEGORY_CREATE = new CreateCategory();

    private WikiAppFolderType() {
        super(WikiApplication.getName(), "WikiAppFolder", null,
                "com.jalvinex.sf.server.fields.sfmain.FolderFields");
    }

    /**
     * @return the type of the wiki application folders
     */
    public static WikiAppFolderType getType() {
        return smType;
    }

    /**
     * @return the type of the items of folders of this type, wiki pages
     */
    public ObjectType getContainedType() {
        return WikiPageType.getType();
    }

    /** Category "view" of the WikiAppFolder type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }

    /** Category "create" of the WikiAppFolder type. */
    public static final class CreateCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation CREATE_WIKI_PAGE = createOperation("createWikiPage");

        private CreateCategory() {
            super(smType, "create");
        }
    }
}
