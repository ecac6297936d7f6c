/*
 * Carries the client's input for updating a reports component. The project path drives the
 * permission check and the component id picks the component. The settings map holds the new value
 * for each setting key. UpdateReportsComponent never reads the page id.
 */
package com.galroto.ctf.saturn.client.apps.page;

import java.util.Map;

/**
 * The UpdateReportsComponentRequest class holds all of the data that will be received from the client
 */
public class UpdateReportsComponentRequest
{
    private String mProjectPath;
    /**
     * Keys must match the component's existing setting keys. A stored key with no entry here is
     * saved as null.
     */
    private Map<String, String> mSettings;
    private String mPageId;
    private String mComponentId;

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String pProjectPath) {
        mProjectPath = pProjectPath;
    }

    public Map<String, String> getSettings() {
        return mSettings;
    }

    public void setSettings(Map<String, String> pSettings) {
        mSettings = pSettings;
    }

    public String getPageId() {
        return mPageId;
    }

    public void setPageId(String pPageId) {
        mPageId = pPageId;
    }

    public String getComponentId() {
        return mComponentId;
    }

    public void setComponentId(String pComponentId) {
        mComponentId = pComponentId;
    }
}
