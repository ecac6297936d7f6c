/*
 * Trimmed project summary that pairs id, title, description and path with a flag for whether the
 * current user administers the project.
 */
package com.galroto.ctf.saturn.client.apps.project;

public class ProjectInfoPartial {

    private String id;
    private String title;
    private String description;
    private String path;
    private boolean isAdmin;

    public ProjectInfoPartial(String id, String title, String description, String path, boolean isAdmin) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.path = path;
        this.isAdmin = isAdmin;
    }

    /**
     * The only mutator: the admin check overwrites the flag set at construction from the superuser
     * status.
     */
    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public boolean isAdmin() {
        return isAdmin;
    }
}
