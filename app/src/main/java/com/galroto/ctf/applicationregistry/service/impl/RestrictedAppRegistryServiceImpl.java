package com.galroto.ctf.applicationregistry.service.impl;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.appregistry.service.RestrictedAppRegistryService;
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

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

/**
 * This is a restricted access facade service for the
 * ApplicationRegistryService.
 * 
 */
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@Singleton
@Local(RestrictedAppRegistryService.class)
public class RestrictedAppRegistryServiceImpl implements RestrictedAppRegistryService {

	/**
	 * Every method delegates to this registry service and returns its result or exception
	 * unchanged.
	 */
	@EJB
	ApplicationRegistryService appRegService;
	
	/**
	 * The session keys are accepted to match the interface but are not passed on; the delegate is
	 * always called without them.
	 */
	public ObjectTypeKey getObjectTypeKey(ObjectType objectType, UserSessionKey... sessionKey) {
		return appRegService.getObjectTypeKey(objectType);
	}

	public RelationshipTypeDO getRelationshipTypeData(String relationshipTypeName,
			UserSessionKey... sessionKey) throws NoSuchRelationshipTypeException {
		// NoSuchRelationshipTypeException from the delegate is passed straight to the caller.
		return appRegService.getRelationshipTypeData(relationshipTypeName);
		
	}

	public EntityBeanDef getEntityBeanDef(String applicationName, String beanName, UserSessionKey... sessionKey) {
		return appRegService.getEntityBeanDef(applicationName, beanName);
	}

	public BeanMemberDef getBeanMemberDef(String applicationName, String beanName, String beanMemberName, UserSessionKey... sessionKey) {
		return appRegService.getBeanMemberDef(applicationName, beanName, beanMemberName);
	}

	/**
	 * NoSuchTableException from the delegate is passed straight to the caller.
	 */
	public TableSchemaDef getTableSchemaDef(String tableName, UserSessionKey... sessionKey) throws NoSuchTableException {
		return 	appRegService.getTableSchemaDef(tableName);
	}

	public ObjectKey getObjectKey(String guid, UserSessionKey... sessionKey) {
		return appRegService.getObjectKey(guid);
	}
	 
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
	public AutoMonitoringDescriptor getAutoMonitoringDescriptor(
			ObjectType objectType, String eventOperation, UserSessionKey... sessionKey) {
		// A null from the delegate is returned as is, which is the "no such descriptor" result the
		// javadoc describes.
		return appRegService.getAutoMonitoringDescriptor(objectType,
				eventOperation);
	}
	
	/**
	 * Retrieves the available resource paths and their resource types
	 * for the given operation.
	 * 
	 * @param operation Operation identifier
	 * @param sessionKey
	 * @return Map of resource paths and their associated types
	 */
	public HashMap getAvailableResourcePaths(Operation operation, UserSessionKey... sessionKey) {
		// The map returned is the delegate's own result, not a new wrapper.
		return appRegService.getAvailableResourcePaths(operation);
	}

	/**
	 * Retrieves the available resource types (default and custom) for the given operation
	 * @param operation Operation identifier
	 * @param sessionKey
	 * @return  Map of resource types
	 */
	public HashMap getAvailableResourceTypes(Operation operation, UserSessionKey... sessionKey) {
		return appRegService.getAvailableResourceTypes(operation);
	}

	/**
	 * Unlike the other methods, this one takes no session keys.
	 */
	public ApplicationDefIF getApplicationDef(String applicationName) {
		return appRegService.getApplicationDef(applicationName);
	}
}
