/*
 * Declares the local operations for keeping named string values for each object inside integration
 * data namespaces. Values can be set, read and removed one at a time or in batches, and namespaces
 * can be registered and resolved by name. Each data call declares NoSuchObjectException and
 * RBACPermissionDeniedException.
 */
package com.galroto.ctf.integrationdata.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the IntegrationDataServiceImpl session bean.
 */
public interface IntegrationDataService {

    /**
     * Always reports the service as working normally.
     */
    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * The sessionKey varargs are not used in these method bodies; passing none is allowed.
     */
    void setData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, String name, String value,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Batch form of setData, taking all names and values together as NamedValues.
     */
    void setData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, NamedValues values,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Reads one value by name; the overload without a name returns all values of the object as
     * NamedValues.
     */
    String getData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, String name,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException;

    NamedValues getData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Removes the value under one key; the overload below takes an array of keys.
     */
    void removeData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, String key,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException;

    void removeData(IntegrationDataNamespaceKey namespaceId, ObjectKey objectId, String[] keys,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Unlike startup creation, registering a name that already exists gives the caller
     * ObjectAlreadyExistsException.
     */
    IntegrationDataNamespaceKey registerNamespace(String name, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException;

    /**
     * Resolves a namespace name to its key; an unknown name is declared as NoSuchObjectException.
     */
    IntegrationDataNamespaceKey getNamespaceId(String name, UserSessionKey... sessionKey) throws NoSuchObjectException;
}
