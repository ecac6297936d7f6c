package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type of the objects of one application, e.g. the artifacts of the tracker application. A type
 * is named by its application and its object type name; its type string joins both with ".",
 * e.g. "Tracker.Artifact", and is what is stored wherever a type is kept as text.
 * <p>
 * Each type exists once: the class XType of this package holds the type named X as a singleton,
 * returned by XType.getType(), and the key class of its objects is XKey. All types are registered
 * here as they are created, so that they can be found by type string or by name; type strings are
 * matched without regard to case, as application names are compared elsewhere. The operations
 * defined on a type (grouped in categories such as "view" or "edit") are registered with it.
 */
public class ObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the main application, which owns the framework types. */
    static final String SFMAIN_APPLICATION_NAME = "sfmain";

    /** The class of the type named X is XType in this package. */
    private static final String TYPE_CLASS_SUFFIX = "Type";

    private static final String TYPE_STRING_SEPARATOR = ".";

    private static final Map<String, ObjectType> smTypesByTypeString = new ConcurrentHashMap<String, ObjectType>();

    private static final Map<String, ObjectType> smTypesByName = new ConcurrentHashMap<String, ObjectType>();

    private static final ObjectType smType = new ObjectType(SFMAIN_APPLICATION_NAME, "Object", null, null);

    private final String mApplicationName;

    private final String mObjectTypeName;

    private final String mPrefix;

    private final String mFieldsClassName;

    /** Operations of this type by "category.name"; rebuilt by the singleton, not serialized. */
    private transient Map<String, Operation> mOperations;

    /**
     * Creates a type and registers it, unless a type with the same type string is registered
     * already.
     *
     * @param applicationName the name of the application defining the type
     * @param objectTypeName the name of the type
     * @param prefix the prefix of the ids of objects of this type, or null
     * @param fieldsClassName the name of the fields class describing the type's table, or null
     */
    protected ObjectType(String applicationName, String objectTypeName, String prefix, String fieldsClassName) {
        mApplicationName = applicationName;
        mObjectTypeName = objectTypeName;
        mPrefix = prefix;
        mFieldsClassName = fieldsClassName;
        register(this);
    }

    private static void register(ObjectType objectType) {
        if (smTypesByTypeString.putIfAbsent(key(objectType.getTypeString()), objectType) == null) {
            smTypesByName.putIfAbsent(objectType.getObjectTypeName(), objectType);
        }
    }

    private static String key(String typeString) {
        return typeString.toLowerCase(Locale.ROOT);
    }

    /**
     * @return the generic type of any object, "sfmain.Object"
     */
    public static ObjectType getType() {
        return smType;
    }

    /**
     * Finds a registered type by type string (e.g. "Tracker.Artifact") or by type name (e.g.
     * "Artifact"). A type whose class has not been loaded yet is loaded first.
     *
     * @param typeName the type string or the type name
     * @return the type, or null if there is no such type
     */
    public static ObjectType findObjectType(String typeName) {
        if (typeName == null) {
            return null;
        }
        ObjectType objectType = lookup(typeName);
        if (objectType == null) {
            loadTypeClass(typeName.substring(typeName.lastIndexOf(TYPE_STRING_SEPARATOR) + 1));
            objectType = lookup(typeName);
        }
        return objectType;
    }

    /**
     * Gets the type with the given application and name: the registered one if there is one,
     * otherwise a new type, which is registered.
     *
     * @param applicationName the name of the application defining the type
     * @param objectTypeName the name of the type
     * @return the type
     */
    public static ObjectType createObjectType(String applicationName, String objectTypeName) {
        String typeString = key(applicationName + TYPE_STRING_SEPARATOR + objectTypeName);
        ObjectType objectType = smTypesByTypeString.get(typeString);
        if (objectType == null) {
            loadTypeClass(objectTypeName);
            objectType = smTypesByTypeString.get(typeString);
        }
        if (objectType == null) {
            new ObjectType(applicationName, objectTypeName, null, null);
            objectType = smTypesByTypeString.get(typeString);
        }
        return objectType;
    }

    private static ObjectType lookup(String typeName) {
        ObjectType objectType = smTypesByTypeString.get(key(typeName));
        if (objectType == null) {
            objectType = smTypesByName.get(typeName);
        }
        return objectType;
    }

    /**
     * Loads and initializes the class XType for the type named X, which registers its singleton.
     */
    private static void loadTypeClass(String objectTypeName) {
        try {
            Class.forName(ObjectType.class.getPackage().getName() + "." + objectTypeName + TYPE_CLASS_SUFFIX, true,
                    ObjectType.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // not a type with a class of its own
        }
    }

    /**
     * @return the type string, the application name and the type name joined with "."
     */
    public String getTypeString() {
        return mApplicationName + TYPE_STRING_SEPARATOR + mObjectTypeName;
    }

    /**
     * @return the name of the type, e.g. "Artifact"
     */
    public String getObjectTypeName() {
        return mObjectTypeName;
    }

    /**
     * @return the name of the application defining the type, e.g. "Tracker"
     */
    public String getApplicationName() {
        return mApplicationName;
    }

    /**
     * @return the prefix of the ids of objects of this type, e.g. "artf", or null if the type has
     *         none
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * @return the name of the fields class describing the table of this type, or null
     */
    public String getFieldsClassName() {
        return mFieldsClassName;
    }

    private Map<String, Operation> getOperations() {
        if (mOperations == null) {
            mOperations = new ConcurrentHashMap<String, Operation>();
        }
        return mOperations;
    }

    /**
     * Registers an operation defined on this type.
     *
     * @param operation the operation
     */
    protected void addOperation(Operation operation) {
        getOperations().put(operation.getCategoryName() + TYPE_STRING_SEPARATOR + operation.getName(), operation);
    }

    /**
     * @param operationName the category and the name of the operation joined with ".", e.g.
     *            "view.view"
     * @return the operation of this type with that name
     * @throws NoSuchOperationException if this type defines no such operation
     */
    public Operation findOperationByName(String operationName) {
        Operation operation = getOperations().get(operationName);
        if (operation == null) {
            int index = operationName.indexOf(TYPE_STRING_SEPARATOR);
            String categoryName = index < 0 ? operationName : operationName.substring(0, index);
            String name = index < 0 ? operationName : operationName.substring(index + 1);
            throw new NoSuchOperationException(new Operation(this, categoryName, name, null, null));
        }
        return operation;
    }

    /**
     * Types are equal when their type strings are equal, without regard to case.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectType)) {
            return false;
        }
        return getTypeString().equalsIgnoreCase(((ObjectType) obj).getTypeString());
    }

    public int hashCode() {
        return key(getTypeString()).hashCode();
    }

    /**
     * @return the type string; findObjectType accepts it back
     */
    public String toString() {
        return getTypeString();
    }

    /**
     * A deserialized type is replaced by the registered one, so each type stays a singleton.
     */
    protected Object readResolve() throws ObjectStreamException {
        ObjectType objectType = findObjectType(getTypeString());
        if (objectType == null) {
            register(this);
            objectType = smTypesByTypeString.get(key(getTypeString()));
        }
        return objectType;
    }

    /**
     * A category of the operations of a type, e.g. "view". The types hold their categories as
     * constants (CATEGORY_VIEW, CATEGORY_EDIT...), each holding its operations as constants.
     */
    public static class OperationCategory implements Serializable {

        private static final long serialVersionUID = 1L;

        private final ObjectType mObjectType;

        private final String mName;

        /**
         * @param objectType the type the operations of the category are defined on
         * @param name the name of the category
         */
        protected OperationCategory(ObjectType objectType, String name) {
            mObjectType = objectType;
            mName = name;
        }

        /**
         * @return the name of the category, e.g. "view"
         */
        public String getName() {
            return mName;
        }

        /**
         * Defines an operation of this category and registers it with the type.
         *
         * @param name the name of the operation
         * @return the operation
         */
        protected Operation createOperation(String name) {
            Operation operation = new Operation(mObjectType, mName, name, null, null);
            mObjectType.addOperation(operation);
            return operation;
        }
    }
}
