package com.jalvinex.sf.server.services.planning;

/**
 * Constants of planning folders.
 */
public class PlanningConstants {

    /**
     * The statuses a project's planning folders are created with: not started, in progress and
     * closed, in that order.
     */
    public static final String[] PLANNING_FOLDER_DEFAULT_STATUSES = { "Not Started", "In Progress", "Closed" };

    /**
     * The classes of the default statuses, in the same order: the folders of a closed status are
     * hidden.
     */
    public static final String[] PLANNING_FOLDER_DEFAULT_STATUS_CLASSES = { "Visible", "Visible", "Hidden" };

    /**
     * What the burndown chart of a planning folder shows.
     */
    public enum BurndownViewMode {
        /** The effort of the planned items. */
        EFFORT,
        /** The points of the planned items. */
        POINTS
    }

    /**
     * The capacities of a planning folder.
     */
    public enum CapacityType {
        /** The effort the folder can take. */
        EFFORTS_CAPACITY,
        /** The points the folder can take. */
        POINTS_CAPACITY
    }

    private PlanningConstants() {
    }
}
