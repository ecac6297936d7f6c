/*
 * Mutable bean describing one configuration parameter: keys and display text for its title and
 * help, a default value, display and value types, a length limit, editability, a parameter type,
 * the list of selectable options and a plug id.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.jalvinex.sf.server.types.ObjectKey;

import java.util.List;

public class IntegratedAppConfigParams {

	private ObjectKey mId;
	private String mTitleKey;
	private String mTitle;
	private String mName;
	private String mHelpTextKey;
	private String mHelpText;
	private String mDefaultValue;
	private String mDisplayType;
	private String mValueType;
	/**
	 * Defaults to 0, and mEditable to false, until set.
	 */
	private int mMaxLength;
	private boolean mEditable;
	private String mParamType;
	private List<IntegratedAppConfigParamOptions> mOptions;
	private String mPlugId;

	/**
	 * Accessor names differ from field names: ObjectKey maps to mId, Label to mTitle, HelpKey and
	 * Help to the help-text fields, Default to mDefaultValue and Values to mOptions.
	 */
	public ObjectKey getObjectKey() {
		return mId;
	}

	public void setObjectKey(ObjectKey id) {
		this.mId = id;
	}

	public String getTitleKey() {
		return mTitleKey;
	}

	public void setTitleKey(String titleKey) {
		this.mTitleKey = titleKey;
	}

	public String getLabel() {
		return mTitle;
	}

	public void setLabel(String title) {
		this.mTitle = title;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getHelpKey() {
		return mHelpTextKey;
	}

	public void setHelpKey(String helpTextKey) {
		this.mHelpTextKey = helpTextKey;
	}

	public String getHelp() {
		return mHelpText;
	}

	public void setHelp(String helpText) {
		this.mHelpText = helpText;
	}

	public String getDefault() {
		return mDefaultValue;
	}

	public void setDefault(String defaultValue) {
		this.mDefaultValue = defaultValue;
	}

	/**
	 * Lower-cases the stored display type, so "DropDown" gives "dropdown". setType must have
	 * stored a non-null value first, because a null field makes this call throw
	 * NullPointerException.
	 */
	public String getType() {
		return mDisplayType.toLowerCase();
	}

	public void setType(String displayType) {
		this.mDisplayType = displayType;
	}

	public String getValueType() {
		return mValueType;
	}

	public void setValueType(String valueType) {
		this.mValueType = valueType;
	}

	public int getMaxLength() {
		return mMaxLength;
	}

	public void setMaxLength(int maxLength) {
		this.mMaxLength = maxLength;
	}

	/**
	 * Boxes the primitive field, so this getter never returns null. setEditable unboxes its
	 * argument and throws NullPointerException when passed null.
	 */
	public Boolean getEditable() {
		return mEditable;
	}

	public void setEditable(Boolean editable) {
		this.mEditable = editable;
	}

	public String getParamType() {
		return mParamType;
	}

	public void setParamType(String paramType) {
		this.mParamType = paramType;
	}

	public List<IntegratedAppConfigParamOptions> getValues() {
		return mOptions;
	}

	public void setValues(List<IntegratedAppConfigParamOptions> options) {
		this.mOptions = options;
	}

	public String getPlugId() {
		return mPlugId;
	}

	public void setPlugId(String plugId) {
		this.mPlugId = plugId;
	}

}
