package com.jalvinex.sf.server.services;

import java.io.Serializable;

/**
 * A service, by name and version, that an application needs to run.
 */
public class ServiceDependency implements Serializable {

    private static final long serialVersionUID = -4188063902519101577L;

    private final String mServiceName;

    private final String mServiceVersion;

    /**
     * @param serviceName the name of the service
     * @param serviceVersion the version of the service
     */
    public ServiceDependency(String serviceName, String serviceVersion) {
        mServiceName = serviceName;
        mServiceVersion = serviceVersion;
    }

    /**
     * @return the name of the service
     */
    public String getServiceName() {
        return mServiceName;
    }

    /**
     * @return the version of the service
     */
    public String getServiceVersion() {
        return mServiceVersion;
    }
}
