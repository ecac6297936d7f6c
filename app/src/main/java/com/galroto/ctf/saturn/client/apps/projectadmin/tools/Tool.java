package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
 * POJO class for Tool.
 */
public class Tool {

    /**
     * Plain mutable holder. Every field starts null except mVisible.
     */
    private String mImagePath;
    private String mName;
    private String mToolId;
    /**
     * A new tool is visible until setVisible(false) is called.
     */
    private boolean mVisible = true;
    private String mApplicationUrl;
    private String mToolType;
    /**
     * Kept apart from mToolId; both ids can be set on the same tool.
     */
    private String mOrcToolId;
    private String mServiceName;

    /**
     * Getter method to get image path
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
     * Setter method to set image path
     */
    public void setImagePath(String imageUrlPath) {
        this.mImagePath = imageUrlPath;
    }

    /**
     * Getter method to get name
     */
    public String getName() {
        return mName;
    }

    /**
     * Setter method to set name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Getter method to get whether tool is visible
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Setter method to set tool visibility
     */
    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    /**
     * Getter method to get tool application url
     */
    public String getApplicationUrl() {
        return mApplicationUrl;
    }

    /**
     * Setter method to set tool application url
     */
    public void setApplicationUrl(String applicationUrl) {
        this.mApplicationUrl = applicationUrl;
    }

    /**
     * Getter method to get tool id
     */
    public String getToolId() {
        return mToolId;
    }

    /**
     * Setter method to set tool id
     */
    public void setToolId(String toolId) {
        this.mToolId = toolId;
    }

    /**
     * Getter method to get tool type
     */
    public String getToolType() {
        return mToolType;
    }

    /**
     * Setter method to set tool type
     */
    public void setToolType(String toolType) {
        this.mToolType = toolType;
    }

    /**
     * Getter method to get orchestrate tool id
     */
    public String getOrcToolId() {
        return mOrcToolId;
    }

    /**
     * Setter method to set orchestrate tool id
     */
    public void setOrcToolId(String orcToolId) {
        this.mOrcToolId = orcToolId;
    }

    /**
     * Getter method to get service name
     *
     * @return serviceName
     */
    public String getServiceName() {
        return mServiceName;
    }

    /**
     * Setter method to set service name
     */

    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }
}
