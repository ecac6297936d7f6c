package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of commits.
 */
public class CommitType extends ItemType {

    private static final long serialVersionUID = 1L;

    private static final CommitType smType = new CommitType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    private CommitType() {
        super(ScmApplication.getName(), "Commit", "cmmt",
                "com.jalvinex.sf.server.fields.scm.CommitFields");
    }

    /**
     * @return the type of commits
     */
    public static CommitType getType() {
        return smType;
    }

    /** Category "view" of the Commit type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }
}
