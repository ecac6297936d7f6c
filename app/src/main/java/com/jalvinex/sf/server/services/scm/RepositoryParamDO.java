package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.EntityDO;
import com.jalvinex.sf.server.types.RepositoryParamKey;

/**
 * A parameter of an SCM repository: a name and a value (for example "IdRequiredInOpenState").
 */
public class RepositoryParamDO extends EntityDO {

    private static final long serialVersionUID = -2182764477242631379L;

    private RepositoryParamKey mKey;

    private String mParamKey;

    private String mParamValue;

    /**
     * @return the key of the stored parameter, null for a new one
     */
    public RepositoryParamKey getKey() {
        return mKey;
    }

    /**
     * @param key the key of the stored parameter, null for a new one
     */
    public void setKey(RepositoryParamKey key) {
        mKey = key;
    }

    /**
     * @return the name of the parameter
     */
    public String getParamKey() {
        return mParamKey;
    }

    /**
     * @param paramKey the name of the parameter
     */
    public void setParamKey(String paramKey) {
        mParamKey = paramKey;
    }

    /**
     * @return the value of the parameter
     */
    public String getParamValue() {
        return mParamValue;
    }

    /**
     * @param paramValue the value of the parameter
     */
    public void setParamValue(String paramValue) {
        mParamValue = paramValue;
    }

    /**
     * @return the parameter as "name=value", the form its changes are audited in
     */
    @Override
    public String toString() {
        return mParamKey + "=" + mParamValue;
    }
}
