package com.jalvinex.sf.server.types;

/**
 * Static helpers for the three kinds of Path.
 */
public final class PathHelper {

    private PathHelper() {
    }

    /**
     * @param path a project, folder or item path
     * @return the path of the project it lies in, or null for null
     */
    public static ProjectPath getProjectPath(Path path) {
        if (path == null) {
            return null;
        }
        return path.getProjectPath();
    }

    /**
     * @param path a project, folder or item path
     * @return the folder path itself, the folder of an item path, or null for a project path
     */
    public static FolderPath getFolderPath(Path path) {
        if (path instanceof FolderPath) {
            return (FolderPath) path;
        }
        if (path instanceof ItemPath) {
            return ((ItemPath) path).getFolderPath();
        }
        return null;
    }

    /**
     * Parses a path string as written by Path.getPathString(): no "/" gives a project path, one a
     * folder path and two or more an item path.
     *
     * @param pathString the path string
     * @return the path
     */
    public static Path getPathFromString(String pathString) {
        int folderIndex = pathString.indexOf(Path.PATH_SEPARATOR);
        if (folderIndex < 0) {
            return new ProjectPath(pathString);
        }
        if (pathString.indexOf(Path.PATH_SEPARATOR, folderIndex + 1) < 0) {
            return FolderPath.createFolderPathFromString(pathString);
        }
        return ItemPath.createItemPathFromString(pathString);
    }

    /**
     * @param path a project, folder or item path
     * @return "item", "folder" or "project", the kind of the path
     */
    public static String getPathType(Path path) {
        if (path instanceof ItemPath) {
            return "item";
        }
        if (path instanceof FolderPath) {
            return "folder";
        }
        return "project";
    }
}
