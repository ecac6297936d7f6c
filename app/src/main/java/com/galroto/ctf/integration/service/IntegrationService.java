/*
 * Declares the local operations of the integration service: lifecycle calls taking
 * ServiceMetaData, lookups of adapter categories and adapters, and creating, listing, reading,
 * updating, verifying, connecting to and deleting external systems. Some methods name an external
 * system by a String id and others by an ExternalSystemKey.
 */
package com.galroto.ctf.integration.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.integration.AdapterDO;
import com.jalvinex.sf.server.services.integration.AdapterList;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ExternalSystemList;
import com.jalvinex.sf.server.services.integration.ExternalSystemStatusList;
import com.jalvinex.sf.server.services.integration.IntegrationAdapter;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

/**
 * Local business interface of the IntegrationServiceImpl session bean.
 */
public interface IntegrationService {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    void stop(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * The trailing UserSessionKey varargs let callers of this and the later methods pass zero or
     * more session keys.
     */
    String[] getAdapterCategories(UserSessionKey... sessionKey);

    AdapterList listAdapters(String adapterCategory, UserSessionKey... sessionKey);

    AdapterDO getAdapterData(String adapterName, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ExternalSystemDO addExternalSystem(String title, String description, String adapterName, String adapterCategory,
            NamedValue[] params, UserSessionKey... sessionKey) throws ExternalSystemInvalidException;

    /**
     * This overload returns the entity objects; the overload with a Filter returns an
     * ExternalSystemList instead.
     */
    List<ExternalSystem> listExternalSystems(String adapterCategory, UserSessionKey... sessionKey);

    ExternalSystemList listExternalSystems(String adapterCategory, Filter filter, UserSessionKey... sessionKey);

    /**
     * Two overloads read the same kind of data, one by plain id string and one by
     * ExternalSystemKey; both declare NoSuchObjectException for an unknown system.
     */
    ExternalSystemDO getExternalSystemData(String systemId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    ExternalSystemDO getExternalSystemData(ExternalSystemKey systemId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    void setExternalSystemData(ExternalSystemDO systemData, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ExternalSystemInvalidException;

    void verifyExternalSystem(ExternalSystemKey systemId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ExternalSystemInvalidException;

    ExternalSystemStatusList getExternalSystemStatus(UserSessionKey... sessionKey);

    /**
     * Returns an IntegrationAdapter for the system; besides an unknown id, it declares
     * ExternalSystemInvalidException.
     */
    IntegrationAdapter getConnection(ExternalSystemKey systemId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ExternalSystemInvalidException;

    /**
     * Declares no checked exception, unlike the other calls here that take an ExternalSystemKey.
     */
    void deleteExternalSystem(ExternalSystemKey systemId, UserSessionKey... sessionKey);
}
