package com.galroto.ctf.saturn.client.apps.page;

import java.util.Map;

/**
 * The CreateReportsComponentRequest class holds all of the data that is received from the client
 */
public class CreateReportsComponentRequest {
    private String mProjectPath;
    private Map<String, String> mSettings;
    private String mPageId;
    private String mCompName;
    private String mTopOfPage;
    private int mVisibilityValue;

    /**
     * Returns the project path for this reports component
     *
     * @return project path for this reports component
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * Sets the project path for this reports component.
     *
     * @param pProjectPath project path for this reports component
     */
    public void setProjectPath(String pProjectPath) {
        mProjectPath = pProjectPath;
    }

    /**
     * Returns a Map containing all properties used by this reports component.
     *
     * @return Map containing all properties used by this reports component
     */
    public Map<String, String> getSettings() {
        return mSettings;
    }

    /**
     * Sets a Map containing all properties used by this reports component.
     *
     * @param pSettings Map containing all properties used by this reports component
     */
    public void setSettings(Map<String, String> pSettings) {
        mSettings = pSettings;
    }

    /**
     * Returns the PageId for this reports component.
     *
     * @return PageId for this reports component
     */
    public String getPageId() {
        return mPageId;
    }

    /**
     * Sets the PageId for this reports component.
     *
     * @param pPageId PageId for this reports component
     */
    public void setPageId(String pPageId) {
        mPageId = pPageId;
    }

    /**
     * Returns the component name for this reports component.
     *
     * @return component name for this reports component
     */
    public String getCompName() {
        return mCompName;
    }

    /**
     * Sets the component name for this reports component.
     *
     * @param pCompName component name for this reports component
     */
    public void setCompName(String pCompName) {
        mCompName = pCompName;
    }

    /**
     * Returns whether this reports component should be placed at the top of the page.
     *
     * @return String defining whether this reports component should be placed at the top of the page.
     */
    public String getTopOfPage() {
        return mTopOfPage;
    }

    /**
     * Sets whether this reports component should be placed at the top of the page.
     *
     * @param pTopOfPage String defining whether this reports component should be placed at the top of the page.
     */
    public void setTopOfPage(String pTopOfPage) {
        mTopOfPage = pTopOfPage;
    }

    /**
     * Returns the component visibility integer.
     *
     * @return component visibility integer
     */
    public int getVisibilityValue() {
        return mVisibilityValue;
    }

    /**
     * Sets the component visibility integer.
     *
     * @param pVisibility component visibility integer
     */
    public void setVisibilityValue(int pVisibility) {
        mVisibilityValue = pVisibility;
    }
}
