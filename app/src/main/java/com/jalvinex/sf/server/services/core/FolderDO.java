package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;

/**
 * Data object of a folder of a project: a tool's folder (a tracker, a document folder, a forum
 * ...) that holds items of one type, its contained type.
 */
public class FolderDO extends ObjectDO {

    private static final long serialVersionUID = 6853431563346389186L;

    private ProjectKey mProjectId;

    private FolderKey mParentFolderId;

    private FolderPath mPath;

    private ObjectType mContainedType;

    private String mTitle;

    private String mDescription;


    /**
     * @return the key of the folder
     */
    @Override
    public FolderKey getId() {
        return (FolderKey) super.getId();
    }
    /**
     * @return the project the folder is in
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project the folder is in
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the parent folder, null for a project's root folder
     */
    public FolderKey getParentFolderId() {
        return mParentFolderId;
    }

    /**
     * @param parentFolderId the parent folder
     */
    public void setParentFolderId(FolderKey parentFolderId) {
        mParentFolderId = parentFolderId;
    }

    /**
     * @return the path of the folder
     */
    public FolderPath getPath() {
        return mPath;
    }

    /**
     * @param path the path of the folder
     */
    public void setPath(FolderPath path) {
        mPath = path;
    }

    /**
     * @return the type of the items the folder holds
     */
    public ObjectType getContainedType() {
        return mContainedType;
    }

    /**
     * @param containedType the type of the items the folder holds
     */
    public void setContainedType(ObjectType containedType) {
        mContainedType = containedType;
    }

    /**
     * @return the title of the folder
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the folder
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description of the folder
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the folder
     */
    public void setDescription(String description) {
        mDescription = description;
    }
}
