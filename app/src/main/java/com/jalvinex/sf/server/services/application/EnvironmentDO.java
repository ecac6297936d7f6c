package com.jalvinex.sf.server.services.application;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.EnvironmentType;

/**
 * Data object of a release management environment of a project (e.g. "Staging"), of an
 * environment type, shown in a display order.
 */
public class EnvironmentDO extends ObjectDO {

    private static final long serialVersionUID = -3309532061296838702L;

    private String mTitle;
    private String mDescription;
    private int mDisplayOrder;
    private String mEnvironmentTypeId;
    private String mEnvironmentId;
    private String mProjectId;

    /**
     * An environment is an object of the environment type.
     */
    public EnvironmentDO() {
        setType(EnvironmentType.getType());
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        mDisplayOrder = displayOrder;
    }

    public String getEnvironmentTypeId() {
        return mEnvironmentTypeId;
    }

    public void setEnvironmentTypeId(String environmentTypeId) {
        mEnvironmentTypeId = environmentTypeId;
    }

    public String getEnvironmentId() {
        return mEnvironmentId;
    }

    public void setEnvironmentId(String environmentId) {
        mEnvironmentId = environmentId;
    }

    /**
     * @return the guid of the project
     */
    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }
}
