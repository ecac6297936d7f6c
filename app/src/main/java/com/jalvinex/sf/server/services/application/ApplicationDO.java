package com.jalvinex.sf.server.services.application;

import com.jalvinex.sf.server.services.core.FolderDO;

import java.util.List;

/**
 * Data object of a release management application: a folder with a status, an icon, the folder it
 * is built from, its source in the orchestration service and its attributes and components.
 */
public class ApplicationDO extends FolderDO {

    private static final long serialVersionUID = 2185290017350743276L;

    private String mStatus;
    private String mFolderType;
    private String mFolderId;
    private String mIcon;
    private String mSourceKey;
    private String mOrchSourceId;
    private List mApplicationAttributes;
    private List mApplicationComponents;

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getFolderType() {
        return mFolderType;
    }

    public void setFolderType(String folderType) {
        mFolderType = folderType;
    }

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the name of the icon file
     */
    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    /**
     * @return the key of the application's source in the orchestration service
     */
    public String getSourceKey() {
        return mSourceKey;
    }

    public void setSourceKey(String sourceKey) {
        mSourceKey = sourceKey;
    }

    /**
     * @return the id of the application's source in the orchestration service
     */
    public String getOrchSourceId() {
        return mOrchSourceId;
    }

    public void setOrchSourceId(String orchSourceId) {
        mOrchSourceId = orchSourceId;
    }

    /**
     * @return the attributes (ApplicationAttribute elements)
     */
    public List getApplicationAttributes() {
        return mApplicationAttributes;
    }

    public void setApplicationAttributes(List applicationAttributes) {
        mApplicationAttributes = applicationAttributes;
    }

    /**
     * @return the components (ApplicationComponent elements)
     */
    public List getApplicationComponents() {
        return mApplicationComponents;
    }

    public void setApplicationComponents(List applicationComponents) {
        mApplicationComponents = applicationComponents;
    }
}
