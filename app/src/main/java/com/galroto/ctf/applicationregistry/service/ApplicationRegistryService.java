/*
 * Declares the registry of application definitions: lifecycle hooks, lookups of applications,
 * object types, relationship types, import and export handles, preferences, entity beans, tables,
 * messaging templates and resources, plus conversions among GUIDs, ObjectKey, ObjectTypeKey and
 * ObjectType. ObjectType here is com.jalvinex.sf.server.types.ObjectType, not the persistent
 * ObjectType entity in com.galroto.ctf.applicationregistry.model. Per-application lookups mostly
 * declare NoSuchApplicationException together with a more specific exception for the item asked
 * for. Only getApplicationRootFolderName takes a session key.
 */
package com.galroto.ctf.applicationregistry.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidObjectGuidException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDef;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDefIF;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.application.ApplicationExportHandleDO;
import com.jalvinex.sf.server.services.application.ApplicationImportHandleDO;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.BeanMemberDef;
import com.jalvinex.sf.server.services.application.EntityBeanDef;
import com.jalvinex.sf.server.services.application.NoSuchApplicationException;
import com.jalvinex.sf.server.services.application.NoSuchBeanException;
import com.jalvinex.sf.server.services.application.NoSuchBeanMemberException;
import com.jalvinex.sf.server.services.application.NoSuchObjectTypeException;
import com.jalvinex.sf.server.services.application.NoSuchPreferenceException;
import com.jalvinex.sf.server.services.application.NoSuchRelationshipTypeException;
import com.jalvinex.sf.server.services.application.NoSuchTableException;
import com.jalvinex.sf.server.services.application.RelationshipTypeDO;
import com.jalvinex.sf.server.services.application.TableSchemaDef;
import com.jalvinex.sf.server.services.applicationexport.NoSuchExportHandleException;
import com.jalvinex.sf.server.services.applicationimport.NoSuchImportHandleException;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.monitoring.AutoMonitoringDescriptor;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ObjectTypeKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Local business interface of the ApplicationRegistryServiceImpl session bean.
 */
public interface ApplicationRegistryService {

    /**
     * start declares no checked exception, unlike status and stop, which declare
     * SfApplicationException; status reports as a String.
     */
    void start(ServiceMetaData serviceInfo);

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    void stop(ServiceMetaData serviceInfo) throws SfApplicationException;

    String[] getApplicationNames();

    /**
     * Returns one ObjectType per name, in the order of getObjectTypeNames. An application with no
     * object types yields an empty list.
     */
    List getObjectTypes(String applicationName);

    /**
     * Gets the automonitoring descriptor object for a operation of an object type
     *
     * @param objectType the object type
     * @param eventOperation the associated operation
     * @return the automonitoring descriptor
     */
    AutoMonitoringDescriptor getAutoMonitoringDescriptor(ObjectType objectType, String eventOperation);

    ApplicationManager getApplicationManager(String applicationName) throws NoSuchApplicationException;

    String getApplicationRootFolderName(String applicationName, UserSessionKey... sessionKey);

    /**
     * Returns one export handle name per ObjectType and declares NoSuchObjectTypeException for the
     * object type.
     */
    String getExportHandleName(ObjectType objectType) throws NoSuchObjectTypeException;

    RelationshipTypeDO getRelationshipTypeData(String relationshipTypeName) throws NoSuchRelationshipTypeException;

    /**
     * Import and export handle data both take an application and a handle name and declare one
     * exception for each, so a caller can tell which of the two was not found.
     */
    ApplicationImportHandleDO getApplicationImportHandleData(String applicationName, String handleName)
            throws NoSuchApplicationException, NoSuchImportHandleException;

    String[] getApplicationExportHandleNames(String applicationName) throws NoSuchApplicationException;

    ApplicationExportHandleDO getApplicationExportHandleData(String applicationName, String handleName)
            throws NoSuchApplicationException, NoSuchExportHandleException;

    String[] getApplicationImportHandleNames(String applicationName) throws NoSuchApplicationException;

    /**
     * Returns a raw HashMap of preferences; getPreferenceValue below fetches one value by name and
     * adds NoSuchPreferenceException.
     */
    HashMap getPreferences(String applicationName) throws NoSuchApplicationException;

    String getPreferenceValue(String applicationName, String preferenceName) throws NoSuchApplicationException,
            NoSuchPreferenceException;

    String[] getEntityBeanNames(String applicationName) throws NoSuchApplicationException;

    EntityBeanDef getEntityBeanDef(String applicationName, String beanName) throws NoSuchApplicationException,
            NoSuchBeanException;

    BeanMemberDef getBeanMemberDef(String applicationName, String beanName, String beanMemberName)
            throws NoSuchApplicationException, NoSuchBeanException, NoSuchBeanMemberException;

    String[] getTableNames(String applicationName) throws NoSuchApplicationException;

    /**
     * Takes only a table name, not an application, yet still declares NoSuchApplicationException.
     */
    TableSchemaDef getTableSchemaDef(String tableName) throws NoSuchApplicationException, NoSuchTableException;

    /**
     * getObjectKey declares no checked exception, while getObjectKeyFromGuid below declares
     * InvalidObjectGuidException, so use the latter when the caller must react to a bad GUID.
     */
    ObjectKey getObjectKey(String guid);

    ObjectKey getObjectKeyFromGuid(String oid) throws InvalidObjectGuidException;

    /**
     * getObjectTypeKey and getObjectTypeFromKey convert in opposite directions between ObjectType
     * and ObjectTypeKey.
     */
    ObjectTypeKey getObjectTypeKey(ObjectType objectType);

    ObjectType getObjectTypeFromKey(ObjectTypeKey objectTypeKey);

    String getApplicationFromObjectType(ObjectType objectType);

    String[] getMessagingTemplateNames(String applicationName);

    /**
     * Looks the template up within the named application. The overload below finds the application
     * from the template name alone.
     */
    MessagingTemplateDO getMessagingTemplateData(String applicationName, String templateName)
            throws NoSuchObjectException;

    /**
     * Adds a Locale to the lookup; both template overloads declare NoSuchObjectException.
     */
    MessagingTemplateDO getMessagingTemplateData(String templateName, Locale locale) throws NoSuchObjectException;

    /**
     * The three resource lookups are keyed by Operation and return raw HashMaps whose key and
     * value types the signature leaves open.
     */
    HashMap getAvailableResourceDescriptions(Operation operation);

    HashMap getAvailableResourcePaths(Operation operation);

    HashMap getAvailableResourceTypes(Operation operation);

    /**
     * Returns the concrete ApplicationDef, whereas cacheTemplateApplicationNames below accepts the
     * ApplicationDefIF type.
     */
    ApplicationDef getApplicationDef(String applicationName);

    /**
     * Both the object type map and the prefix list are raw collections, so callers must cast their
     * elements.
     */
    Map getObjectTypeApplicationMap();

    void cacheTemplateApplicationNames(ApplicationDefIF applicationDef);

    List getObjectTypePrefixList();
}
