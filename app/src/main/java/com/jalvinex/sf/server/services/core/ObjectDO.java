package com.jalvinex.sf.server.services.core;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserKey;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Data object of an object the application keeps: it has an id (a key), an object type, a version
 * for optimistic locking and the names and dates of its creation and last change.
 * <p>
 * A light weight data object is one that the service filled only partly (for speed); it must not be
 * used to describe a change.
 */
public abstract class ObjectDO extends EntityDO {

    private static final long serialVersionUID = 3203185062893993544L;

    /** Separator of the values of one audited property that holds several values. */
    private static final String VALUE_DELIMITER = "\n";

    /**
     * Properties of the subclasses that follow from other properties (the path follows from the
     * parent and the name) and are not audited on their own.
     */
    private static final Set<String> NOT_AUDITED = new HashSet<String>(Arrays.asList(new String[] { "path" }));

    private ObjectKey mId;

    private ObjectType mType;

    private int mVersion;

    private String mCreatedBy;

    private Date mCreatedDate;

    private String mLastModifiedBy;

    private Date mLastModifiedDate;

    private boolean mLightWeight;

    /**
     * @return the key of the object
     */
    public ObjectKey getId() {
        return mId;
    }

    /**
     * @param id the key of the object
     */
    public void setId(ObjectKey id) {
        mId = id;
    }

    /**
     * The key of the object; data objects of a kind of object return their own key class.
     *
     * @return the key of the object
     */
    public ObjectKey key() {
        return mId;
    }

    /**
     * @return the type of the object: the one set, or else the type its key names
     */
    public ObjectType getType() {
        if (mType == null && mId != null) {
            return mId.getObjectType();
        }
        return mType;
    }

    /**
     * @param type the type of the object
     */
    public void setType(ObjectType type) {
        mType = type;
    }

    /**
     * @return the version of the object, raised by every change
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * @param version the version of the object
     */
    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * @return the username of the user who created the object
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    /**
     * @param createdBy the username of the user who created the object
     */
    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    /**
     * @return when the object was created
     */
    public Date getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * @param createdDate when the object was created
     */
    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    /**
     * @return the username of the user who changed the object last
     */
    public String getLastModifiedBy() {
        return mLastModifiedBy;
    }

    /**
     * @param lastModifiedBy the username of the user who changed the object last
     */
    public void setLastModifiedBy(String lastModifiedBy) {
        mLastModifiedBy = lastModifiedBy;
    }

    /**
     * @return when the object was changed last
     */
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    /**
     * @param lastModifiedDate when the object was changed last
     */
    public void setLastModifiedDate(Date lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }

    /**
     * @return true if the data object was filled only partly
     */
    public boolean getLightWeight() {
        return mLightWeight;
    }

    /**
     * @param lightWeight true if the data object is filled only partly
     */
    public void setLightWeight(boolean lightWeight) {
        mLightWeight = lightWeight;
    }

    /**
     * Checks that a changed copy of this object was made from this object's version.
     *
     * @param changed the changed copy handed in by a caller
     * @throws VersionMismatchException if the copy's version is not this object's version, that is,
     *         the object was changed since the caller read it
     */
    public void checkVersionMismatch(ObjectDO changed) throws VersionMismatchException {
        if (changed.getVersion() != mVersion) {
            throw new VersionMismatchException(mId == null ? null : mId.getGuid());
        }
    }

    /**
     * The differences between this data object and an updated copy of it, one audit change per
     * property whose value differs. The properties compared are the readable and writable bean
     * properties of the data object, without the bookkeeping ones (id, type, version, created and
     * last modified by and date, light weight, path). A property holding a map of values (the
     * flexible fields) gives one change per field whose values differ, marked as a flexible field.
     * <p>
     * The values are written as the audit trail reads them: dates as milliseconds, keys (and the
     * data objects a property refers to) as their guids, several values joined with a line feed.
     *
     * @param updated the updated copy, of the same class
     * @return the changes, a new collection that the caller may add to; empty if nothing differs
     */
    public Collection<AuditChange> auditableChanges(ObjectDO updated) {
        Collection<AuditChange> changes = new ArrayList<AuditChange>();
        if (updated == null) {
            return changes;
        }
        BeanInfo beanInfo;
        try {
            // the properties of this class (id, type, version, created and modified by and date,
            // light weight) are bookkeeping and are left out
            beanInfo = Introspector.getBeanInfo(getClass(), ObjectDO.class);
        } catch (IntrospectionException e) {
            throw new SfSystemException("Unable to read the properties of " + getClass().getName(), e);
        }
        for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
            String name = property.getName();
            if (property.getReadMethod() == null || property.getWriteMethod() == null
                || NOT_AUDITED.contains(name)
                || !property.getReadMethod().getDeclaringClass().isInstance(updated)) {
                continue;
            }
            Object oldValue = readProperty(property, this);
            Object newValue = readProperty(property, updated);
            if (oldValue instanceof Map || newValue instanceof Map) {
                addFlexFieldChanges(changes, (Map) oldValue, (Map) newValue);
            } else if (!isEqual(oldValue, newValue)) {
                AuditingPropertyType type = getAuditingType(property.getPropertyType(),
                    oldValue != null ? oldValue : newValue);
                changes.add(new AuditChange(name, type, toAuditString(oldValue, type),
                    toAuditString(newValue, type)));
            }
        }
        return changes;
    }

    private static Object readProperty(PropertyDescriptor property, Object bean) {
        try {
            return property.getReadMethod().invoke(bean);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        } catch (InvocationTargetException e) {
            throw new SfSystemException(e.getCause());
        }
    }

    /**
     * One change per field of the two value maps whose values differ.
     */
    private static void addFlexFieldChanges(Collection<AuditChange> changes, Map oldValues, Map newValues) {
        Set fieldNames = new TreeSet();
        if (oldValues != null) {
            fieldNames.addAll(oldValues.keySet());
        }
        if (newValues != null) {
            fieldNames.addAll(newValues.keySet());
        }
        for (Iterator iterator = fieldNames.iterator(); iterator.hasNext();) {
            Object fieldName = iterator.next();
            Object oldValue = oldValues == null ? null : oldValues.get(fieldName);
            Object newValue = newValues == null ? null : newValues.get(fieldName);
            if (isEqual(oldValue, newValue)) {
                continue;
            }
            Object sample = oldValue != null ? oldValue : newValue;
            AuditingPropertyType type = getAuditingType(sample.getClass(), sample);
            changes.add(new AuditChange(String.valueOf(fieldName), true, type, toAuditString(oldValue, type),
                toAuditString(newValue, type)));
        }
    }

    /**
     * Values are equal if both are empty (null, or an empty array, or an array of nulls and empty
     * strings), or if they read the same; arrays are compared element by element.
     */
    private static boolean isEqual(Object oldValue, Object newValue) {
        boolean oldEmpty = isEmpty(oldValue);
        boolean newEmpty = isEmpty(newValue);
        if (oldEmpty || newEmpty) {
            return oldEmpty && newEmpty;
        }
        if (oldValue.getClass().isArray() && newValue.getClass().isArray()) {
            return Arrays.equals(toStrings(oldValue), toStrings(newValue));
        }
        if (oldValue instanceof Date && newValue instanceof Date) {
            return ((Date) oldValue).getTime() == ((Date) newValue).getTime();
        }
        if (oldValue instanceof ObjectDO && newValue instanceof ObjectDO) {
            // another object the property refers to: the same object if it has the same id
            return isEqual(((ObjectDO) oldValue).getId(), ((ObjectDO) newValue).getId());
        }
        return oldValue.equals(newValue);
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value.getClass().isArray()) {
            for (String element : toStrings(value)) {
                if (element != null && element.length() != 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The auditing type of a property by the class of its values.
     */
    private static AuditingPropertyType getAuditingType(Class<?> propertyClass, Object value) {
        Class<?> valueClass = value != null ? value.getClass() : propertyClass;
        if (valueClass.isArray()) {
            Class<?> elementClass = valueClass.getComponentType();
            if (UserKey.class.isAssignableFrom(elementClass) || UserValueDO.class.isAssignableFrom(elementClass)) {
                return AuditingPropertyType.USER_KEY_ARRAY;
            }
            if (Date.class.isAssignableFrom(elementClass)) {
                return AuditingPropertyType.DATE;
            }
            if (Boolean.class.isAssignableFrom(elementClass)) {
                return AuditingPropertyType.BOOLEAN;
            }
            return AuditingPropertyType.STRINGARRAY;
        }
        if (Date.class.isAssignableFrom(valueClass)) {
            return AuditingPropertyType.DATE;
        }
        if (Boolean.class.isAssignableFrom(valueClass) || valueClass == boolean.class) {
            return AuditingPropertyType.BOOLEAN;
        }
        if (SfKey.class.isAssignableFrom(valueClass)) {
            // a key property is audited under the type of its key class, e.g. "PlanningFolderKey"
            AuditingPropertyType type = AuditingPropertyType.lookup(valueClass.getSimpleName());
            if (type != null) {
                return type;
            }
        }
        return AuditingPropertyType.STRING;
    }

    /**
     * The text the audit trail keeps for a value: milliseconds for a date, the guid for a key, the
     * values joined with a line feed for an array (dates and flags: the first value).
     */
    private static String toAuditString(Object value, AuditingPropertyType type) {
        if (isEmpty(value)) {
            return null;
        }
        if (value.getClass().isArray()) {
            String[] values = toStrings(value);
            if (AuditingPropertyType.DATE.equals(type) || AuditingPropertyType.BOOLEAN.equals(type)) {
                return values[0];
            }
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    joined.append(VALUE_DELIMITER);
                }
                joined.append(values[i] == null ? "" : values[i]);
            }
            return joined.toString();
        }
        return toString(value);
    }

    private static String[] toStrings(Object array) {
        int length = java.lang.reflect.Array.getLength(array);
        String[] values = new String[length];
        for (int i = 0; i < length; i++) {
            values[i] = toString(java.lang.reflect.Array.get(array, i));
        }
        return values;
    }

    private static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof SfKey) {
            return ((SfKey) value).getGuid();
        }
        if (value instanceof ObjectDO) {
            ObjectKey id = ((ObjectDO) value).getId();
            return id == null ? null : id.getGuid();
        }
        if (value instanceof UserValueDO) {
            UserKey userKey = ((UserValueDO) value).getUserKey();
            return userKey == null ? null : userKey.getGuid();
        }
        return value.toString();
    }
}
