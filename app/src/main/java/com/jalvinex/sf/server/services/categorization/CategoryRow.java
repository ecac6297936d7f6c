package com.jalvinex.sf.server.services.categorization;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Row of a {@link CategoryList}: one project category.
 */
public class CategoryRow extends CustomDataRow {

    private static final long serialVersionUID = 3341707311290662590L;

    private CategoryKey mId;

    private String mTitle;

    private String mPathString;

    private String mProjectPathString;

    public CategoryKey getId() {
        return mId;
    }

    public void setId(CategoryKey id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the folder path of the category within its project
     */
    public String getPathString() {
        return mPathString;
    }

    public void setPathString(String pathString) {
        mPathString = pathString;
    }

    /**
     * @return the path of the project the categorization tree is kept in
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the path of the category
     */
    public FolderPath getPath() {
        return new FolderPath(mProjectPathString, mPathString);
    }
}
