package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValue;

/**
 * The entry point through which an external system calls back into this site. A listener serves
 * one external system and is initialized for it before any request.
 */
public interface IntegrationListener {

    /**
     * @param systemId the id of the external system served
     * @param params the parameters of the external system
     */
    void initialize(ExternalSystemKey systemId, NamedValue[] params);

    /**
     * @return the protocol the external system calls with (for example "soap")
     */
    String getProtocol();

    /**
     * @return the id of the external system served
     */
    ExternalSystemKey getSystemId();
}
