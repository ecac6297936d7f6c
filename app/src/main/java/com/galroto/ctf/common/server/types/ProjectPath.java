package com.galroto.ctf.common.server.types;

import java.io.Serializable;

/**
 * Path of a project in the newer service layer: the same dotted project path as in the older
 * layer, e.g. "projects.p1".
 */
public final class ProjectPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mProjectPathString;

    private ProjectPath(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @param projectPathString a dotted project path of the older layer
     * @return the project path
     */
    public static ProjectPath fromSaturn(String projectPathString) {
        return new ProjectPath(projectPathString);
    }

    /**
     * @return the dotted project path
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }
}
