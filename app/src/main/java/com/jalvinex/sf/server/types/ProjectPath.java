package com.jalvinex.sf.server.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Path of a project in the project hierarchy: the names of the project and its ancestors below the
 * root project, joined with ".", e.g. "projects.p1" or "projects.p1.sub1". The root project has
 * the empty path, so its children are the branches, e.g. "projects", "pgroups" and "templates".
 */
public class ProjectPath extends Path {

    private static final long serialVersionUID = 1L;

    /** The root project of the whole hierarchy. */
    public static final ProjectPath ROOT_PROJECT_PATH = new ProjectPath("");

    /** Branch holding all projects. */
    public static final ProjectPath PROJECTS_BRANCH = new ProjectPath(ROOT_PROJECT_PATH, "projects");

    /** Branch holding all project groups. */
    public static final ProjectPath PROJECT_GROUPS_BRANCH = new ProjectPath(ROOT_PROJECT_PATH, "pgroups");

    /** Branch holding all project templates. */
    public static final ProjectPath TEMPLATES_BRANCH = new ProjectPath(ROOT_PROJECT_PATH, "templates");

    /** Branch holding all workspaces. */
    public static final ProjectPath WORKSPACES_BRANCH = new ProjectPath(ROOT_PROJECT_PATH, "workspaces");

    /** Branch holding all communities. */
    public static final ProjectPath COMMUNITIES_BRANCH = new ProjectPath(ROOT_PROJECT_PATH, "communities");

    /** The project whose linked applications are the site-wide ones: the projects branch. */
    public static final ProjectPath SITE_LINKED_APPLICATIONS_BRANCH = PROJECTS_BRANCH;

    /** The project holding the site's look (its wiki home page and community news). */
    public static final ProjectPath LOOK_PROJECT_PATH = new ProjectPath(PROJECTS_BRANCH, "look");

    private final String mProjectPathString;

    /**
     * @param projectPathString the dotted project path, e.g. "projects.p1"
     */
    public ProjectPath(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * Path of a child project.
     *
     * @param parentProjectPath the path of the parent project
     * @param projectName the name of the child project
     */
    public ProjectPath(ProjectPath parentProjectPath, String projectName) {
        if (parentProjectPath.isRootProject()) {
            mProjectPathString = projectName;
        } else {
            mProjectPathString = parentProjectPath.getProjectPathString() + NAME_SEPARATOR + projectName;
        }
    }

    /**
     * @param projectPathString the dotted project path
     * @return the project path for that string
     */
    public static ProjectPath createProjectPathFromString(String projectPathString) {
        return new ProjectPath(projectPathString);
    }

    /**
     * Converts a project path string of the newer service layer, which uses the same dotted form.
     *
     * @param projectPathString the dotted project path, or null
     * @return the project path, or null for null
     */
    public static ProjectPath fromMercury(String projectPathString) {
        if (projectPathString == null) {
            return null;
        }
        return new ProjectPath(projectPathString);
    }

    /**
     * The system-created projects, the root and the branches below it, are not ordinary projects.
     *
     * @param projectPath a project path
     * @return true if it is the root project or one of the branches
     */
    public static boolean isSpecialBranch(ProjectPath projectPath) {
        return projectPath.isRootProject()
                || PROJECTS_BRANCH.equals(projectPath)
                || PROJECT_GROUPS_BRANCH.equals(projectPath)
                || TEMPLATES_BRANCH.equals(projectPath)
                || WORKSPACES_BRANCH.equals(projectPath)
                || COMMUNITIES_BRANCH.equals(projectPath);
    }

    public String getPathString() {
        return mProjectPathString;
    }

    public ProjectPath getProjectPath() {
        return this;
    }

    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @return the dotted project path, as used in URLs
     */
    public String toStringProjectPath() {
        return mProjectPathString;
    }

    /**
     * @return the name of the project, the last name of its path ("" for the root project)
     */
    public String getProjectName() {
        return mProjectPathString.substring(mProjectPathString.lastIndexOf(NAME_SEPARATOR) + 1);
    }

    /**
     * @return the path of the parent project, or null for the root project
     */
    public ProjectPath getParentProjectPath() {
        if (isRootProject()) {
            return null;
        }
        int index = mProjectPathString.lastIndexOf(NAME_SEPARATOR);
        if (index < 0) {
            return ROOT_PROJECT_PATH;
        }
        return new ProjectPath(mProjectPathString.substring(0, index));
    }

    /**
     * @return true if this is the path of the root project
     */
    public boolean isRootProject() {
        return mProjectPathString.length() == 0;
    }

    /**
     * @param projectPath another project path
     * @return true if that project lies below this one (at any depth, not this project itself)
     */
    public boolean isSubProject(ProjectPath projectPath) {
        if (projectPath == null || projectPath.isRootProject()) {
            return false;
        }
        if (isRootProject()) {
            return true;
        }
        return projectPath.getProjectPathString().startsWith(mProjectPathString + NAME_SEPARATOR);
    }

    /**
     * @return this project and its ancestors, from this project up to the root project
     */
    public List returnProjectHierarchyList() {
        List projectPaths = new ArrayList();
        for (ProjectPath projectPath = this; projectPath != null; projectPath = projectPath.getParentProjectPath()) {
            projectPaths.add(projectPath);
        }
        return projectPaths;
    }

    /**
     * @return true if this is a project group, a project below the project groups branch
     */
    public boolean isProjectGroup() {
        return PROJECT_GROUPS_BRANCH.isSubProject(this);
    }

    /**
     * @return the path of the root folder of this project
     */
    public FolderPath getRootFolderPath() {
        return new FolderPath(this, FolderPath.ROOT_FOLDER_PATH);
    }
}
