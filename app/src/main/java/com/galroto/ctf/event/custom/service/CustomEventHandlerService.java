/*
 * Declares the local operations on custom event handlers. Some operations name a handler by its
 * file name, one works on a handler's id, and others take or return the CustomEventHandler entity
 * or its CustomEventHandlerDO form. Every method takes the caller's session keys as a trailing
 * varargs argument.
 */
package com.galroto.ctf.event.custom.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.event.model.CustomEventHandler;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidEventJarException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.event.CustomEventHandlerDO;
import com.jalvinex.sf.server.services.event.CustomEventHandlerList;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.InputStream;
import java.util.Collection;

/**
 * Local business interface of the CustomEventHandlerServiceImpl session bean.
 */
public interface CustomEventHandlerService {

    /**
     * The handler arrives as an input stream together with its file name. The declared exceptions
     * cover an invalid name, an invalid event jar and a denied RBAC permission.
     */
    void addCustomEventHandler(String filename, InputStream in, UserSessionKey... uskey) throws InvalidNameException,
            InvalidEventJarException, RBACPermissionDeniedException;

    void processNewJar(String curFilename, UserSessionKey... sessionkey) throws InvalidNameException,
            InvalidEventJarException;

    CustomEventHandlerList listEventHandlers(UserSessionKey... uskey);

    /**
     * Delete, enable and disable all name the handler by file name and declare
     * NoSuchObjectException.
     */
    void deleteCustomEventHandler(String filename, UserSessionKey... uskey) throws NoSuchObjectException;

    void enableCustomEventHandler(String filename, UserSessionKey... uskey) throws NoSuchObjectException;

    void disableCustomEventHandler(String filename, UserSessionKey... uskey) throws NoSuchObjectException;

    /**
     * Takes the persisted entity and returns the CustomEventHandlerDO type.
     */
    CustomEventHandlerDO getCustomEventHandler(CustomEventHandler event, UserSessionKey... ukey);

    Collection<CustomEventHandler> findByEventHandlerName(String name, UserSessionKey... ukey);

    /**
     * The parameters match the entity's name, customization name, description, enabled flag and
     * priority. The id is not among them.
     */
    CustomEventHandler create(String name, String customizationName, String description, boolean enabled, int priority,
            UserSessionKey... ukey);

    /**
     * Looks up a handler's file name from its id string.
     */
    String getCustomEventHandlerFileName(String id, UserSessionKey... ukey) throws NoSuchObjectException;
}
