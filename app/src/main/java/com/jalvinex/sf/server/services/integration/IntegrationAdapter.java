package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;

/**
 * The connection to an external system (an SCM server or another integrated system). An adapter
 * instance is made for one system: it is initialized with the settings of the system before any
 * other method is called.
 */
public interface IntegrationAdapter {

    /**
     * Ties the adapter to an external system.
     *
     * @param systemId the id of the external system
     * @param adapterName the name of the adapter
     * @param adapterCategory the category of the adapter (for example "SCM")
     * @param params the parameters of the external system
     * @throws ExternalSystemInvalidException if the parameters do not suit the adapter
     */
    void initializeAdapter(ExternalSystemKey systemId, String adapterName, String adapterCategory,
            NamedValues params) throws ExternalSystemInvalidException;

    /**
     * Sets up the external system for use with this site, after it was added or its parameters
     * changed.
     *
     * @param parameters the parameters of the external system
     * @throws ExternalSystemInvalidException if the external system cannot be set up
     */
    void initializeExternalSystem(NamedValue[] parameters) throws ExternalSystemInvalidException;

    /**
     * Checks that the external system can be reached and used.
     *
     * @throws ExternalSystemInvalidException if it cannot
     */
    void verifyExternalSystem() throws ExternalSystemInvalidException;

    /**
     * Called when the external system is deleted from this site.
     */
    void deleteExternalSystem();
}
