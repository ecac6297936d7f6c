package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.PluggableComponentSnippetKey;

/**
 * Data object of a snippet of an integrated application: an action of the application with the
 * parameters it takes.
 */
public class PluggableComponentSnippetDO extends ObjectDO {

    private static final long serialVersionUID = 1602472152295042592L;

    private String mAppName;

    private String mAction;

    private PluggableComponentParameterDO[] mConfigParams;

    /**
     * @return the key of the snippet
     */
    @Override
    public PluggableComponentSnippetKey key() {
        return (PluggableComponentSnippetKey) getId();
    }

    /**
     * @return the name of the application the snippet belongs to
     */
    public String getAppName() {
        return mAppName;
    }

    /**
     * @param appName the name of the application the snippet belongs to
     */
    public void setAppName(String appName) {
        mAppName = appName;
    }

    /**
     * @return the action of the snippet
     */
    public String getAction() {
        return mAction;
    }

    /**
     * @param action the action of the snippet
     */
    public void setAction(String action) {
        mAction = action;
    }

    /**
     * @return the parameters of the snippet
     */
    public PluggableComponentParameterDO[] getConfigParams() {
        return mConfigParams;
    }

    /**
     * @param configParams the parameters of the snippet
     */
    public void setConfigParams(PluggableComponentParameterDO[] configParams) {
        mConfigParams = configParams;
    }
}
