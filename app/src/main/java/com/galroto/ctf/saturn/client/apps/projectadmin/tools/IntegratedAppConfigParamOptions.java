/*
 * Mutable bean for one option of a configuration parameter, with plain getter and setter pairs and
 * no validation.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.jalvinex.sf.server.types.PluggableComponentParameterKey;
import com.jalvinex.sf.server.types.PluggableComponentParameterValueKey;

public class IntegratedAppConfigParamOptions {
	private PluggableComponentParameterValueKey mId;
	/**
	 * The parameter key is kept beside the option's own value key in mId. The two use distinct key
	 * types, so the compiler rejects passing one where the other is expected.
	 */
	private PluggableComponentParameterKey mParamId;
	private String mName;
	/**
	 * The key string and the literal value in mValue are set independently, and nothing here keeps
	 * them consistent.
	 */
	private String mValueKey;
	private String mValue;

	public PluggableComponentParameterValueKey getId() {
		return mId;
	}

	public void setId(PluggableComponentParameterValueKey id) {
		this.mId = id;
	}

	public PluggableComponentParameterKey getParamId() {
		return mParamId;
	}

	public void setParamId(PluggableComponentParameterKey paramId) {
		this.mParamId = paramId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getValueKey() {
		return mValueKey;
	}

	public void setValueKey(String valueKey) {
		this.mValueKey = valueKey;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}
}
