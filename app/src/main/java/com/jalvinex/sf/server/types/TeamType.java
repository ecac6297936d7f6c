package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of teams.
 */
public class TeamType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final TeamType smType = new TeamType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    private TeamType() {
        super(TeamApplication.getName(), "Team", "team",
                null);
    }

    /**
     * @return the type of teams
     */
    public static TeamType getType() {
        return smType;
    }

    /** Category "view" of the Team type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }
}
