package com.jalvinex.sf.server.types;

/**
 * Path of a folder: the path of its project and the dotted folder path within the project. The
 * root folder of a project has the folder path "."; the folders directly below it (the
 * application folders) have their name as path, e.g. "docman", and deeper folders add their names
 * with ".", e.g. "docman.root.specs". The path string is "project/folder", e.g.
 * "projects.p1/docman.root.specs".
 */
public class FolderPath extends Path {

    private static final long serialVersionUID = 1L;

    /** Folder path of the root folder of a project. */
    public static final String ROOT_FOLDER_PATH = ".";

    private final ProjectPath mProjectPath;

    private final String mFolderPathString;

    /**
     * @param projectPath the path of the project holding the folder
     * @param folderPathString the dotted folder path within the project
     */
    public FolderPath(ProjectPath projectPath, String folderPathString) {
        mProjectPath = projectPath;
        mFolderPathString = folderPathString;
    }

    /**
     * @param projectPathString the dotted path of the project holding the folder
     * @param folderPathString the dotted folder path within the project
     */
    public FolderPath(String projectPathString, String folderPathString) {
        this(new ProjectPath(projectPathString), folderPathString);
    }

    /**
     * Path of a child folder.
     *
     * @param parentFolderPath the path of the parent folder
     * @param folderName the name of the child folder
     */
    public FolderPath(FolderPath parentFolderPath, String folderName) {
        mProjectPath = parentFolderPath.getProjectPath();
        if (parentFolderPath.isRootFolder()) {
            mFolderPathString = folderName;
        } else {
            mFolderPathString = parentFolderPath.getFolderPathString() + NAME_SEPARATOR + folderName;
        }
    }

    /**
     * @param pathString a folder path string "project/folder", e.g. "projects.p1/frs.pkg1001"
     * @return the folder path
     * @throws IllegalArgumentException if the string has no "/" between project and folder
     */
    public static FolderPath createFolderPathFromString(String pathString) {
        int index = pathString.indexOf(PATH_SEPARATOR);
        if (index < 0) {
            throw new IllegalArgumentException("Invalid folder path: " + pathString);
        }
        return new FolderPath(pathString.substring(0, index), pathString.substring(index + 1));
    }

    /**
     * @param projectPathString the dotted project path
     * @param folderPathString the dotted folder path within the project
     * @return the folder path
     */
    public static FolderPath createFolderPathFromString(String projectPathString, String folderPathString) {
        return new FolderPath(projectPathString, folderPathString);
    }

    public ProjectPath getProjectPath() {
        return mProjectPath;
    }

    /**
     * @return the dotted folder path within the project
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    public String getPathString() {
        return mProjectPath.getProjectPathString() + PATH_SEPARATOR + mFolderPathString;
    }

    /**
     * @return the path string "project/folder", as used in URLs
     */
    public String toStringFolderPath() {
        return getPathString();
    }

    /**
     * @return the name of the folder, the last name of its folder path
     */
    public String getFolderName() {
        return mFolderPathString.substring(mFolderPathString.lastIndexOf(NAME_SEPARATOR) + 1);
    }

    /**
     * @return true if this is the path of a project's root folder
     */
    public boolean isRootFolder() {
        return ROOT_FOLDER_PATH.equals(mFolderPathString);
    }

    /**
     * @return the path of the parent folder; the root folder for an application folder, and null
     *         for the root folder
     */
    public FolderPath getParentFolderPath() {
        if (isRootFolder()) {
            return null;
        }
        int index = mFolderPathString.lastIndexOf(NAME_SEPARATOR);
        if (index < 0) {
            return new FolderPath(mProjectPath, ROOT_FOLDER_PATH);
        }
        return new FolderPath(mProjectPath, mFolderPathString.substring(0, index));
    }

    /**
     * @param folderPath another folder path
     * @return true if that folder lies below this one in the same project (not this folder itself)
     */
    public boolean isSubFolder(FolderPath folderPath) {
        if (folderPath == null || !mProjectPath.equals(folderPath.getProjectPath()) || folderPath.isRootFolder()) {
            return false;
        }
        if (isRootFolder()) {
            return true;
        }
        return folderPath.getFolderPathString().startsWith(mFolderPathString + NAME_SEPARATOR);
    }

    /**
     * @param folderPath another folder path
     * @return true if that folder is this folder or lies below it
     */
    public boolean isSubFolderOrSame(FolderPath folderPath) {
        return equals(folderPath) || isSubFolder(folderPath);
    }

    /**
     * @param folderPath another folder path
     * @return true if that folder lies directly below this one (this folder is its parent)
     */
    public boolean isDirectChild(FolderPath folderPath) {
        return isSubFolder(folderPath) && equals(folderPath.getParentFolderPath());
    }

    /**
     * The folder made of the first names of this folder path, e.g. 2 for "docman.root.specs" gives
     * "docman.root". A path with no more names than that is returned unchanged.
     *
     * @param length the number of names to keep
     * @return the path of that ancestor (or of this folder)
     */
    public FolderPath getFolderPrefixPath(int length) {
        if (isRootFolder()) {
            return this;
        }
        int index = -1;
        for (int i = 0; i < length; i++) {
            index = mFolderPathString.indexOf(NAME_SEPARATOR, index + 1);
            if (index < 0) {
                return this;
            }
        }
        return new FolderPath(mProjectPath, mFolderPathString.substring(0, index));
    }

    /**
     * The topmost folder of this folder's hierarchy within its application folder, e.g.
     * "planning.pf1" for "planning.pf1.pf2.pf3".
     *
     * @return the path of that folder (this folder itself when it is the topmost one)
     */
    public FolderPath getFirstAncestorFolderPath() {
        return getFolderPrefixPath(2);
    }
}
