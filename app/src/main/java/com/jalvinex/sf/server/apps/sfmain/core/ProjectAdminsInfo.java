package com.jalvinex.sf.server.apps.sfmain.core;

import java.io.Serializable;
import java.util.Map;

/**
 * The administrators of a set of projects: for each project (by project key) the list of its
 * administrators' usernames, the list of their full names (in the same order), and the list of
 * the names of the groups that administer it.
 */
public class ProjectAdminsInfo implements Serializable {

    private static final long serialVersionUID = -2236116208719787227L;

    private final Map mProjectAdminUsernamesMap;

    private final Map mProjectAdminFullNamesMap;

    private Map mProjectAdminGroupnamesMap;

    /**
     * @param projectAdminUsernamesMap the usernames of the administrators, by project
     * @param projectAdminFullNamesMap the full names of the administrators, by project
     */
    public ProjectAdminsInfo(Map projectAdminUsernamesMap, Map projectAdminFullNamesMap) {
        mProjectAdminUsernamesMap = projectAdminUsernamesMap;
        mProjectAdminFullNamesMap = projectAdminFullNamesMap;
    }

    /**
     * @return the usernames of the administrators (a List), by project key
     */
    public Map getProjectAdminUsernamesMap() {
        return mProjectAdminUsernamesMap;
    }

    /**
     * @return the full names of the administrators (a List), by project key
     */
    public Map getProjectAdminFullNamesMap() {
        return mProjectAdminFullNamesMap;
    }

    /**
     * @return the names of the administrating groups, by project key; null if they were not read
     */
    public Map getProjectAdminGroupnamesMap() {
        return mProjectAdminGroupnamesMap;
    }

    /**
     * @param projectAdminGroupnamesMap the names of the administrating groups, by project key
     */
    public void setProjectAdminGroupnamesMap(Map projectAdminGroupnamesMap) {
        mProjectAdminGroupnamesMap = projectAdminGroupnamesMap;
    }
}
