package com.galroto.ctf.common.services.configuration;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * An application configuration setting: the application it belongs to, its name and value, and
 * how it is shown for editing.
 */
public class AppConfigurationDO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mApplication;
    private String mName;
    private String mValue;
    private String mValueType;
    private String mLabel;
    private String mHelpText;
    private String mDisplayType;
    private LinkedHashMap<String, String> mFieldValues;
    private String mProjectId;

    /**
     * @return the application the setting belongs to
     */
    public String getApplication() {
        return mApplication;
    }

    public void setApplication(String application) {
        mApplication = application;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the value, as text
     */
    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    /**
     * @return the type of the value, e.g. boolean or integer
     */
    public String getValueType() {
        return mValueType;
    }

    public void setValueType(String valueType) {
        mValueType = valueType;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getHelpText() {
        return mHelpText;
    }

    public void setHelpText(String helpText) {
        mHelpText = helpText;
    }

    /**
     * @return how the setting is edited, e.g. DROPDOWN
     */
    public String getDisplayType() {
        return mDisplayType;
    }

    public void setDisplayType(String displayType) {
        mDisplayType = displayType;
    }

    /**
     * @return the options of a drop-down setting, option name to value, in display order
     */
    public LinkedHashMap<String, String> getFieldValues() {
        return mFieldValues;
    }

    public void setFieldValues(LinkedHashMap<String, String> fieldValues) {
        mFieldValues = fieldValues;
    }

    /**
     * @return the id of the project the setting is stored for
     */
    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }
}
