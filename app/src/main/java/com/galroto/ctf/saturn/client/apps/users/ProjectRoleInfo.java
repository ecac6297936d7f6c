package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * The roles a user holds in one project (or project group, or site wide).
 */
public class ProjectRoleInfo {

    /** project title */
    private String mTitle;

    /** project description */
    private String mDescription;

    /** project path */
    private String mPath;

    /** kind of project */
    private ProjectType mType;

    /** roles held in the project */
    private List<RoleInfo> mRoles;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public ProjectType getType() {
        return mType;
    }

    public void setType(ProjectType type) {
        mType = type;
    }

    public List<RoleInfo> getRoles() {
        return mRoles;
    }

    public void setRoles(List<RoleInfo> roles) {
        mRoles = roles;
    }
}
