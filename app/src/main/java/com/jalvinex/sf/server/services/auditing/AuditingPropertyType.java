package com.jalvinex.sf.server.services.auditing;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of the values of an audited property. The name of the type is stored with each audit
 * change (audit_change.property_type) and tells how the old and new values are to be read: plain
 * text, a date in milliseconds, values joined with {@link #STRINGARRAY_DELIMITER_AS_STRING}, a
 * username, or the id of an object, in which case the name is the object type name followed by
 * "Key" (e.g. "ArtifactKey"). Types are looked up by name; one instance stands for each name.
 */
public final class AuditingPropertyType implements Serializable {

    private static final long serialVersionUID = -5209867745237734181L;

    private static final ConcurrentHashMap<String, AuditingPropertyType> smTypes =
        new ConcurrentHashMap<String, AuditingPropertyType>();

    /** Separator of the values of an array type. */
    public static final String STRINGARRAY_DELIMITER_AS_STRING = "\n";

    /** Plain text. */
    public static final AuditingPropertyType STRING = lookup("String");

    /** "true" or "false". */
    public static final AuditingPropertyType BOOLEAN = lookup("Boolean");

    /** A date, as milliseconds since 1970. */
    public static final AuditingPropertyType DATE = lookup("Date");

    /** Texts joined with the array delimiter. */
    public static final AuditingPropertyType STRINGARRAY = lookup("StringArray");

    /** A username. */
    public static final AuditingPropertyType USERNAME = lookup("Username");

    /** User ids joined with the array delimiter. */
    public static final AuditingPropertyType USER_KEY_ARRAY = lookup("UserKeyArray");

    /** The rank of an item: comma separated values. */
    public static final AuditingPropertyType RANK = lookup("Rank");

    /** Tag ids joined with the array delimiter. */
    public static final AuditingPropertyType TAG_TYPE = lookup("TagKey");

    /** The id of a team. */
    public static final AuditingPropertyType TEAM_KEY = lookup("TeamKey");

    /** The id of a planning folder. */
    public static final AuditingPropertyType PLANNING_FOLDER_KEY = lookup("PlanningFolderKey");

    /** The id of a relationship. */
    public static final AuditingPropertyType RELATIONSHIP_KEY = lookup("RelationshipKey");

    /** The id of a custom event handler. */
    public static final AuditingPropertyType CUSTOM_EVENT_HANDLER_KEY = lookup("CustomEventHandlerKey");

    /** The description of a custom event handler. */
    public static final AuditingPropertyType CUSTOM_EVENT_HANDLER_DESCRIPTION =
        lookup("CustomEventHandlerDescription");

    private final String mName;

    private AuditingPropertyType(String name) {
        mName = name;
    }

    /**
     * @param name the name of a type, as stored with an audit change
     * @return the type of that name (made on first use); null for a null name
     */
    public static AuditingPropertyType lookup(String name) {
        if (name == null) {
            return null;
        }
        AuditingPropertyType type = smTypes.get(name);
        if (type == null) {
            type = new AuditingPropertyType(name);
            AuditingPropertyType existing = smTypes.putIfAbsent(name, type);
            if (existing != null) {
                type = existing;
            }
        }
        return type;
    }

    /**
     * @return the name of the type
     */
    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AuditingPropertyType && mName.equals(((AuditingPropertyType) obj).mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    /**
     * Keeps one instance per name when a type is deserialized.
     */
    private Object readResolve() {
        return lookup(mName);
    }
}
