package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.applicationregistry.ApplicationRegistry;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.common.InvalidValueException;
import com.jalvinex.sf.common.util.SfTypeXmlHelper;
import com.jalvinex.sf.server.services.ServiceDependency;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.application.EntityBeanDef;
import com.jalvinex.sf.server.services.application.NoSuchPreferenceException;
import com.jalvinex.sf.server.services.application.TableSchemaDef;
import com.jalvinex.sf.server.services.applicationexport.NoSuchExportHandleException;
import com.jalvinex.sf.server.services.applicationimport.NoSuchImportHandleException;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A representation of an application descriptor.
 */
public class ApplicationDef implements ApplicationMetaData, Serializable, ApplicationDefIF {

    /**
     * Serial version ID used for serialization.
     */
    private static final long serialVersionUID = 7248008273251606069L;

    /**
     * The internal name for this application.
     */
    private String mApplicationName;

    /**
     * The version number of this application.
     */
    private String mApplicationVersion;

    /**
     * The title of this application.
     */
    private String mTitle;

    /**
     * Name of the folder to search for definition files, read from <folder-name>.
     */
    private String mFolder;

    /**
     * The description of this application.
     */
    private String mDescription;

    /**
     * The vendor (copyright holder) of this application.
     */
    private String mVendor;

    /**
     * A short copyright statement for this application.
     */
    private String mCopyright;

    /**
     * The application manager class this application.
     */
    private Class mApplicationManagerClass;

    /**
     * The application manager for this application.
     */
    private ApplicationManager mApplicationManager;

    /**
     * Configuration parameters for this application.
     */
    private Map mConfigParams;

    /**
     * A map of object type names to definitions for each object type.
     * 
     */
    private HashMap mObjectTypeDefs;

    /**
     * A map of relationship type names to definitions for each relationship type.
     * 
     */
    private HashMap mRelationshipTypeDefs;

    /**
     * A map of preferences to definitions for each preference
     * 
     */
    private HashMap mPreferenceDefs;

    /**
     * A map of handle names to definitions for each Application Import handle
     */
    private HashMap mApplicationImportHandles;
    
    /**
     * A map of handle names to definitions for each Application Export handle
     */
    private HashMap mApplicationExportHandles;

    /**
     * Service dependencies for this application.
     * 
     */
    private ArrayList mServiceDependencies;

    /**
     * Bean descriptors for this application.
     */
    private HashMap mEntityBeanDefs;

    /**
     * Table descriptors for this application.
     */
    private HashMap mTableSchemaDefs;

    /**
     * Message Template descriptors for this application.
     */
    private HashMap mMessageTemplateDefs;

    /**
     * Read application information from a deployment descriptor and store in this object.
     * 
     * @param xmlUrl
     *            The URL of the deployment descriptor.
     * @throws XmlException
     *             If the descriptor could not be parsed or contains an error.
     * @throws SfApplicationException
     *             if the descriptor contained a logical error.
     */
    public void readFromDescriptor(URL xmlUrl) throws XmlException, SfApplicationException {
        Document descriptorDoc = null;
        descriptorDoc = XmlHelper.parseXml(xmlUrl);
        Element elApplication = descriptorDoc.getDocumentElement();

        // The name is read first because the import handle, export handle, entity bean and message
        // template readers below label their definitions with it.
        readApplicationNameFromXml(elApplication);
        readApplicationVersionFromXml(elApplication);

        readTitleFromXml(elApplication);
        readFolderFromXml(elApplication);
        readDescriptionFromXml(elApplication);
        readVendorFromXml(elApplication);
        readCopyrightFromXml(elApplication);
        // The class is only resolved and checked here; initializeManager creates the instance.
        readApplicationManagerClassFromXml(elApplication);

        readConfigParamsFromXml(elApplication);

        // Object, relationship and preference definitions receive this object while it is still
        // being filled. Through it they can see only the fields read above this point.
        readObjectTypesFromXml(elApplication);
        readRelationshipTypesFromXml(elApplication);
        readPreferencesFromXml(elApplication);

        readApplicationImportHandlesFromXml(elApplication);
        readApplicationExportHandlesFromXml(elApplication);
        
        readDependenciesFromXml(elApplication);

        readEntityBeansFromXml(elApplication);

        readTableSchemasFromXml(elApplication);

        readMessageTemplatesFromXml(elApplication);

        // Registration comes last so the registry sees every collection filled. If any earlier
        // step throws, the registry is not called and this object is left partly filled. Each
        // reader replaces its collection, so reading again replaces rather than merges.
        getApplicationRegistry().cacheTemplateApplicationNames(this);
    }

    /**
     * Returns the internal map itself, so changes made through it affect every lookup on this
     * definition.
     */
    public HashMap getObjectTypeDefs() {
        return mObjectTypeDefs;
    }
    
    // ////////////////////////////
    // ApplicationMetaData implementation
    // ////////////////////////////

    /**
     * {@inheritDoc}
     */
    public String getApplicationName() {
        return mApplicationName;
    }

    /**
     * {@inheritDoc}
     */
    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return mTitle;
    }

    public String getFolder() {
        return mFolder;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * {@inheritDoc}
     */
    public String getVendor() {
        return mVendor;
    }

    /**
     * {@inheritDoc}
     */
    public String getCopyright() {
        return mCopyright;
    }

    public Class getApplicationManagerClass() {
        return mApplicationManagerClass;
    }

    /**
     * Get the configuration parameters for this application.
     * 
     * @return The configuration parameters, as a map from string parameter name to string value.
     */
    public Map getConfigParams() {
        // Returns the internal map, not a copy. Null before readFromDescriptor has run.
        return mConfigParams;
    }

    /**
     * Get the object type names for this application.
     * 
     * @return An array of strings identifying the object types in this application.
     */
    public String[] getObjectTypeNames() {
        // Name arrays are built fresh on each call in HashMap order, which is unspecified. Every
        // name getter here fails on a null map if readFromDescriptor has not run.
        return (String[]) mObjectTypeDefs.keySet().toArray(new String[0]);
    }

    /**
     * Get the prototype for an object type.
     * 
     * @param objectTypeName
     *            The name of the object type.
     */
    public ObjectTypeDef getObjectTypeDef(String objectTypeName) {
        // Returns null for an unknown name rather than throwing.
        return (ObjectTypeDef) mObjectTypeDefs.get(objectTypeName);
    }

    /**
     * Get the relationship type names for this application.
     * 
     * @return An array of strings identifying the relationship types in this application.
     */
    public String[] getRelationshipTypeNames() {
        return (String[]) mRelationshipTypeDefs.keySet().toArray(new String[0]);
    }

    /**
     * Get the prototype for a relationship type.
     * 
     * @param relationshipTypeName
     *            The name of the relationship type.
     */
    public RelationshipTypeDef getRelationshipTypeDef(String relationshipTypeName) {
        return (RelationshipTypeDef) mRelationshipTypeDefs.get(relationshipTypeName);
    }

    /**
     * Get all the preferences' names
     */
    public String[] getPreferenceNames() {
        return (String[]) mPreferenceDefs.keySet().toArray(new String[0]);
    }

    /**
     * Get all the preferences
     */
    public HashMap getPreferences() {
        // Builds a new map of default values on each call. Editing it does not change the
        // preference definitions.
        HashMap preferences = new HashMap();
        Set preferenceNames = mPreferenceDefs.keySet();
        Iterator iter = preferenceNames.iterator();
        // accumulate the name and default value for all preferences
        while (iter.hasNext()) {
            String name = (String) iter.next();
            PreferenceDef preferenceDef = (PreferenceDef) mPreferenceDefs.get(name);
            String value = preferenceDef.getPreferenceValue();
            preferences.put(name, value);
        }
        return preferences;
    }

    /**
     * Given a preference name, return the default value of the preference
     */
    public String getPreferenceValue(String preferenceName) throws NoSuchPreferenceException {
        // Unlike the object type and relationship type lookups, an unknown preference name throws
        // instead of returning null.
        PreferenceDef preferenceDef = (PreferenceDef) mPreferenceDefs.get(preferenceName);
        if (preferenceDef == null) {
            // No such preference found in this application
            throw new NoSuchPreferenceException(preferenceName);
        } else {
            return preferenceDef.getPreferenceValue();
        }
    }

    /**
     * Get the service dependencies for this application.
     * 
     * @return The service dependencies.
     */
    public ServiceDependency[] getServiceDependencies() {
        return (ServiceDependency[]) mServiceDependencies.toArray(new ServiceDependency[0]);
    }

    /**
     * Get the entity bean names for this application.
     * 
     * @return An array of strings identifying the entity beans in this application.
     */
    public String[] getEntityBeanNames() {
        return (String[]) mEntityBeanDefs.keySet().toArray(new String[0]);
    }

    /**
     * Get the definition for an entity bean.
     * 
     * @param beanName
     *            The name of the entity bean.
     * @return The definition for the entity bean; or null if the entity bean is not in this application.
     */
    public EntityBeanDef getEntityBeanDef(String beanName) {
        // Returns null for an unknown name, as does getTableSchemaDef.
        return (EntityBeanDef) mEntityBeanDefs.get(beanName);
    }

    /**
     * Get the table names for this application.
     * 
     * @return An array of strings identifying the tables in this application.
     */
    public String[] getTableNames() {
        return (String[]) mTableSchemaDefs.keySet().toArray(new String[0]);
    }

    /**
     * Get the schema definition for a table.
     * 
     * @param tableName
     *            The name of the table.
     * @return The schema definition for the table; or null if the table is not in this application.
     */
    public TableSchemaDef getTableSchemaDef(String tableName) {
        return (TableSchemaDef) mTableSchemaDefs.get(tableName);
    }

    // ////////////////////
    // Helper methods.
    // ////////////////////

    /**
     * Get the applicationType registry.
     * 
     * @return The application type registry.
     */
    private ApplicationRegistry getApplicationRegistry() {
        return ApplicationRegistry.getInstance();
    }

    /**
     * Contains XML tag names for the application profile deployment descriptor.
     */
    public class Tag {

        /**
         * The application-name value.
         */
        public static final String APPLICATION_NAME = "application-name";

        /**
         * The application-version value.
         */
        public static final String APPLICATION_VERSION = "application-version";

        /**
         * The application title value.
         */
        public static final String TITLE = "title";

        /**
         * The application folder name value.
         */
        public static final String FOLDER = "folder-name";

        /**
         * The application description value.
         */
        public static final String DESCRIPTION = "description";

        /**
         * The application vendor value.
         */
        public static final String VENDOR = "vendor";

        /**
         * The application copyright value.
         */
        public static final String COPYRIGHT = "copyright";

        /**
         * The application manager class value.
         */
        public static final String APPLICATION_MANAGER_CLASS = "application-manager-class";

        /**
         * The config parameters collection.
         */
        public static final String CONFIG_PARAMS = "config-params";

        /**
         * A single config parameter.
         */
        public static final String PARAM = "param";

        /**
         * The name of a config parameter.
         */
        public static final String PARAM_NAME = "param-name";

        /**
         * The value of a config parameter.
         */
        public static final String PARAM_VALUE = "param-value";

        /**
         * Name of the XML element that wraps a collection of item type descriptors.
         */
        public static final String ITEM_TYPES = "item-types";

        /**
         * Name of the collection items within item-types.
         */
        public static final String ITEM_TYPE = "item-type";

        /**
         * Name of the XML element that wraps a collection of relationship type descriptors.
         */
        public static final String RELATIONSHIP_TYPES = "relationship-types";

        /**
         * Name of the collection items within relationship-types.
         */
        public static final String RELATIONSHIP_TYPE = "relationship-type";

        /**
         * Name of the XML element that wraps a collection of preference descriptors.
         */
        public static final String PREFERENCES = "preferences";

        /**
         * Name of the collection items within preferences.
         */
        public static final String PREFERENCE = "preference";

        /**
         * Name of the XML element that wraps a collection of dependency descriptors.
         */
        public static final String DEPENDENCIES = "dependencies";

        /**
         * Name of the collection items within dependencies.
         */
        public static final String SERVICE_DEPENDENCY = "service-dependency";

        /**
         * The service-name value within service-dependency.
         */
        public static final String SERVICE_NAME = "service-name";

        /**
         * The service-version value within service-dependency.
         */
        public static final String SERVICE_VERSION = "service-version";

        /**
         * Name of the XML element that wraps a collection of entity bean descriptors.
         */
        public static final String BEAN_DESCRIPTORS = "bean-descriptors";

        /**
         * Name of the collection items within bean-descriptors.
         */
        public static final String BEAN_DESCRIPTOR = "bean-descriptor";

        /**
         * Name of the XML element that wraps a collection of table descriptors.
         */
        public static final String TABLE_DESCRIPTORS = "table-descriptors";

        /**
         * Name of the collection items within table-descriptors.
         */
        public static final String TABLE_DESCRIPTOR = "table-descriptor";

        /**
         * Name of the XML element that wraps a collection of message template descriptors.
         */
        public static final String MESSAGE_TEMPLATE_DESCRIPTORS = "message-template-descriptors";

        /**
         * Name of the collection items within message-template-descriptors.
         */
        public static final String MESSAGE_TEMPLATE_DESCRIPTOR = "message-template-descriptor";
        
        /**
         * Name of the XML element that wraps a collection of application import handle descriptors.
         */
        public static final String APPLICATION_IMPORT_HANDLES = "application-import-handles";
        
        /**
         * Name of the XML element that wraps a collection of application export handle descriptors.
         */
        public static final String APPLICATION_EXPORT_HANDLES = "application-export-handles";

        /**
         * Name of the collection items within application-import-handles.
         */
        public static final String APPLICATION_IMPORT_HANDLE = "application-import-handle";
        
        /**
         * Name of the collection items within application-export-handles.
         */
        public static final String APPLICATION_EXPORT_HANDLE = "application-export-handle";
    }

    /**
     * Read the application name from an XML document.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readApplicationNameFromXml(Element elApplication) {
        mApplicationName = SfTypeXmlHelper.getChildElementText(elApplication, Tag.APPLICATION_NAME,
                "SfName");
    }

    /**
     * Read the application version from an XML document.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readApplicationVersionFromXml(Element elApplication) {
        mApplicationVersion = XmlHelper.getChildElementText(elApplication, Tag.APPLICATION_VERSION);
    }

    /**
     * Read the title from an XML document.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readTitleFromXml(Element elApplication) {
        mTitle = XmlHelper.getChildElementText(elApplication, Tag.TITLE);
    }

    /**
     * Read the name of the folder to search for definition files for the application
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readFolderFromXml(Element elApplication) {
        mFolder = XmlHelper.getChildElementText(elApplication, Tag.FOLDER);
    }

    /**
     * Read the application description from an XML document.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readDescriptionFromXml(Element elApplication) {
        mDescription = XmlHelper.getChildElementText(elApplication, Tag.DESCRIPTION);
    }

    /**
     * Read the vendor string from an XML document.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readVendorFromXml(Element elApplication) {
        mVendor = XmlHelper.getChildElementText(elApplication, Tag.VENDOR);
    }

    /**
     * Read the copyright statement from an XML document.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readCopyrightFromXml(Element elApplication) {
        mCopyright = XmlHelper.getChildElementText(elApplication, Tag.COPYRIGHT);
    }

    /**
     * Read the application manager class this application.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readApplicationManagerClassFromXml(Element elApplication) {
        String applicationManagerClassName = XmlHelper.getChildElementText(elApplication, Tag.APPLICATION_MANAGER_CLASS);
        try {
            // Class.forName also runs the class's static initializers. Any Exception while
            // loading, such as an unknown class name, is rethrown as the unchecked
            // InvalidValueException naming the element.
            mApplicationManagerClass = Class.forName(applicationManagerClassName);
        } catch (Exception e) {
            throw new InvalidValueException("<application-manager-class>", e);
        }
        // A class that loads but does not implement ApplicationManager is rejected here, so the
        // cast in initializeManager cannot fail for a class read by this method.
        if (!ApplicationManager.class.isAssignableFrom(mApplicationManagerClass)) {
            throw new InvalidValueException("<application-manager-class>");
        }
    }

    /**
     * Read the configuration parameters for this application.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readConfigParamsFromXml(Element elApplication) {
        // A missing config-params element leaves an empty map rather than null. A repeated
        // param-name keeps the last value in document order.
        mConfigParams = new HashMap();
        Element elConfigParams = XmlHelper.getFirstChildOfType(elApplication, Tag.CONFIG_PARAMS);
        if (elConfigParams != null) {
            Element elConfigParam = XmlHelper.getFirstChildOfType(elConfigParams, Tag.PARAM);
            while (elConfigParam != null) {
                String paramName = SfTypeXmlHelper.getChildElementText(elConfigParam, Tag.PARAM_NAME,
                        "SfName");
                String paramValue = XmlHelper.getChildElementText(elConfigParam, Tag.PARAM_VALUE);
                mConfigParams.put(paramName, paramValue);

                elConfigParam = XmlHelper.getNextChildOfType(elConfigParam, Tag.PARAM);
            }
        }
    }

    /**
     * Read the object types within XML.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readObjectTypesFromXml(Element elApplication) {
        // Each collection reader starts a fresh map, so a missing wrapper element yields an empty
        // collection. Definitions with the same name overwrite earlier ones.
        mObjectTypeDefs = new HashMap();
        Element elObjectTypes = XmlHelper.getFirstChildOfType(elApplication, Tag.ITEM_TYPES);
        if (elObjectTypes != null) {
            Element elObjectType = XmlHelper.getFirstChildOfType(elObjectTypes, Tag.ITEM_TYPE);
            while (elObjectType != null) {
                ObjectTypeDef objectType = new ObjectTypeDef();
                objectType.readFromDescriptor(this, elObjectType);
                mObjectTypeDefs.put(objectType.getObjectTypeName(), objectType);

                elObjectType = XmlHelper.getNextChildOfType(elObjectType, Tag.ITEM_TYPE);
            }
        }
    }

    /**
     * Read the relationship types within XML.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readRelationshipTypesFromXml(Element elApplication) {
        mRelationshipTypeDefs = new HashMap();
        Element elRelationshipTypes = XmlHelper.getFirstChildOfType(elApplication, Tag.RELATIONSHIP_TYPES);
        if (elRelationshipTypes != null) {
            Element elRelationshipType = XmlHelper.getFirstChildOfType(elRelationshipTypes, Tag.RELATIONSHIP_TYPE);
            while (elRelationshipType != null) {
                RelationshipTypeDef relationshipType = new RelationshipTypeDef();
                relationshipType.readFromDescriptor(this, elRelationshipType);
                mRelationshipTypeDefs.put(relationshipType.getRelationshipTypeName(), relationshipType);

                elRelationshipType = XmlHelper.getNextChildOfType(elRelationshipType, Tag.RELATIONSHIP_TYPE);
            }
        }
    }

    /**
     * Read the preferences for the application.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readPreferencesFromXml(Element elApplication) {
        mPreferenceDefs = new HashMap();
        Element elPreferences = XmlHelper.getFirstChildOfType(elApplication, Tag.PREFERENCES);
        if (elPreferences != null) {
            Element elPreference = XmlHelper.getFirstChildOfType(elPreferences, Tag.PREFERENCE);
            while (elPreference != null) {
                // first read the name and default value for this preference
                PreferenceDef preferenceDef = new PreferenceDef();
                preferenceDef.readFromDescriptor(this, elPreference);
                mPreferenceDefs.put(preferenceDef.getPreferenceName(), preferenceDef);
                elPreference = XmlHelper.getNextChildOfType(elPreference, Tag.PREFERENCE);
            }
        }
    }

    /**
     * Read the application import handlers defined by the application.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readApplicationImportHandlesFromXml(Element elApplication) {
        mApplicationImportHandles = new HashMap();
        Element importHandleDescriptors = XmlHelper.getFirstChildOfType(elApplication, Tag.APPLICATION_IMPORT_HANDLES);
        if (importHandleDescriptors != null) {
            Element elHandle = XmlHelper.getFirstChildOfType(importHandleDescriptors, Tag.APPLICATION_IMPORT_HANDLE);
            while (elHandle != null) {
                // The element text is a classpath resource path to a handle file, not the handle
                // itself.
                String handleDescriptorPath = XmlHelper.getElementText(elHandle);
                // This path is resolved against ApplicationDef's own package. The other descriptor
                // paths use getClass(), which for a subclass resolves relative paths against the
                // subclass's package. Paths starting with "/" resolve the same way in both cases.
                URL handleDescriptorUrl = ApplicationDef.class.getResource(handleDescriptorPath);
                try {
                    Document handlesDocument = XmlHelper.parseXml(handleDescriptorUrl);
                    Element baseElement = handlesDocument.getDocumentElement();
                    // One handle file may hold several sf-handle elements, and each becomes one
                    // definition keyed by its name. A later duplicate name replaces an earlier
                    // one, also across files.
                    Element descElement = XmlHelper.getFirstChildOfType(baseElement,"sf-handle");
                    while (descElement != null) {
                        ApplicationImportHandleDef thisHandle = new ApplicationImportHandleDef(this.getApplicationName());
                        thisHandle.readFromDescriptor(descElement);
                        mApplicationImportHandles.put(thisHandle.getName(), thisHandle);
                        descElement = XmlHelper.getNextChildOfType(descElement,"sf-handle");
                    }
                } catch (XmlException e) {
                    // Parse errors in a handle file are rethrown unchecked, because this reader
                    // declares no checked exceptions.
                    throw new SfSystemException(e);
                }
                elHandle = XmlHelper.getNextChildOfType(elHandle, Tag.APPLICATION_IMPORT_HANDLE);
            }
        }
    }
    
    /**
     * Read the application export handlers defined by the application.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readApplicationExportHandlesFromXml(Element elApplication) {
        mApplicationExportHandles = new HashMap();
        Element exportHandleDescriptors = XmlHelper.getFirstChildOfType(elApplication, Tag.APPLICATION_EXPORT_HANDLES);
        if (exportHandleDescriptors != null) {
            Element elHandle = XmlHelper.getFirstChildOfType(exportHandleDescriptors, Tag.APPLICATION_EXPORT_HANDLE);
            while (elHandle != null) {
                String handleDescriptorPath = XmlHelper.getElementText(elHandle);
                // Resolved against the runtime class, unlike the import handles above. Duplicate
                // handle names and parse errors are treated the same way as for import handles.
                URL handleDescriptorUrl = getClass().getResource(handleDescriptorPath);
                try {
                    Document handlesDocument = XmlHelper.parseXml(handleDescriptorUrl);
                    Element baseElement = handlesDocument.getDocumentElement();
                    Element descElement = XmlHelper.getFirstChildOfType(baseElement,"sf-handle");
                    while (descElement != null) {
                        ApplicationExportHandleDef thisHandle = new ApplicationExportHandleDef(this.getApplicationName());
                        thisHandle.readFromDescriptor(descElement);
                        mApplicationExportHandles.put(thisHandle.getName(), thisHandle);
                        descElement = XmlHelper.getNextChildOfType(descElement,"sf-handle");
                    }
                } catch (XmlException e) {
                    throw new SfSystemException(e);
                }
                elHandle = XmlHelper.getNextChildOfType(elHandle, Tag.APPLICATION_EXPORT_HANDLE);
            }
        }
    }

    /**
     * Read the service dependencies for the application.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     */
    private void readDependenciesFromXml(Element elApplication) {
        // The list keeps document order and duplicate dependencies, unlike the name-keyed maps.
        mServiceDependencies = new ArrayList();
        Element elDependencies = XmlHelper.getFirstChildOfType(elApplication, Tag.DEPENDENCIES);
        if (elDependencies != null) {
            Element elDependency = XmlHelper.getFirstChildOfType(elDependencies, Tag.SERVICE_DEPENDENCY);
            while (elDependency != null) {
                String serviceName = SfTypeXmlHelper.getChildElementText(elDependency, Tag.SERVICE_NAME,
                        "SfName");
                String serviceVersion = XmlHelper.getChildElementText(elDependency, Tag.SERVICE_VERSION);
                mServiceDependencies.add(new ServiceDependency(serviceName, serviceVersion));

                elDependency = XmlHelper.getNextChildOfType(elDependency, Tag.SERVICE_DEPENDENCY);
            }
        }
    }

    /**
     * Read the entity beans defined by the application.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     * @throws SfApplicationException
     *             If an error is found in the entity bean descriptor.
     */
    private void readEntityBeansFromXml(Element elApplication) throws SfApplicationException {
        mEntityBeanDefs = new HashMap();
        Element elBeanDescriptors = XmlHelper.getFirstChildOfType(elApplication, Tag.BEAN_DESCRIPTORS);
        if (elBeanDescriptors != null) {
            Element elBeanDescriptor = XmlHelper.getFirstChildOfType(elBeanDescriptors, Tag.BEAN_DESCRIPTOR);
            while (elBeanDescriptor != null) {
                String beanDescriptorPath = XmlHelper.getElementText(elBeanDescriptor);
                // The element text is a resource path resolved relative to the runtime class; the
                // definition is read from that file.
                URL beanDescriptorUrl = getClass().getResource(beanDescriptorPath);
                // Uses the application name, so readApplicationNameFromXml must run before this
                // reader.
                EntityBeanDef entityBean = new EntityBeanDef(getApplicationName());
                entityBean.readFromDescriptor(beanDescriptorUrl);
                mEntityBeanDefs.put(entityBean.getName(), entityBean);

                elBeanDescriptor = XmlHelper.getNextChildOfType(elBeanDescriptor, Tag.BEAN_DESCRIPTOR);
            }
        }
    }

    /**
     * Read the tables defined by the application.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     * @throws SfApplicationException
     *             If an error is found in the schema descriptor.
     */
    private void readTableSchemasFromXml(Element elApplication) throws SfApplicationException {
        mTableSchemaDefs = new HashMap();
        Element elTableDescriptors = XmlHelper.getFirstChildOfType(elApplication, Tag.TABLE_DESCRIPTORS);
        if (elTableDescriptors != null) {
            Element elTableDescriptor = XmlHelper.getFirstChildOfType(elTableDescriptors, Tag.TABLE_DESCRIPTOR);
            while (elTableDescriptor != null) {
                String tableDescriptorPath = XmlHelper.getElementText(elTableDescriptor);
                URL tableDescriptorUrl = getClass().getResource(tableDescriptorPath);
                TableSchemaDef tableSchemaDef = new TableSchemaDef();
                tableSchemaDef.readFromDescriptor(tableDescriptorUrl);
                mTableSchemaDefs.put(tableSchemaDef.getName(), tableSchemaDef);

                elTableDescriptor = XmlHelper.getNextChildOfType(elTableDescriptor, Tag.TABLE_DESCRIPTOR);
            }
        }
    }

    /**
     * Read the messaging templates defined by the application.
     * 
     * @param elApplication
     *            The wrapping element for the application profile within an XML document.
     * @throws SfApplicationException
     *             If an error is found in the schema descriptor.
     */
    private void readMessageTemplatesFromXml(Element elApplication) throws SfApplicationException {
        mMessageTemplateDefs = new HashMap();
        Element elMessageTemplateDescriptors = XmlHelper.getFirstChildOfType(elApplication,
                Tag.MESSAGE_TEMPLATE_DESCRIPTORS);
        if (elMessageTemplateDescriptors != null) {
            Element elMessageTemplateDescriptor = XmlHelper.getFirstChildOfType(elMessageTemplateDescriptors,
                    Tag.MESSAGE_TEMPLATE_DESCRIPTOR);

            while (elMessageTemplateDescriptor != null) {
                String messageDescriptorPath = XmlHelper.getElementText(elMessageTemplateDescriptor);
                URL messageDescriptorUrl = getClass().getResource(messageDescriptorPath);
                // mApplicationName must already be set when templates are read.
                MessageTemplateDef messageTemplateDef = new MessageTemplateDef(mApplicationName);
                // Default templates are always loaded with locale "en". The path is passed along,
                // and the locale lookup builds sibling file names from the default template's
                // getURL().
                messageTemplateDef.readFromDescriptor(messageDescriptorUrl, "en",
                        messageDescriptorPath);
                mMessageTemplateDefs.put(messageTemplateDef.getName(), messageTemplateDef);

                elMessageTemplateDescriptor = XmlHelper.getNextChildOfType(elMessageTemplateDescriptor,
                        Tag.MESSAGE_TEMPLATE_DESCRIPTOR);
            }
        }
    }
    
    /**
     * Return the ApplicationImportHandle from this application with name <name>.
     * @param handleName Name of the handle
     * @return  ApplicationImportHandle 
     * @throws NoSuchImportHandleException 
     */
    public ApplicationImportHandleDef getApplicationImportHandleDef(String handleName) throws NoSuchImportHandleException {
        // Handle lookups throw for an unknown name instead of returning null.
        ApplicationImportHandleDef result = (ApplicationImportHandleDef) mApplicationImportHandles.get(handleName);
        if (result == null) {
            throw new NoSuchImportHandleException(handleName);
        } else {
            return result;
        }
    }
    
    /**
     * Return the ApplicationExportHandle from this application with name <name>.
     * @param handleName Name of the handle
     * @return  ApplicationExportHandle 
     * @throws NoSuchExportHandleException 
     */
    public ApplicationExportHandleDef getApplicationExportHandleDef(String handleName) throws NoSuchExportHandleException {
        ApplicationExportHandleDef result = (ApplicationExportHandleDef) mApplicationExportHandles.get(handleName);
        if (result == null) {
            throw new NoSuchExportHandleException(handleName);
        } else {
            return result;
        }
    }
    
    /**
     * Returns a live key-set view. Removing a name through it removes the handle from this
     * definition.
     */
    public Set getApplicationImportHandleNames() {
        return mApplicationImportHandles.keySet();
    }
    
    public Set getApplicationExportHandleNames() {
        return mApplicationExportHandles.keySet();
    }

    /**
     * Get the messaging template names for this application.
     * 
     * @return An array of strings identifying the messaging templates in this application.
     */
    public String[] getMessageTemplateNames() {
        return (String[]) mMessageTemplateDefs.keySet().toArray(new String[0]);
    }

    /**
     * Get the data of a messaging template in the default locale.
     * 
     * @param templateName
     *            The name of the messaging template.
     * @return The messaging template data.
     * @throws NoSuchObjectException
     *             If the messaging template does not exist.
     */
    public MessagingTemplateDO getMessageTemplateData(String templateName) throws NoSuchObjectException {
        // The default-locale variant performs no locale lookup and never adds cache entries.
        MessagingTemplateDO messagingTemplateDO;
        // Throw an exception if the message template does not exist in the hashmap
        if (!mMessageTemplateDefs.containsKey(templateName)) {
            throw new NoSuchObjectException(templateName);
        }

        MessageTemplateDef messageTemplateDef = (MessageTemplateDef) mMessageTemplateDefs.get(templateName);
        messagingTemplateDO = new MessagingTemplateDO();
        messagingTemplateDO.setName(messageTemplateDef.getName());
        messagingTemplateDO.setLocale(messageTemplateDef.getLocale());
        messagingTemplateDO.setDescription(messageTemplateDef.getDescription());
        messagingTemplateDO.setTitleTemplate(messageTemplateDef.getTitle());
        messagingTemplateDO.setBodyTemplate(messageTemplateDef.getBody());

        return messagingTemplateDO;
    }

    /**
     * Get the data of a messaging template for a locale, falling back to the default template.
     * 
     * @param templateName
     *            The name of the messaging template.
     * @param locale
     *            The requested locale.
     * @return The messaging template data.
     * @throws NoSuchObjectException
     *             If the messaging template does not exist.
     */
    public MessagingTemplateDO getMessageTemplateData(String templateName, Locale locale)
            throws NoSuchObjectException {
        MessageTemplateDef messageTemplateDef = null;
        MessagingTemplateDO messagingTemplateDO;
        // Throw an exception if the message template does not exist in the hashmap
        if (!mMessageTemplateDefs.containsKey(templateName)) {
            // Only the default template's name is checked. A localized variant is never served for
            // a name whose default template is absent, even if a localized file exists.
            throw new NoSuchObjectException(templateName);
        }

        // locale must not be null. A language-only locale has an empty country, so the suffix
        // stays "_fr" and the two keys below are the same.
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // Construct the locale suffix
        String localeSuffix = "_" + language;
        if (!StringUtil.isEmpty(country)) {
            localeSuffix += "_" + country;
        }

        // Check if the default locale is passed in
        String defaultLocaleString = "_en";

        // Only a bare English locale, whose suffix is exactly "_en", goes straight to the default
        // template. "en_US" builds "_en_US" and takes the lookup path below. It ends on the
        // default entry only when no "_en_US" or "_en" key or file exists.
        if (defaultLocaleString.equals(localeSuffix)) {
            messageTemplateDef = (MessageTemplateDef) mMessageTemplateDefs.get(templateName);
        } else {
            // Keys are the template name plus a suffix. For Locale("fr", "FR") and template
            // "welcome", key is "welcome_fr_FR" and key1 is "welcome_fr". The full key is tried
            // first, so a country-specific template wins over a language-only one.
            String key = templateName + localeSuffix;
            String key1 = templateName + "_" + language;
            if (mMessageTemplateDefs.containsKey(key)) {
                messageTemplateDef = (MessageTemplateDef) mMessageTemplateDefs.get(key);
            } else if (mMessageTemplateDefs.containsKey(key1)) {
                messageTemplateDef = (MessageTemplateDef) mMessageTemplateDefs.get(key1);
            } else {

                // Get the default entry from the map
                MessageTemplateDef originalDef = (MessageTemplateDef) mMessageTemplateDefs.get(templateName);

                // Get the message URL
                String originalURL = originalDef.getURL();
                // Strip ".xml" and add locale string
                String prefix = originalURL.substring(0, originalURL.indexOf(".xml"));

                // Construct the localized message template URL
                String newURL = prefix + localeSuffix + ".xml";

                // Try to see if the file can be found and give priority to language and country
                // For example if both messagingTemplate_fr.xml and messagingTemplate_fr_FR.xml exist
                // then messagingTemplate_fr_FR.xml should take the priority
                URL localizedDescriptorUrl = getClass().getResource(newURL);

                // newURL is the default template's URL cut before its first ".xml", plus the full
                // suffix. For example "/msg/welcome.xml" becomes "/msg/welcome_fr_FR.xml", so the
                // default URL must contain ".xml". If that resource is missing, the language-only
                // file "/msg/welcome_fr.xml" is tried next.
                if (localizedDescriptorUrl == null) {
                    localeSuffix = "_" + language;
                    newURL = prefix + localeSuffix + ".xml";
                    localizedDescriptorUrl = getClass().getResource(newURL);
                }

                // If no file can be found nullify the local string
                if (localizedDescriptorUrl == null) {
                    // Neither localized file exists. The empty suffix selects the default template
                    // below.
                    localeSuffix = "";
                }

                if (StringUtil.isEmpty(localeSuffix)) {
                    // Could not find the file for localized version use default
                    messageTemplateDef = (MessageTemplateDef) mMessageTemplateDefs.get(templateName);
                } else {
                    // Need to construct the messageTemplateDef object
                    // Get ready to read the descriptor
                    messageTemplateDef = new MessageTemplateDef(mApplicationName);
                    // The parsed template is stored in the shared map under its name plus the
                    // suffix that was found. A later request for the same locale then hits the key
                    // lookups above without reading the file again, as long as the descriptor's
                    // name equals templateName. Entries added here also show up in
                    // getMessageTemplateNames. A parse failure is rethrown unchecked as
                    // SfSystemException, because this method declares only NoSuchObjectException.
                    try {
                        // substring(1) drops the leading underscore. "_fr_FR" is passed as locale
                        // "fr_FR", and "_fr" as "fr".
                        messageTemplateDef.readFromDescriptor(localizedDescriptorUrl, localeSuffix.substring(1),
                                newURL);
                        // Put this entry in the hashmap for future use
                        mMessageTemplateDefs.put(messageTemplateDef.getName() + localeSuffix, messageTemplateDef);
                    } catch (XmlException e) {
                        throw new SfSystemException(e);
                    }
                }
            }
        }

        // A new transfer object is filled on every call, so changes a caller makes to it do not
        // reach the cached definition.
        messagingTemplateDO = new MessagingTemplateDO();
        messagingTemplateDO.setName(messageTemplateDef.getName());
        messagingTemplateDO.setLocale(messageTemplateDef.getLocale());
        messagingTemplateDO.setDescription(messageTemplateDef.getDescription());
        messagingTemplateDO.setTitleTemplate(messageTemplateDef.getTitle());
        messagingTemplateDO.setBodyTemplate(messageTemplateDef.getBody());

        return messagingTemplateDO;
    }

    /**
     * Does nothing when no manager class was read, and getApplicationManager then stays null. The
     * class needs an accessible no-argument constructor. Instantiation and initialize failures are
     * all wrapped with the application name. Each call creates and stores a new manager instance.
     */
    public void initializeManager() throws ApplicationRegistryException {
        if (mApplicationManagerClass == null) {
            return;
        }

        // Create and initialize the application manager.
        try {
            mApplicationManager = (ApplicationManager) mApplicationManagerClass.newInstance();
            mApplicationManager.initialize(this);
        } catch (InstantiationException e) {
            throw new ApplicationRegistryException("Failed to instantiate application manager: " + mApplicationName, e);
        } catch (IllegalAccessException e) {
            throw new ApplicationRegistryException("Failed to instantiate application manager: " + mApplicationName, e);
        } catch (SfApplicationException e) {
            throw new ApplicationRegistryException("Failed to instantiate application manager: " + mApplicationName, e);
        }
    }

    /**
     * Get the application manager for this application.
     * 
     * @return The application manager; or null if it has not been initialized.
     */
    public ApplicationManager getApplicationManager() {
        return mApplicationManager;
    }
}
