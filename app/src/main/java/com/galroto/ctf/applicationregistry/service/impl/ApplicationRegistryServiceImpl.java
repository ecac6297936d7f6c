/*
 * Exposes the shared ApplicationRegistry instance as a service. Most methods fetch an
 * ApplicationDef or ObjectTypeDef from it, then either return a value directly or turn a missing
 * entry into a specific NoSuch exception. Startup initializes the registered applications and then
 * registers one JMX MBean per application; shutdown unregisters them by the same name and type.
 * The resource lookups for an operation share one private walker that picks the field to collect
 * by an int selector. Object type prefixes are the exception: they come from the injected helper's
 * database query, not from the registry. The bean is a singleton with bean-managed concurrency, so
 * the container does not serialise calls into it.
 */
package com.galroto.ctf.applicationregistry.service.impl;

import com.galroto.ctf.applicationregistry.ApplicationRegistry;
import com.galroto.ctf.applicationregistry.ejb.impl.ObjectTypeHelperBean;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.JmxHelperUtil;
import com.galroto.ctf.common.exceptions.InvalidObjectGuidException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDef;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDefIF;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationExportHandleDef;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationImportHandleDef;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationRegistryException;
import com.jalvinex.sf.server.apps.sfmain.application.AutoMonitoringDef;
import com.jalvinex.sf.server.apps.sfmain.application.ManagedApplication;
import com.jalvinex.sf.server.apps.sfmain.application.ObjectTypeDef;
import com.jalvinex.sf.server.apps.sfmain.application.OperationCategoryDef;
import com.jalvinex.sf.server.apps.sfmain.application.OperationDef;
import com.jalvinex.sf.server.apps.sfmain.application.ResourceDef;
import com.jalvinex.sf.server.services.Service;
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
import com.jalvinex.sf.server.services.application.NoSuchOperationCategoryException;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.management.MBeanServer;

/**
 * This class implements the application registry service.
 */
@Profiled

@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ApplicationRegistryServiceImpl extends Service implements ApplicationRegistryService {
  /**
   * Selectors passed to getAvailableResourceInfo that choose which ResourceDef field becomes each
   * map value. Any other value makes it throw SfSystemException once it visits a resource.
   */
  private static final int RESOURCE_TYPES        = 0;
  private static final int RESOURCE_PATHS        = 1;
  private static final int RESOURCE_DESCRIPTIONS = 2;

  /**
   * Shared instance of the underlying application registry implementation.
   */
  ApplicationRegistry      applicationRegistry   = ApplicationRegistry.getInstance();

  /**
   * Used only by getObjectTypePrefixList, which reads prefixes from the database instead of from
   * the registry.
   */
  @Inject
  ObjectTypeHelperBean objectTypeHelper;

  @Inject
  private Logger           mLogger;

  // Service interface that includes standard service life-cycle interface.

  /**
   * @see com.jalvinex.sf.server.services.Service#start(com.jalvinex.sf.server.services.ServiceMetaData)
   */
  public void start(ServiceMetaData serviceInfo) {
    // This lifecycle call ignores its metadata argument and runs the same startup as the
    // container's post-construct callback.
    start();
  }

  /**
   * Runs after the container has injected the logger and helper, which matters because the method
   * uses mLogger right away.
   */
  @PostConstruct
  private void start() {
    // The isDebugEnabled guard means the debug message is only built and logged when debug output
    // is on.
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Starting ApplicationRegistry Service...");
    }
    // Initialize the registered applications.
    try {
      // Applications must be initialized before registerJmxMBeans runs, because that method
      // iterates the registry's applications to create their MBeans.
      applicationRegistry.initializeApplications();
    } catch (ApplicationRegistryException e) {
      // The checked registry failure is rethrown unchecked, so a failed initialization aborts
      // startup instead of leaving the service half started.
      throw new SfSystemException(e);
    }

    registerJmxMBeans();

    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Started ApplicationRegistry Service.");
    }
  }

  /**
   * @see com.jalvinex.sf.server.services.Service#status(com.jalvinex.sf.server.services.ServiceMetaData)
   */
  public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
    // Returns a fixed message without inspecting the registry or the MBeans.
    return "Service is running normally.";
  }

  /**
   * @see com.jalvinex.sf.server.services.Service#stop(com.jalvinex.sf.server.services.ServiceMetaData)
   */
  public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
    // Delegates to the pre-destroy callback and discards the metadata argument.
    stop();
  }

  @PreDestroy
  private void stop() {
    // MBeans are removed by application name and the type "Application", the same pair used when
    // they were registered.
    unregisterJmxMBeans();
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Stopped ApplicationRegistry Service.");
    }
  }


  /**
   * Register those MBeans that match applications already added.
   */
  private void registerJmxMBeans() {
    // The same JmxHelperUtil server lookup is used for both registration and unregistration.
    MBeanServer mbeanServer = JmxHelperUtil.getMBeanServer();

    // Register MBeans that match applications already added.
    Iterator applications = applicationRegistry.getApplications();
    while (applications.hasNext()) {
      // The raw iterator's elements are cast to ApplicationDef, so any other element type would
      // fail with ClassCastException.
      ApplicationDef applicationDef = (ApplicationDef) applications.next();
      String applicationName = applicationDef.getApplicationName();
      // Each application gets a new ManagedApplication wrapper, registered under its application
      // name with the type "Application".
      JmxHelperUtil.registerMBean(mbeanServer, new ManagedApplication(applicationName), applicationName, "Application");
    }
  }

  private void unregisterJmxMBeans() {
    MBeanServer mbeanServer = JmxHelperUtil.getMBeanServer();

    // Unregister MBeans that match applications already added.
    Iterator applications = applicationRegistry.getApplications();
    // Iterates the registry's applications as they are at shutdown, so the applications present at
    // that point are the ones unregistered.
    while (applications.hasNext()) {
      ApplicationDef applicationDef = (ApplicationDef) applications.next();
      String applicationName = applicationDef.getApplicationName();
      JmxHelperUtil.unregisterMBean(mbeanServer, applicationName, "Application");
    }
  }

  // Implementation of ApplicationRegistryService.

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getApplicationNames()
   */
  @Override
  public String[] getApplicationNames() {
    return applicationRegistry.getApplicationNames();
  }

  /**
   * Collects the ObjectType of every object type the named application defines, in the order given
   * by getObjectTypeNames. The raw list holds ObjectType values.
   */
  public List getObjectTypes(String applicationName) {
    // Get application metadata.
    ApplicationDef appDef = applicationRegistry.getApplicationDef(applicationName);

    // Add all object types in application to list.
    String[] objectTypeNames = appDef.getObjectTypeNames();
    // An application with no object type names yields an empty list.
    List objectTypes = new ArrayList();
    for (int i = 0; i < objectTypeNames.length; i++) {
      String objectTypeName = objectTypeNames[i];

      // Get object type metadata.
      ObjectTypeDef objectTypeDef = appDef.getObjectTypeDef(objectTypeName);

      // Add its object type to list.
      objectTypes.add(objectTypeDef.getObjectType());
    }

    return objectTypes;
  }

  /**
   * Gets the automonitoring descriptor object for a operation of an object type
   * 
   * @param objectType the object type
   * @param eventOperation the associated operation
   * @return the automonitoring descriptor
   */
  @Override
  public AutoMonitoringDescriptor getAutoMonitoringDescriptor(ObjectType objectType, String eventOperation) {
    // When the type has no auto-monitoring definition the result is null; otherwise the definition
    // chooses the descriptor for this operation name.
    ObjectTypeDef typeDef = applicationRegistry.getObjectTypeDef(objectType);
    AutoMonitoringDef autoMonitoringDef = typeDef.getAutoMonitoringDef();
    if (autoMonitoringDef != null) {
      return autoMonitoringDef.getAutoMonitoringDescriptor(eventOperation);
    }
    return null;
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getApplicationManager(java.lang.String)
   */
  @Override
  public ApplicationManager getApplicationManager(String applicationName) throws NoSuchApplicationException {
    // A definition whose manager is null is reported as NoSuchApplicationException, so a normal
    // return is always a non-null manager.
    ApplicationDef applicationDef = applicationRegistry.getApplicationDef(applicationName);
    ApplicationManager applicationManager = applicationDef.getApplicationManager();
    if (applicationManager == null) {
      throw new NoSuchApplicationException(applicationName);
    } else {
      return applicationManager;
    }
  }

  /**
   * The session key varargs are not read in the body; the call passes through SessionInterceptor.
   * The folder name comes from the application's manager, so an application without one throws
   * NoSuchApplicationException.
   */
  @Interceptors({SessionInterceptor.class})
  public String getApplicationRootFolderName(String applicationName, UserSessionKey... sessionKey) {
    ApplicationManager appManager = getApplicationManager(applicationName);
    return appManager.getApplicationRootFolderName();
  }

  public String getExportHandleName(ObjectType objectType) throws NoSuchObjectTypeException {
    // Returns the search export handle name stored on the type's definition.
    ObjectTypeDef objectTypeDef = applicationRegistry.getObjectTypeDef(objectType);
    return objectTypeDef.getSearchExportHandleName();
  }


  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getRelationshipTypeData(java.lang.String)
   */
  @Override
  public RelationshipTypeDO getRelationshipTypeData(String relationshipTypeName) throws NoSuchRelationshipTypeException {
    return applicationRegistry.getRelationshipTypeData(relationshipTypeName);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getApplicationImportHandleData(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public ApplicationImportHandleDO getApplicationImportHandleData(String applicationName, String handleName) throws NoSuchApplicationException, NoSuchImportHandleException {
    // Copies name, version, implementation class, description and config params from the handle
    // definition into a new data object, so callers receive an ApplicationImportHandleDO instead
    // of the definition itself.
    ApplicationDef appdef = applicationRegistry.getApplicationDef(applicationName);
    ApplicationImportHandleDef handledef = appdef.getApplicationImportHandleDef(handleName);
    ApplicationImportHandleDO result = new ApplicationImportHandleDO();
    result.setName(handledef.getName());
    result.setVersion(handledef.getVersion());
    result.setImplementationClass(handledef.getImplementationClass());
    result.setDescription(handledef.getDescription());
    result.setConfigParams(handledef.getConfigParams());
    return result;
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getApplicationExportHandleNames(java.lang.String)
   */
  @Override
  public String[] getApplicationExportHandleNames(String applicationName) throws NoSuchApplicationException {
    // The handle names come from a Set, so the array holds no duplicates and its order follows the
    // set's iteration order.
    ApplicationDef appdef = applicationRegistry.getApplicationDef(applicationName);
    Set result = appdef.getApplicationExportHandleNames();
    return (String[]) result.toArray(new String[result.size()]);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getApplicationExportHandleData(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public ApplicationExportHandleDO getApplicationExportHandleData(String applicationName, String handleName) throws NoSuchApplicationException, NoSuchExportHandleException {
    // Same field-by-field copy as the import variant, into an ApplicationExportHandleDO.
    ApplicationDef appdef = applicationRegistry.getApplicationDef(applicationName);
    ApplicationExportHandleDef handledef = appdef.getApplicationExportHandleDef(handleName);
    ApplicationExportHandleDO result = new ApplicationExportHandleDO();
    result.setName(handledef.getName());
    result.setVersion(handledef.getVersion());
    result.setImplementationClass(handledef.getImplementationClass());
    result.setDescription(handledef.getDescription());
    result.setConfigParams(handledef.getConfigParams());
    return result;
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getApplicationImportHandleNames(java.lang.String)
   */
  @Override
  public String[] getApplicationImportHandleNames(String applicationName) throws NoSuchApplicationException {
    ApplicationDef appdef = applicationRegistry.getApplicationDef(applicationName);
    // Same Set-to-array conversion as for the export handle names.
    Set result = appdef.getApplicationImportHandleNames();
    return (String[]) result.toArray(new String[result.size()]);
  }

  /**
   * Returns the preference map exactly as the definition gives it; this method makes no copy of
   * its own.
   */
  public HashMap getPreferences(String applicationName) throws NoSuchApplicationException {
    ApplicationDef applicationDef = applicationRegistry.getApplicationDef(applicationName);
    return applicationDef.getPreferences();

  }

  public String getPreferenceValue(String applicationName, String preferenceName) throws NoSuchApplicationException, NoSuchPreferenceException {
    ApplicationDef applicationDef = applicationRegistry.getApplicationDef(applicationName);
    return applicationDef.getPreferenceValue(preferenceName);

  }


  public String[] getEntityBeanNames(String applicationName) throws NoSuchApplicationException {
    ApplicationDef applicationDef = applicationRegistry.getApplicationDef(applicationName);
    return applicationDef.getEntityBeanNames();
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getEntityBeanDef(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public EntityBeanDef getEntityBeanDef(String applicationName, String beanName) throws NoSuchApplicationException, NoSuchBeanException {
    ApplicationDef applicationDef = applicationRegistry.getApplicationDef(applicationName);
    EntityBeanDef entityBeanDef = applicationDef.getEntityBeanDef(beanName);
    // A null bean definition becomes NoSuchBeanException, so a normal return is never null.
    if (entityBeanDef == null)
      throw new NoSuchBeanException(beanName);
    else
      return entityBeanDef;
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getBeanMemberDef(java.lang.String,
   *      java.lang.String, java.lang.String)
   */
  @Override
  public BeanMemberDef getBeanMemberDef(String applicationName, String beanName, String beanMemberName) throws NoSuchApplicationException, NoSuchBeanException, NoSuchBeanMemberException {
    // Checks the bean first and the member second, so a missing bean reports NoSuchBeanException
    // even when the member name is also unknown.
    ApplicationDef applicationDef = applicationRegistry.getApplicationDef(applicationName);
    EntityBeanDef entityBeanDef = applicationDef.getEntityBeanDef(beanName);
    if (entityBeanDef == null) {
      throw new NoSuchBeanException(beanName);
    } else {
      BeanMemberDef beanMemberDef = entityBeanDef.getMember(beanMemberName);
      if (beanMemberDef == null) {
        // A null member definition becomes NoSuchBeanMemberException, so a normal return is never
        // null.
        throw new NoSuchBeanMemberException(beanMemberName);
      } else {
        return beanMemberDef;
      }
    }
  }

  public String[] getTableNames(String applicationName) throws NoSuchApplicationException {
    ApplicationDef applicationDef = applicationRegistry.getApplicationDef(applicationName);
    return applicationDef.getTableNames();
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getTableSchemaDef(java.lang.String)
   */
  @Override
  public TableSchemaDef getTableSchemaDef(String tableName) throws NoSuchApplicationException, NoSuchTableException {
    // Looks the schema up by table name alone; no application name is involved.
    return applicationRegistry.getTableSchemaDef(tableName);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getObjectKey(java.lang.String)
   */
  @Override
  public ObjectKey getObjectKey(String guid) {
    return applicationRegistry.getObjectKey(guid);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getObjectKeyFromGuid(java.lang.String)
   */
  @Override
  public ObjectKey getObjectKeyFromGuid(String oid) throws InvalidObjectGuidException {
    // Unlike getObjectKey, this variant declares the checked InvalidObjectGuidException for its
    // string argument.
    return applicationRegistry.getObjectKeyFromGuid(oid);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getObjectTypeKey(com.jalvinex.sf.server.types.ObjectType)
   */
  @Override
  public ObjectTypeKey getObjectTypeKey(ObjectType objectType) {
    // Resolves the key through the registry, not through ObjectTypeHelperBean's repository lookup.
    return applicationRegistry.getObjectTypeKey(objectType);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getObjectTypeFromKey(com.jalvinex.sf.server.types.ObjectTypeKey)
   */
  @Override
  public ObjectType getObjectTypeFromKey(ObjectTypeKey objectTypeKey) {
    return applicationRegistry.getObjectTypeFromKey(objectTypeKey);
  }

  public String getApplicationFromObjectType(ObjectType objectType) {
    return applicationRegistry.getApplicationNameFromObjectType(objectType);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getMessagingTemplateNames(String)
   */
  @Override
  public String[] getMessagingTemplateNames(String applicationName) {
    ApplicationDef applicationDef = applicationRegistry.getApplicationDef(applicationName);
    return applicationDef.getMessageTemplateNames();
  }

  /**
   * Looks the template up inside the named application. The Locale overload below finds the
   * application from the template name instead.
   */
  public MessagingTemplateDO getMessagingTemplateData(String applicationName, String templateName) throws NoSuchObjectException {
    ApplicationDef applicationDef = applicationRegistry.getApplicationDef(applicationName);
    return applicationDef.getMessageTemplateData(templateName);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getMessagingTemplateData(String,
   *      Locale)
   */
  @Override
  public MessagingTemplateDO getMessagingTemplateData(String templateName, Locale locale) throws NoSuchObjectException {
    // Resolves the owning application from the template name alone; the definition then returns
    // the template data for the given locale.
    ApplicationDef applicationDef = applicationRegistry.getApplicationDefFromTemplate(templateName);
    return applicationDef.getMessageTemplateData(templateName, locale);
  }

  /**
   * Get the information about available resources of an operation
   * 
   * @param operation -operation object
   * @param dataType -type of the data requested
   * @return HashMap of resource names to the requested data (type, path or description)
   * @throws NoSuchOperationCategoryException -if the operation category doesn't exist
   * @throws NoSuchOperationException --if the operation doesn't exist
   * @throws SfSystemException -if suitable data type isn't found
   */

  private HashMap getAvailableResourceInfo(Operation operation, int dataType) {
    HashMap resourceMap = new HashMap();

    /**
     * get the Object Type from the operation
     */
    ObjectTypeDef objectTypeDef = applicationRegistry.getObjectTypeDef(operation.getObjectType());
    // A missing category and a missing operation each raise their own exception before any
    // resource is read.
    OperationCategoryDef operationCategoryDef = objectTypeDef.getOperationCategoryDef(operation.getCategoryName());

    if (operationCategoryDef == null) throw new NoSuchOperationCategoryException(operation.getCategoryName());

    OperationDef operationDef = operationCategoryDef.getOperationDef(operation.getName());

    if (operationDef == null) throw new NoSuchOperationException(operation);
    String[] resourceNames = operationDef.getResourceNames();

    // Null or empty resource names return an empty map without reaching the switch, so even an
    // invalid dataType does not throw in that case.
    if (resourceNames != null && resourceNames.length != 0) {
      for (int i = 0; i < resourceNames.length; i++) {
        String resourceName = resourceNames[i];
        ResourceDef resourceDef = operationDef.getResourceDef(resourceName);
        switch (dataType) {
          case RESOURCE_TYPES:
            // Keys come from each ResourceDef's own name, so two resources reporting the same name
            // keep only the later value. For example, resources a and b with RESOURCE_PATHS give
            // {a=path of a, b=path of b}.
            resourceMap.put(resourceDef.getResourceName(), resourceDef.getResourceTYpe());
            break;
          case RESOURCE_PATHS:
            resourceMap.put(resourceDef.getResourceName(), resourceDef.getResourcePath());
            break;
          case RESOURCE_DESCRIPTIONS:
            resourceMap.put(resourceDef.getResourceName(), resourceDef.getDescription());
            break;
          default:
            // Only an unknown selector reaches here; the three public wrappers always pass one of
            // the constants.
            throw new SfSystemException();
        }
      }
    }
    return resourceMap;
  }

  /**
   * Returns a map from resource name to description. The three public wrappers differ only in the
   * selector they pass.
   */
  public HashMap getAvailableResourceDescriptions(Operation operation) {
    return getAvailableResourceInfo(operation, RESOURCE_DESCRIPTIONS);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getAvailableResourcePaths(com.jalvinex.sf.common.access.rbac.Operation)
   */
  @Override
  public HashMap getAvailableResourcePaths(Operation operation) {
    return getAvailableResourceInfo(operation, RESOURCE_PATHS);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getAvailableResourceTypes(com.jalvinex.sf.common.access.rbac.Operation)
   */
  @Override
  public HashMap getAvailableResourceTypes(Operation operation) {
    return getAvailableResourceInfo(operation, RESOURCE_TYPES);
  }

  /**
   * @see com.galroto.ctf.applicationregistry.service.ApplicationRegistryService#getApplicationDef(java.lang.String)
   */
  @Override
  public ApplicationDef getApplicationDef(String applicationName) {
    return applicationRegistry.getApplicationDef(applicationName);
  }

  /**
   * Returns the registry's object-type-to-application map directly; this method makes no copy.
   */
  public Map getObjectTypeApplicationMap() {
    return applicationRegistry.getObjectTypeApplicationMap();
  }

  public void cacheTemplateApplicationNames(ApplicationDefIF applicationDef) {
    applicationRegistry.cacheTemplateApplicationNames(applicationDef);
  }

  /**
   * Prefixes come from the database query in ObjectTypeHelperBean, not from the registry's
   * application definitions.
   */
  @Override
  public List getObjectTypePrefixList() {
    return objectTypeHelper.getObjectTypePrefixList();
  }


}
