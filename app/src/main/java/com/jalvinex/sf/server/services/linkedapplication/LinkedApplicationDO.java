package com.jalvinex.sf.server.services.linkedapplication;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.StoredFileKey;

/**
 * Data object of a linked application: an outside application linked into a project (or into the
 * site) as a tool, reached through its address.
 */
public class LinkedApplicationDO extends ItemDO {

    private static final long serialVersionUID = 3377183492248735940L;

    private String mApplicationUrl;

    private String mApplicationType;

    private Integer mDisplayOrder;

    private boolean mSingleSignonEnabled;

    private StoredFileKey mIconKey;

    private boolean mVisible;

    private String mTooltype;

    /**
     * @return the key of the linked application
     */
    @Override
    public LinkedApplicationKey key() {
        return (LinkedApplicationKey) getId();
    }

    /**
     * @return the address of the application
     */
    public String getApplicationUrl() {
        return mApplicationUrl;
    }

    /**
     * @param applicationUrl the address of the application
     */
    public void setApplicationUrl(String applicationUrl) {
        mApplicationUrl = applicationUrl;
    }

    /**
     * @return the type of the application
     */
    public String getApplicationType() {
        return mApplicationType;
    }

    /**
     * @param applicationType the type of the application
     */
    public void setApplicationType(String applicationType) {
        mApplicationType = applicationType;
    }

    /**
     * @return the position of the application among the project's linked applications
     */
    public Integer getDisplayOrder() {
        return mDisplayOrder;
    }

    /**
     * @param displayOrder the position of the application among the project's linked applications
     */
    public void setDisplayOrder(Integer displayOrder) {
        mDisplayOrder = displayOrder;
    }

    /**
     * @return true if the user is signed on to the application with the site's login
     */
    public boolean getSingleSignonEnabled() {
        return mSingleSignonEnabled;
    }

    /**
     * @param singleSignonEnabled true if the user is signed on to the application with the site's login
     */
    public void setSingleSignonEnabled(boolean singleSignonEnabled) {
        mSingleSignonEnabled = singleSignonEnabled;
    }

    /**
     * @return the stored file of the application's icon, or null
     */
    public StoredFileKey getIconKey() {
        return mIconKey;
    }

    /**
     * @param iconKey the stored file of the application's icon, or null
     */
    public void setIconKey(StoredFileKey iconKey) {
        mIconKey = iconKey;
    }

    /**
     * @return true if the application is shown in the project's navigation
     */
    public boolean getVisible() {
        return mVisible;
    }

    /**
     * @param visible true if the application is shown in the project's navigation
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * @return the kind of tool the application stands for
     */
    public String getTooltype() {
        return mTooltype;
    }

    /**
     * @param tooltype the kind of tool the application stands for
     */
    public void setTooltype(String tooltype) {
        mTooltype = tooltype;
    }
}
