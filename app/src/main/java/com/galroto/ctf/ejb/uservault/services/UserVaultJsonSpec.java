package com.galroto.ctf.ejb.uservault.services;

/**
 * UserVault json specifications.
 *
 */
enum UserVaultJsonSpec {

    /**
     * Single entry (false) paths are fixed-length recently visited lists, newest first; multiple
     * entry (true) paths grow at the end. Each path's parent must exist in the value template.
     */
    TEAM("$.recentlyVisited.teams", false), TRACKER("$.recentlyVisited.trackers", false), PLANNING_FOLDER(
            "$.recentlyVisited.planningFolders", false), KANBAN_BOARD("$.recentlyVisited.kanbanboard", false), KB_WITH_ALL_CLOSED_ARTIFACTS(
            "$.kanbanboardsWithAllClosedArtifacts", true), STARRED_PROJECTS("$.starredProjects", true);

    private String path;

    private boolean isMultipleEntry;

    UserVaultJsonSpec(final String path, final boolean isMultipleEntry) {
        this.path = path;
        this.isMultipleEntry = isMultipleEntry;
    }

    /**
     * Gets the path.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Checks if is multiple entry.
     *
     * @return true, if is multiple entry
     */
    public boolean isMultipleEntry() {
        return isMultipleEntry;
    }

}
