package com.jalvinex.sf.server.services.application;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Data object of an application import handle, as an application descriptor declares it: its
 * name, version, description, the class implementing it and its configuration parameters.
 */
public class ApplicationImportHandleDO implements Serializable {

    private static final long serialVersionUID = 6093271566093380813L;

    private String mName;
    private int mVersion;
    private String mImplementationClass;
    private String mDescription;
    private HashMap mConfigParams;

    public void setName(String name) {
        mName = name;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * @return the fully qualified name of the class implementing the handle, or null
     */
    public String getImplementationClass() {
        return mImplementationClass;
    }

    public void setImplementationClass(String implementationClass) {
        mImplementationClass = implementationClass;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @param configParams the configuration parameters, by name
     */
    public void setConfigParams(HashMap configParams) {
        mConfigParams = configParams;
    }

    @Override
    public String toString() {
        return mName + " " + mVersion + " (" + mImplementationClass + "): " + mDescription + " " + mConfigParams;
    }
}
