package com.galroto.ctf.appregistry.service;

import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDefIF;
import com.jalvinex.sf.server.services.application.BeanMemberDef;
import com.jalvinex.sf.server.services.application.EntityBeanDef;
import com.jalvinex.sf.server.services.application.NoSuchRelationshipTypeException;
import com.jalvinex.sf.server.services.application.NoSuchTableException;
import com.jalvinex.sf.server.services.application.RelationshipTypeDO;
import com.jalvinex.sf.server.services.application.TableSchemaDef;
import com.jalvinex.sf.server.services.monitoring.AutoMonitoringDescriptor;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ObjectTypeKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

/**
 * Local business interface of the RestrictedAppRegistryServiceImpl session bean.
 */
public interface RestrictedAppRegistryService {

    ObjectTypeKey getObjectTypeKey(ObjectType objectType, UserSessionKey... sessionKey);

    RelationshipTypeDO getRelationshipTypeData(String relationshipTypeName, UserSessionKey... sessionKey)
            throws NoSuchRelationshipTypeException;

    EntityBeanDef getEntityBeanDef(String applicationName, String beanName, UserSessionKey... sessionKey);

    BeanMemberDef getBeanMemberDef(String applicationName, String beanName, String beanMemberName,
            UserSessionKey... sessionKey);

    TableSchemaDef getTableSchemaDef(String tableName, UserSessionKey... sessionKey) throws NoSuchTableException;

    ObjectKey getObjectKey(String guid, UserSessionKey... sessionKey);

    /**
     * Retrieves an AutoMonitoringDescriptor for the specified type of object.
     *
     * @param objectType
     *  the type of object for which to retrieve the descriptor
     * @param eventOperation
     *  the designated operation on the object that will trigger the notification
     * @param sessionKey
     * @return an AutoMonitoringDescriptor for the specified type of object or null
     *  if no such available.
     */
    AutoMonitoringDescriptor getAutoMonitoringDescriptor(ObjectType objectType, String eventOperation,
            UserSessionKey... sessionKey);

    /**
     * Retrieves the available resource paths and their resource types
     * for the given operation.
     *
     * @param operation Operation identifier
     * @param sessionKey
     * @return Map of resource paths and their associated types
     */
    HashMap getAvailableResourcePaths(Operation operation, UserSessionKey... sessionKey);

    /**
     * Retrieves the available resource types (default and custom) for the given operation
     * @param operation Operation identifier
     * @param sessionKey
     * @return  Map of resource types
     */
    HashMap getAvailableResourceTypes(Operation operation, UserSessionKey... sessionKey);

    /**
     * Unlike the other methods, this one takes no session keys.
     */
    ApplicationDefIF getApplicationDef(String applicationName);
}
