package com.galroto.ctf.common.server.uservault.domain;

import java.util.EnumSet;

/**
 * The kinds of entries kept in a user's vault for a project.
 */
public enum UserVaultData {

    /** The trackers the user visited last. */
    RECENTLY_VISITED_TRACKER,
    /** The planning folders the user visited last. */
    RECENTLY_VISITED_PLANNING_FOLDER,
    /** The teams the user visited last. */
    RECENTLY_VISITED_TEAM,
    /** The kanban boards the user visited last. */
    RECENTLY_VISITED_KANBAN_BOARD,
    /** The kanban boards on which the user shows closed artifacts as well. */
    KB_WITH_ALL_CLOSED_ARTIFACTS;

    /** The last visited team and planning folder, looked up together. */
    public static final EnumSet<UserVaultData> RECENTLY_VISITED_TEAM_AND_PF =
            EnumSet.of(RECENTLY_VISITED_TEAM, RECENTLY_VISITED_PLANNING_FOLDER);
}
