/*
 * Declares a service with start, status and stop calls, each given its ServiceMetaData, plus calls
 * that publish and read back lists of success and error messages.
 */
package com.galroto.ctf.event2.custom.service;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

/**
 * Local business interface of the CustomEvent2ServiceImpl session bean.
 */
public interface CustomEvent2Service {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    void stop(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * The lists are raw types, so this interface fixes no element type for the messages.
     */
    void publishEventMessages(List successMessages, List errorMessages);

    List retrieveSuccessMessages(UserSessionKey... userSessionKey);

    List retrieveErrorMessages(UserSessionKey... userSessionKey);
}
