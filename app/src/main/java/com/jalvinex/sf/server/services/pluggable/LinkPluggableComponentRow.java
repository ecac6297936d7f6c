package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;

/**
 * Row of a {@link LinkPluggableComponentList}: an integrated application linked to a project.
 * The id is the id of the application; the link itself is the project integrated application.
 */
public class LinkPluggableComponentRow extends PluggableComponentRow {

    private static final long serialVersionUID = -2170893525963616113L;

    private LinkPluggableComponentFolderKey mProjIntegratedAppId;

    private String mProjectPathString;

    private String mLinkprefix;

    private String mLicense;

    private String mIsPageComponentRequired;

    private String mPceInputType;

    /**
     * @return the link of the application to the project
     */
    public LinkPluggableComponentFolderKey getProjIntegratedAppId() {
        return mProjIntegratedAppId;
    }

    public void setProjIntegratedAppId(LinkPluggableComponentFolderKey projIntegratedAppId) {
        mProjIntegratedAppId = projIntegratedAppId;
    }

    /**
     * @return the path of the project
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the prefixes the project gave the application, separated by commas
     */
    public String getLinkprefix() {
        return mLinkprefix;
    }

    public void setLinkprefix(String linkprefix) {
        mLinkprefix = linkprefix;
    }

    /**
     * @return the licence type the application requires, or null
     */
    public String getLicense() {
        return mLicense;
    }

    public void setLicense(String license) {
        mLicense = license;
    }

    /**
     * @return whether the application offers a page component ("true" or "false")
     */
    public String getIsPageComponentRequired() {
        return mIsPageComponentRequired;
    }

    public void setIsPageComponentRequired(String isPageComponentRequired) {
        mIsPageComponentRequired = isPageComponentRequired;
    }

    /**
     * @return the input type of the application's page component
     */
    public String getPceInputType() {
        return mPceInputType;
    }

    public void setPceInputType(String pceInputType) {
        mPceInputType = pceInputType;
    }
}
