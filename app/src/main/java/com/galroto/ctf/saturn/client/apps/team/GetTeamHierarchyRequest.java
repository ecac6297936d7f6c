package com.galroto.ctf.saturn.client.apps.team;

/**
 * Request class for the {@link GetTeamHierarchy} command
 */
public class GetTeamHierarchyRequest {
    
    /** The m project path. */
    private String mProjectPath;
    
    /** Whether the "All" filter entry is included. */
    private boolean mIncludeAllFilter;
    
    /** Whether the "None" filter entry is included. */
    private boolean mIncludeNoneFilter;

    /**
     * Gets the project path.
     * 
     * @return the mProjectPath
     */
    public String getProjectPath() {
        return this.mProjectPath;
    }

    /**
     * Sets the project path.
     * 
     * @param projectPath
     *            the mProjectPath to set
     */
    public void setProjectPath(final String projectPath) {
        this.mProjectPath = projectPath;
    }

    /**
     * When true, an "All" entry comes first among the root's children, but only if there is at
     * least one top-level team.
     */
    public boolean isIncludeAllFilter() {
        return mIncludeAllFilter;
    }

    public void setIncludeAllFilter(boolean includeAllFilter) {
        this.mIncludeAllFilter = includeAllFilter;
    }

    /**
     * When true, a "None" entry follows "All" under the root, with the same top-level condition.
     */
    public boolean isIncludeNoneFilter() {
        return mIncludeNoneFilter;
    }

    public void setIncludeNoneFilter(boolean includeNoneFilter) {
        this.mIncludeNoneFilter = includeNoneFilter;
    }

}
