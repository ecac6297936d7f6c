package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;

/**
 * A row of a {@link PathList}: a project or folder on the way from the root to an object.
 */
public class PathRow extends CustomDataRow {

    private static final long serialVersionUID = -2415356359314845758L;

    private Path mPath;

    private ObjectType mType;

    private String mTitle;

    private String mPlanningFolderTypeName;

    /**
     * @return the path of the project or folder
     */
    public Path getPath() {
        return mPath;
    }

    /**
     * @param path the path of the project or folder
     */
    public void setPath(Path path) {
        mPath = path;
    }

    /**
     * @return its type
     */
    public ObjectType getType() {
        return mType;
    }

    /**
     * @param type its type
     */
    public void setType(ObjectType type) {
        mType = type;
    }

    /**
     * @return its title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title its title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return for a planning folder: the name of its planning folder type
     */
    public String getPlanningFolderTypeName() {
        return mPlanningFolderTypeName;
    }

    /**
     * @param planningFolderTypeName for a planning folder: the name of its planning folder type
     */
    public void setPlanningFolderTypeName(String planningFolderTypeName) {
        mPlanningFolderTypeName = planningFolderTypeName;
    }
}
