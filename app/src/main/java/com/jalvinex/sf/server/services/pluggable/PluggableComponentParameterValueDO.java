package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.PluggableComponentParameterKey;
import com.jalvinex.sf.server.types.PluggableComponentParameterValueKey;

/**
 * Data object of one of the values to choose from of a configuration parameter of an integrated
 * application.
 */
public class PluggableComponentParameterValueDO extends ObjectDO {

    private static final long serialVersionUID = 927267495086443569L;

    private PluggableComponentParameterKey mParamId;

    private String mName;

    private String mValue;

    /**
     * @return the key of the parameter value
     */
    @Override
    public PluggableComponentParameterValueKey getId() {
        return (PluggableComponentParameterValueKey) super.getId();
    }

    /**
     * @return the key of the parameter value
     */
    @Override
    public PluggableComponentParameterValueKey key() {
        return getId();
    }

    /**
     * @return the parameter the value belongs to
     */
    public PluggableComponentParameterKey getParamId() {
        return mParamId;
    }

    /**
     * @param paramId the parameter the value belongs to
     */
    public void setParamId(PluggableComponentParameterKey paramId) {
        mParamId = paramId;
    }

    /**
     * @return the name shown for the value
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name shown for the value
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @param value the value
     */
    public void setValue(String value) {
        mValue = value;
    }
}
