package com.jalvinex.sf.server.services.core;

/**
 * A row of a {@link DetailedProjectList}: a project with its member count and administrators.
 */
public class DetailedProjectRow extends ProjectRow {

    private static final long serialVersionUID = 6043599338440592410L;

    private Integer mMemberCount;

    private Integer mMemberProjects;

    private String[] mAdminUsernames;

    private String[] mAdminFullNames;

    private String[] mAdminGroupNames;

    /**
     * @return the number of members
     */
    public Integer getMemberCount() {
        return mMemberCount;
    }

    /**
     * @param memberCount the number of members
     */
    public void setMemberCount(Integer memberCount) {
        mMemberCount = memberCount;
    }

    /**
     * @return for a project group: the number of its projects
     */
    public Integer getMemberProjects() {
        return mMemberProjects;
    }

    /**
     * @param memberProjects for a project group: the number of its projects
     */
    public void setMemberProjects(Integer memberProjects) {
        mMemberProjects = memberProjects;
    }

    /**
     * @return the usernames of the administrators
     */
    public String[] getAdminUsernames() {
        return mAdminUsernames;
    }

    /**
     * @param adminUsernames the usernames of the administrators
     */
    public void setAdminUsernames(String[] adminUsernames) {
        mAdminUsernames = adminUsernames;
    }

    /**
     * @return the full names of the administrators
     */
    public String[] getAdminFullNames() {
        return mAdminFullNames;
    }

    /**
     * @param adminFullNames the full names of the administrators
     */
    public void setAdminFullNames(String[] adminFullNames) {
        mAdminFullNames = adminFullNames;
    }

    /**
     * @return the names of the administrator groups
     */
    public String[] getAdminGroupNames() {
        return mAdminGroupNames;
    }

    /**
     * @param adminGroupNames the names of the administrator groups
     */
    public void setAdminGroupNames(String[] adminGroupNames) {
        mAdminGroupNames = adminGroupNames;
    }
}
