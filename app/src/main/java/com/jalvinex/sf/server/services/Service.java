package com.jalvinex.sf.server.services;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Base class of the service beans. It gives each service the life-cycle calls a service manager
 * makes: start, stop, status, initialize and deinitialize, each with the service's meta data
 * (callers that have none pass null). A service overrides the calls it needs; the others do
 * nothing here.
 * <p>
 * This class implements no interface, so a bean that declares no local view keeps the single
 * business interface it implements as its default view.
 */
public abstract class Service {

    /**
     * Starts the service.
     *
     * @param serviceInfo the service's meta data, or null
     * @throws SfApplicationException if the service cannot be started
     */
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
    }

    /**
     * Stops the service.
     *
     * @param serviceInfo the service's meta data, or null
     * @throws SfApplicationException if the service cannot be stopped
     */
    public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
    }

    /**
     * Returns a message that tells the state of the service.
     *
     * @param serviceInfo the service's meta data, or null
     * @return the status message
     * @throws SfApplicationException if the status cannot be read
     */
    public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
        return "Service running normally.";
    }

    /**
     * Initializes the service once, when it is deployed.
     *
     * @param serviceInfo the service's meta data, or null
     * @throws SfApplicationException if the service cannot be initialized
     */
    public void initialize(ServiceMetaData serviceInfo) throws SfApplicationException {
    }

    /**
     * Releases what initialize set up, when the service is undeployed.
     *
     * @param serviceInfo the service's meta data, or null
     * @throws SfApplicationException if the service cannot be deinitialized
     */
    public void deinitialize(ServiceMetaData serviceInfo) throws SfApplicationException {
    }
}
