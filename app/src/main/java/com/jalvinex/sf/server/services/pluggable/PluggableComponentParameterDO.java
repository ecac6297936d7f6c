package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.PluggableComponentParameterKey;

/**
 * Data object of a configuration parameter of an integrated application.
 */
public class PluggableComponentParameterDO extends ObjectDO {

    private static final long serialVersionUID = -3131620522129892205L;

    private String mPlugId;

    private String mName;

    private String mTitle;

    private String mDescription;

    private String mParamType;

    private String mDisplayType;

    private String mValueType;

    private int mMaxLength;

    private boolean mEditable;

    private String mDefaultValue;

    private PluggableComponentParameterValueDO[] mOptions;

    /**
     * @return the key of the parameter
     */
    @Override
    public PluggableComponentParameterKey key() {
        return (PluggableComponentParameterKey) getId();
    }

    /**
     * @return the id of the integrated application
     */
    public String getPlugId() {
        return mPlugId;
    }

    /**
     * @param plugId the id of the integrated application
     */
    public void setPlugId(String plugId) {
        mPlugId = plugId;
    }

    /**
     * @return the name of the parameter
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the parameter
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the title of the parameter
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the parameter
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description of the parameter
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the parameter
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the kind of the parameter (a project or a site-wide parameter)
     */
    public String getParamType() {
        return mParamType;
    }

    /**
     * @param paramType the kind of the parameter (a project or a site-wide parameter)
     */
    public void setParamType(String paramType) {
        mParamType = paramType;
    }

    /**
     * @return how the parameter is shown (for example a text field or a drop down)
     */
    public String getDisplayType() {
        return mDisplayType;
    }

    /**
     * @param displayType how the parameter is shown (for example a text field or a drop down)
     */
    public void setDisplayType(String displayType) {
        mDisplayType = displayType;
    }

    /**
     * @return the type of the value
     */
    public String getValueType() {
        return mValueType;
    }

    /**
     * @param valueType the type of the value
     */
    public void setValueType(String valueType) {
        mValueType = valueType;
    }

    /**
     * @return the maximum length of the value
     */
    public int getMaxLength() {
        return mMaxLength;
    }

    /**
     * @param maxLength the maximum length of the value
     */
    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
    }

    /**
     * @return true if the value may be changed
     */
    public boolean getEditable() {
        return mEditable;
    }

    /**
     * @param editable true if the value may be changed
     */
    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    /**
     * @return the default value
     */
    public String getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * @param defaultValue the default value
     */
    public void setDefaultValue(String defaultValue) {
        mDefaultValue = defaultValue;
    }

    /**
     * @return the values to choose from
     */
    public PluggableComponentParameterValueDO[] getOptions() {
        return mOptions;
    }

    /**
     * @param options the values to choose from
     */
    public void setOptions(PluggableComponentParameterValueDO[] options) {
        mOptions = options;
    }
}
