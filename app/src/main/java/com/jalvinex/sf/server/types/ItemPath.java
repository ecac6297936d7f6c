package com.jalvinex.sf.server.types;

/**
 * Path of an item: the path of its folder and the item's name within the folder. The path string
 * is "project/folder/item", e.g. "projects.p1/wiki/HomePage".
 */
public class ItemPath extends Path {

    private static final long serialVersionUID = 1L;

    private final FolderPath mFolderPath;

    private final String mItemName;

    /**
     * @param folderPath the path of the folder holding the item
     * @param itemName the name of the item
     */
    public ItemPath(FolderPath folderPath, String itemName) {
        mFolderPath = folderPath;
        mItemName = itemName;
    }

    /**
     * @param projectPathString the dotted project path
     * @param folderPathString the dotted folder path within the project
     * @param itemName the name of the item
     */
    public ItemPath(String projectPathString, String folderPathString, String itemName) {
        this(new FolderPath(projectPathString, folderPathString), itemName);
    }

    /**
     * @param pathString an item path string "project/folder/item"; the item name is everything
     *            after the second "/"
     * @return the item path
     * @throws IllegalArgumentException if the string lacks the project, folder or item part
     */
    public static ItemPath createItemPathFromString(String pathString) {
        int folderIndex = pathString.indexOf(PATH_SEPARATOR);
        int itemIndex = folderIndex < 0 ? -1 : pathString.indexOf(PATH_SEPARATOR, folderIndex + 1);
        if (itemIndex < 0) {
            throw new IllegalArgumentException("Invalid item path: " + pathString);
        }
        return new ItemPath(pathString.substring(0, folderIndex), pathString.substring(folderIndex + 1, itemIndex),
                pathString.substring(itemIndex + 1));
    }

    /**
     * @param projectPathString the dotted project path
     * @param folderPathString the dotted folder path within the project
     * @param itemName the name of the item
     * @return the item path
     */
    public static ItemPath createItemPathFromString(String projectPathString, String folderPathString, String itemName) {
        return new ItemPath(projectPathString, folderPathString, itemName);
    }

    /**
     * @return the path of the folder holding the item
     */
    public FolderPath getFolderPath() {
        return mFolderPath;
    }

    /**
     * @return the dotted folder path of the folder holding the item
     */
    public String getFolderPathString() {
        return mFolderPath.getFolderPathString();
    }

    /**
     * @return the name of the item
     */
    public String getItemName() {
        return mItemName;
    }

    public ProjectPath getProjectPath() {
        return mFolderPath.getProjectPath();
    }

    public String getPathString() {
        return mFolderPath.getPathString() + PATH_SEPARATOR + mItemName;
    }

    /**
     * @return the path string "project/folder/item", as used in URLs
     */
    public String toStringItemPath() {
        return getPathString();
    }
}
