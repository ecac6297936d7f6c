package com.jalvinex.sf.server.types;

import com.jalvinex.sf.server.services.relationship.Relatable;

import java.io.Serializable;

/**
 * Location of a project, a folder or an item in the project hierarchy.
 * <p>
 * The path string of a project is its dotted project path, e.g. "projects.p1". A folder adds its
 * dotted folder path after a "/", e.g. "projects.p1/tracker.tracker1001", and an item adds its name
 * after another "/", e.g. "projects.p1/wiki/HomePage". Paths are values: two paths of the same
 * kind are equal when their path strings are equal. A path can name a member of a relationship.
 */
public abstract class Path implements Relatable, Serializable {

    private static final long serialVersionUID = 1L;

    /** Separates the project, folder and item parts of a path string. */
    public static final String PATH_SEPARATOR = "/";

    /** Separates the names within a project path or a folder path. */
    public static final String NAME_SEPARATOR = ".";

    /**
     * @return the full path string of this path
     */
    public abstract String getPathString();

    /**
     * @return the path of the project this path lies in (the project itself for a project path)
     */
    public abstract ProjectPath getProjectPath();

    /**
     * @return the dotted path string of the project this path lies in
     */
    public String getProjectPathString() {
        return getProjectPath().getProjectPathString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return getPathString().equals(((Path) obj).getPathString());
    }

    public int hashCode() {
        return getPathString().hashCode();
    }

    /**
     * @return the full path string, as getPathString()
     */
    public String toString() {
        return getPathString();
    }
}
