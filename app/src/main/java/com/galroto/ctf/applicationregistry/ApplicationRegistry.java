package com.galroto.ctf.applicationregistry;

import com.galroto.ctf.applicationregistry.ejb.impl.ObjectTypeHelperBean;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidObjectGuidException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDef;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDefIF;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationRegistryException;
import com.jalvinex.sf.server.apps.sfmain.application.MemberTypeDef;
import com.jalvinex.sf.server.apps.sfmain.application.ObjectTypeDef;
import com.jalvinex.sf.server.apps.sfmain.application.RelationshipTypeDef;
import com.jalvinex.sf.server.common.deployer.ApplicationDescriptor;
import com.jalvinex.sf.server.common.deployer.DeploymentException;
import com.jalvinex.sf.server.common.deployer.DeploymentType;
import com.jalvinex.sf.server.common.relationship.Cardinality;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.NoSuchApplicationException;
import com.jalvinex.sf.server.services.application.NoSuchObjectTypeException;
import com.jalvinex.sf.server.services.application.NoSuchRelationshipTypeException;
import com.jalvinex.sf.server.services.application.NoSuchTableException;
import com.jalvinex.sf.server.services.application.RelationshipTypeDO;
import com.jalvinex.sf.server.services.application.TableSchemaDef;
import com.jalvinex.sf.server.types.GlobalPlugComponentType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ObjectTypeKey;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * Keeps track of installed applications, their object types, tables and relationship types.
 */
public class ApplicationRegistry {

    private static final Logger           smLogger    = Logger.getLogger(ApplicationRegistry.class);

    /**
     * "*" as a relationship member type means any type. It is stored as a null origin or target
     * type.
     */
    private static final String           WILDCARD    = "*";

    /**
     * Created when the class loads. Every caller shares this one instance and its plain,
     * unsynchronized maps.
     */
    private static final ApplicationRegistry smInstance = new ApplicationRegistry();

    /**
     * TreeMap, so application names and definitions are returned in name order.
     */
    private Map<String, ApplicationDef>   mApplications;

    // map type name -> Type
    private Map<String, ObjectType>       mObjectTypes;

    // map of TableSchemaDef objects that hold definition for all application
    // tables
    private Map<String, TableSchemaDef>   mTableSchemas;

    /**
     * Filled in cacheTypes. getApplicationNameFromObjectType depends on it, and so relies on
     * ObjectType equality.
     */
    private Map<ObjectType, String>       mObjectTypeApplicationMap;

    // mapping between object types and their respective type keys
    private Map<ObjectType, ObjectTypeKey> mObjectTypeToKeyMap;

    /**
     * Inverse of mObjectTypeToKeyMap. Both are filled only in deployTypes, so they stay empty for
     * applications deployed with deployTypes false.
     */
    private Map<ObjectTypeKey, ObjectType> mKeyToObjectTypeMap;

    // mapping from the type prefixes to the type objects
    // This allows us to map keys to proper types
    private Map<String, ObjectType>       mPrefixObjectTypeMap;

    // Map of relationship definitions
    private Map<String, RelationshipTypeDO> mRelationshipTypeMap;
    // map of template to source applications
    private Map<String, String>            mTemplateApplicationNames;

    /**
     * Construct the application registry
     */
    private ApplicationRegistry() {
        // Initialize the collections that hold application definitions
        mApplications = new TreeMap<String, ApplicationDef>();
        mObjectTypes = new TreeMap<String, ObjectType>();
        mTableSchemas = new HashMap<String, TableSchemaDef>();
        mObjectTypeApplicationMap = new HashMap<ObjectType, String>();
        mObjectTypeToKeyMap = new HashMap<ObjectType, ObjectTypeKey>();
        mKeyToObjectTypeMap = new HashMap<ObjectTypeKey, ObjectType>();
        mPrefixObjectTypeMap = new HashMap<String, ObjectType>();
        mRelationshipTypeMap = new HashMap<String, RelationshipTypeDO>();
        mTemplateApplicationNames = new HashMap<String, String>();
    }

    public static ApplicationRegistry getInstance() {
        return smInstance;
    }

    /**
     * Relationship types are not cached here. They are resolved later in initializeApplications,
     * so a relationship may name object types from applications deployed after this one.
     */
    public void deployApplication(ApplicationDescriptor descriptor,
			boolean deployTypes) throws DeploymentException {
		ApplicationDef applicationDef = descriptor.getApplicationDef();
		// A second deployment under the same application name is rejected before anything is
		// cached.
		if (mApplications.get(applicationDef.getApplicationName()) != null) {
			throw new DeploymentException("Component already deployed: ",
					DeploymentType.APPLICATION, descriptor.getXmlUrl());
		}
		// Types and tables are checked for duplicates before the application is registered, so a
		// duplicate type or table throws with nothing cached.
		checkDuplicates(applicationDef);
		mApplications.put(applicationDef.getApplicationName(), applicationDef);
		cacheTypes(applicationDef);
		cacheTableSchemas(applicationDef);

		if (deployTypes) {
			deployTypes(applicationDef);
		}
		smLogger.info("Application Deployed: "
				+ applicationDef.getApplicationName());
	}

    private void checkDuplicates(ApplicationDef applicationDef) {
        String[] objectTypeNames = applicationDef.getObjectTypeNames();
        for (int i = 0; i < objectTypeNames.length; i++) {
            ObjectType objectType = applicationDef.getObjectTypeDef(objectTypeNames[i]).getObjectType();
            if (mObjectTypes.get(objectType.getObjectTypeName()) != null) {
                throw new DeploymentException("Duplicate Object Type: " + objectType.getObjectTypeName());
            }
        }
        String[] tableNames = applicationDef.getTableNames();
        for (int i = 0; i < tableNames.length; i++) {
            if (mTableSchemas.get(tableNames[i]) != null) {
                throw new DeploymentException("Duplicate Table: " + tableNames[i]);
            }
        }
    }

    private void deployTypes(ApplicationDef applicationDef) {
		String[] typeNames = applicationDef.getObjectTypeNames();
		// The helper bean is obtained per call and destroyed in the finally block, so it is
		// released even when one type's deployment throws. Types deployed before that failure keep
		// their map entries.
		Instance<ObjectTypeHelperBean> instance = CDI.current()
				.select(ObjectTypeHelperBean.class);

		ObjectTypeHelperBean objectTypeHelperBean = instance.get();
		try {

			for (int i = 0; i < typeNames.length; i++) {
				String typeName = typeNames[i];
				ObjectTypeDef typeDef = applicationDef.getObjectTypeDef(typeName);
				ObjectTypeKey objectTypeKey = objectTypeHelperBean.deployObjectType(
						typeDef.getObjectTypeName(), applicationDef.getApplicationName(),
						typeDef.getObjectTypePrefix());
				// Both directions are updated together so getObjectTypeKey and
				// getObjectTypeFromKey stay inverse to each other.
				mObjectTypeToKeyMap.put(typeDef.getObjectType(), objectTypeKey);
				mKeyToObjectTypeMap.put(objectTypeKey, typeDef.getObjectType());
			}
		} finally {
			instance.destroy(objectTypeHelperBean);
		}
	}

    /**
     * Cache the object types for a given application. NOTE: We are caching by type name not by prefix.
     */
    private void cacheTypes(ApplicationDef applicationDef) {
        String[] objectTypeNames = applicationDef.getObjectTypeNames();
        for (int i = 0; i < objectTypeNames.length; i++) {
            String objectTypeName = objectTypeNames[i];
            ObjectTypeDef typeDef = applicationDef.getObjectTypeDef(objectTypeName);
            ObjectType objectType = typeDef.getObjectType();
            // Type names must be unique across all applications. Prefixes are not checked, so a
            // later type with the same prefix replaces the earlier one in mPrefixObjectTypeMap.
            if (mObjectTypes.get(objectType.getObjectTypeName()) != null) {
                throw new DeploymentException("Duplicate Object Type: " + objectType.getObjectTypeName());
            }
            mObjectTypes.put(objectType.getObjectTypeName(), objectType);
            mObjectTypeApplicationMap.put(objectType, applicationDef.getApplicationName());
            mPrefixObjectTypeMap.put(typeDef.getObjectTypePrefix(), objectType);
        }
    }

    /**
     * Returns object type to application name mapping.
     *
     * @return Map
     */
    public Map getObjectTypeApplicationMap() {
        // Returns the internal map itself. Callers see later deployments, and changes they make
        // alter the registry.
        return mObjectTypeApplicationMap;
    }

    /**
     * cache the definitions of all tables used by given application
     *
     * @param applicationDef
     */
    public void cacheTableSchemas(ApplicationDef applicationDef) {
        String[] tableNames = applicationDef.getTableNames();
        for (int i = 0; i < tableNames.length; i++) {
            String tableName = tableNames[i];
            TableSchemaDef tableSchemaDef = applicationDef.getTableSchemaDef(tableName);

            // Table names must be unique across all applications.
            if (mTableSchemas.get(tableName) != null) {
                throw new DeploymentException("Duplicate Table: " + tableName);
            }
            mTableSchemas.put(tableName, tableSchemaDef);
        }
    }

    /**
     * Cache the relationship types for a given application.
     */
    private void cacheRelationshipTypes(ApplicationDef applicationDef) {
        // Every origin and target name other than "*" must already be in mObjectTypes, so this
        // runs only after all applications are deployed. A later relationship with the same name
        // overwrites the earlier one.
        String[] relationshipTypeNames = applicationDef.getRelationshipTypeNames();
        for (int i = 0; i < relationshipTypeNames.length; i++) {
            // Get the ApplicationRegistry definition for the relationship
            // TYPE
            String relationshipTypeName = relationshipTypeNames[i];
            RelationshipTypeDef relationshipTypeDef = applicationDef.getRelationshipTypeDef(relationshipTypeName);

            // Build the data object for the relationship type
            RelationshipTypeDO relationshipTypeData = new RelationshipTypeDO();
            relationshipTypeData.setName(relationshipTypeDef.getRelationshipTypeName());

            // Get the definitions for each side of relationship
            MemberTypeDef originTypeDef = relationshipTypeDef.getOriginTypeDef();
            String originTypeName = originTypeDef.getTypeName();
            ObjectType originType = null;
            if (WILDCARD.equals(originTypeName)) {
                originType = null;
            } else {
                originType = mObjectTypes.get(originTypeName);
                if (originType == null) {
                    throw new DeploymentException("Invalid origin object type (" + originTypeDef.getTypeName()
                            + ") in relationship definition (" + relationshipTypeName + ").");
                }
            }
            String originViewPermission = originTypeDef.getViewPermission();
            String originModifyPermission = originTypeDef.getModifyPermission();
            relationshipTypeData.setOriginType(originType);
            relationshipTypeData.setOriginViewPermission(originViewPermission);
            relationshipTypeData.setOriginModifyPermission(originModifyPermission);

            MemberTypeDef targetTypeDef = relationshipTypeDef.getTargetTypeDef();
            String targetTypeName = targetTypeDef.getTypeName();
            ObjectType targetType = null;
            if (WILDCARD.equals(targetTypeName)) {
                targetType = null;
            } else {
                targetType = mObjectTypes.get(targetTypeName);
                if (targetType == null) {
                    throw new DeploymentException("Invalid target object type (" + targetTypeDef.getTypeName()
                            + ") in relationship definition (" + relationshipTypeName + ").");
                }
            }
            String targetViewPermission = targetTypeDef.getViewPermission();
            String targetModifyPermission = targetTypeDef.getModifyPermission();
            relationshipTypeData.setTargetType(targetType);
            relationshipTypeData.setTargetViewPermission(targetViewPermission);
            relationshipTypeData.setTargetModifyPermission(targetModifyPermission);

            Cardinality cardinality = relationshipTypeDef.getCardinality();
            relationshipTypeData.setCardinality(cardinality);

            relationshipTypeData.setMutable(relationshipTypeDef.isMutable());

            // Add all new definitions into caches
            mRelationshipTypeMap.put(relationshipTypeName, relationshipTypeData);
        }
    }

    /**
     * Cache the template name to application names that were published
     *
     * @param applicationDef
     */
    public void cacheTemplateApplicationNames(ApplicationDefIF applicationDef) {
        // A later application publishing the same template name replaces the earlier mapping.
        String[] templateNames = applicationDef.getMessageTemplateNames();
        for (int i = 0; i < templateNames.length; i++) {
            String templateName = templateNames[i];
            mTemplateApplicationNames.put(templateName, applicationDef.getApplicationName());
        }
    }

    /**
     * Iterate through all deployed applications
     *
     * @return all applications, if there are no applications, then an empty iterator is returned.
     */
    public Iterator getApplications() {
        return mApplications.values().iterator();
    }

    /**
     * Initialize all the installed applications
     *
     * @throws ApplicationRegistryException
     */

	public void initializeApplications() throws ApplicationRegistryException {

		// Initialize the application managers and cache their relationship types
		Iterator applications = getApplications();
		// Each manager is initialized before that application's relationship types are cached. A
		// bad relationship definition throws DeploymentException and stops the remaining
		// applications.
		while (applications.hasNext()) {
			ApplicationDef applicationDef = (ApplicationDef) applications
					.next();
			applicationDef.initializeManager();
            cacheRelationshipTypes(applicationDef);
		}

	}

    /**
     * Get the names of all installed applications
     *
     * @return all application names, if there are no applications return an array of length 0
     */
    public String[] getApplicationNames() {
        // An empty registry yields an empty array, never null.
        return mApplications.keySet().toArray(new String[0]);
    }

    /**
     * Get the application definition for a given application
     *
     *
     * @return the definition for the given application
     */
    public ApplicationDef getApplicationDef(String applicationName) throws NoSuchApplicationException {
        ApplicationDef applicationDef = mApplications.get(applicationName);
        if (applicationDef == null) {
            throw new NoSuchApplicationException(applicationName);
        }
        return applicationDef;
    }

    /**
     * Get the name of the application in which the given object type was defined
     *
     * @param objectType the object type
     * @return the name of the application in which the given object type was defined
     */
    public String getApplicationNameFromObjectType(ObjectType objectType) {
        // An unknown type throws here, so the null check in getObjectTypeDef is reached only when
        // a type is mapped to null.
        if (!mObjectTypeApplicationMap.containsKey(objectType)) {
            throw new NoSuchObjectTypeException(objectType.getPrefix());
        }
        return mObjectTypeApplicationMap.get(objectType);
    }

    /**
     * Get the definition of the given object type.
     *
     * @param objectType the object type
     * @return the definition of the given object type.
     */
    public ObjectTypeDef getObjectTypeDef(ObjectType objectType) throws NoSuchObjectTypeException {
        String applicationName = getApplicationNameFromObjectType(objectType);
        if (applicationName == null) {
            throw new NoSuchObjectTypeException(objectType.getObjectTypeName());
        }

        // Looks up the application named by the type itself, not the name returned above.
        // getApplicationDef throws rather than returning null.
        ApplicationDef applicationDef = getApplicationDef(objectType.getApplicationName());
        if (applicationDef == null) {
            throw new SfSystemException();
        }

        ObjectTypeDef objectTypeDef = applicationDef.getObjectTypeDef(objectType.getObjectTypeName());
        if (objectTypeDef == null) {
            throw new SfSystemException();
        }
        return objectTypeDef;
    }

    /**
     * Get the RelationshipTypeDO definition for a given relationship type.
     *
     * @param relationshipTypeName the name of the relationship type
     * @return the definition of the relationship type
     * @throws com.jalvinex.sf.server.services.application.NoSuchRelationshipTypeException
     *          if the lookup fails
     */
    public RelationshipTypeDO getRelationshipTypeData(String relationshipTypeName) throws NoSuchRelationshipTypeException {
        RelationshipTypeDO relationshipTypeData = mRelationshipTypeMap.get(relationshipTypeName);
        if (relationshipTypeData == null) {
            throw new NoSuchRelationshipTypeException(relationshipTypeName);
        }
        return relationshipTypeData;
    }

    /**
     * Get the definition of the given table.
     * @param tableName the name of the table
     * @return the definition of the given table.
     * @throws com.jalvinex.sf.server.services.application.NoSuchTableException
     *          if the lookup fails
     */
    public TableSchemaDef getTableSchemaDef(String tableName) throws NoSuchTableException {
        TableSchemaDef tableSchemaDef = mTableSchemas.get(tableName);
        if (tableSchemaDef == null) {
            throw new NoSuchTableException(tableName);
        }
        return tableSchemaDef;
    }

    /**
     * Get the definition of the source application that published the given
     * template
     *
     * @param templateName
     * @return application definition
     */
    public ApplicationDef getApplicationDefFromTemplate(String templateName) throws NoSuchObjectException,
            NoSuchApplicationException {
        // An unknown template gives NoSuchObjectException. A known template whose application is
        // not registered gives NoSuchApplicationException.
        String applicationName = mTemplateApplicationNames.get(templateName);
        if (applicationName != null) {
            ApplicationDef applicationDef = mApplications.get(applicationName);
            if (applicationDef == null) {
                throw new NoSuchApplicationException(applicationName);
            }
            return applicationDef;
        } else {
            throw new NoSuchObjectException(templateName);
        }
    }

    /**
     * This is called every time a global id is passed in to see what type object it refers to
     */
    public ObjectKey getObjectKeyFromGuid(String guid) throws InvalidObjectGuidException {
        String prefix = null;

        // Without "_" the prefix runs up to the first digit, e.g. "abc123" gives "abc". With "_"
        // it is the text before the first "_", e.g. "abc_12_34" gives "abc". A guid with neither a
        // digit nor "_" leaves prefix null.
        char[] ch = guid.toCharArray();
        // get the prefix before an _ (collision case) or a number (normal case)
        if (!guid.contains("_")) {
            for (int i = 0; i < ch.length; i++) {
                if (Character.isDigit(ch[i])) {
                    prefix = guid.substring(0, i);
                    break;
                }
            }
        } else {
            prefix = guid.split("_")[0];
        }

        if (prefix == null) {
            throw new InvalidObjectGuidException("Unable to parse guid: ", guid);
        }

        /*
         * if the _ is present in the id it means the id could be of a third party app object id with project id or id of an object in the integrated application
         * prefix the guid with the global plug component prefix and the link id to be able to link the integrated object
         */

        try {
            // An underscored guid with any other prefix is rewritten under the global plug
            // component prefix. For example, "abc_12_34" becomes P + "_" + linkId + "_abc_12_34",
            // where P is that prefix. Only NoSuchObjectException from these lookups becomes
            // InvalidObjectGuidException.
            if (guid.contains("_")&& !prefix.equals(GlobalPlugComponentType.getType().getPrefix())) {
                String plugId = ServiceUtil.getPluggableService().getPlugIdByPrefix(prefix);
                String projectId = ServiceUtil.getPluggableService().getProjectIdByIntegratedAppObjectId(guid);
                String linkId = ServiceUtil.getPluggableService().getLinkPluggableComponent(projectId, plugId);
                // linkId is guid of link object id, construct guid for global plugcomponent
                prefix = GlobalPlugComponentType.getType().getPrefix();
                guid = prefix + "_" + linkId + "_" + guid;
            }
        } catch (NoSuchObjectException e) {
            throw new InvalidObjectGuidException("Object Not found: ", guid);
        }

        // The prefix, possibly replaced above, must belong to a cached type.
        ObjectType objectType = mPrefixObjectTypeMap.get(prefix);
        if (objectType == null) {
            throw new InvalidObjectGuidException("Invalid guid : ", guid);
        }
        // try to get the key for this guid - if it is not valid, it will throw
        // an exception
        String oldPackageName = "com.jalvinex.sf.server.types";
        // The key class name is the type name plus "Key", and it needs a public constructor taking
        // the guid String. Any reflection failure, including that constructor rejecting the guid,
        // ends as SfSystemException rather than InvalidObjectGuidException.
        try {
            Class clazz = Class.forName(oldPackageName + "." + objectType.getObjectTypeName() + "Key");

            Constructor constructor = clazz.getConstructor(new Class[] { String.class });
            return (ObjectKey) constructor.newInstance(new Object[] { guid });
        } catch (ClassNotFoundException cnfe) {
            String packageName = ObjectType.class.getPackage().getName();
            try {
                Class clazz = Class.forName(packageName + "." + objectType.getObjectTypeName() + "Key");
                Constructor constructor = clazz.getConstructor(new Class[] { String.class });
                return (ObjectKey) constructor.newInstance(new Object[] { guid });
            } catch (Exception e) {
                throw new SfSystemException(e);
            }
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Does the same as getObjectKeyFromGuid() that throws InvalidObjectGuidException. Method converts InvalidObjectGuidException to
     * IllegalArgumentException
     *
     * @param guidString string representation of guid
     * @return ObjectKey object
     */
    public ObjectKey getObjectKey(String guidString) {
        // Only InvalidObjectGuidException is converted. SfSystemException from an unbuildable key
        // passes through unchanged.
        try {
            return getObjectKeyFromGuid(guidString);
        } catch (InvalidObjectGuidException e) {
            throw new IllegalArgumentException(e.getErrorMessage(), e);
        }
    }

    /**
     * Get the database key for a given object type
     *
     * @param objectType the object type to lookup a key for
     * @return ObjectTypeKey that corresponds to the given object type
     */
    public ObjectTypeKey getObjectTypeKey(ObjectType objectType) {
        // Types cached without deployTypes have no key, so asking for one ends here with a fatal
        // log and SfSystemException.
        ObjectTypeKey objectTypeKey = mObjectTypeToKeyMap.get(objectType);
        if (objectTypeKey == null) {
            smLogger.fatal("Object type has no database key?" + objectType.getTypeString());
            throw new SfSystemException();
        }
        return objectTypeKey;
    }

    /**
     * Get the type corresponding to the given key
     *
     * @param objectTypeKey the key to lookup the type for
     * @return the type corresponding to the key
     */
    public ObjectType getObjectTypeFromKey(ObjectTypeKey objectTypeKey) {
        // A key not produced by deployTypes in this process has no type and is treated as a system
        // error.
        ObjectType objectType = mKeyToObjectTypeMap.get(objectTypeKey);
        if (objectType == null) {
            smLogger.fatal("Object type key not in database?" + objectTypeKey.getGuid());
            throw new SfSystemException();
        }
        return objectType;
    }

}
