package com.jalvinex.sf.server.common.util;

import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ObjectTypeFields;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.SfKey;

import java.util.List;

/**
 * Creates the keys of new objects. The object type of a key class XKey is the type named X.
 * <ul>
 * <li>{@link #generate(Class)} gives a key holding a new globally unique id, starting with the
 * prefix of the type when the type has one;</li>
 * <li>{@link #generateOldWay(Class)} gives a key holding the next id of the type from
 * {@link IdGenerator}: the prefix of the type followed by a number, e.g. "artf1001".</li>
 * </ul>
 */
public final class TfKeyGenerator {

    private static final String KEY_SUFFIX = "Key";

    private TfKeyGenerator() {
    }

    /**
     * @param keyClass the class of the key; it has a public constructor taking the id
     * @return a key holding a new globally unique id
     */
    public static <T extends SfKey> T generate(Class<T> keyClass) {
        ObjectType objectType = ObjectType.findObjectType(getTypeName(keyClass));
        String prefix = objectType == null ? null : objectType.getPrefix();
        String guid = prefix == null ? GuidGenerator.newGuid() : GuidGenerator.newGuid(prefix);
        return newKey(keyClass, guid);
    }

    /**
     * @param keyClass the class of the key; it has a public constructor taking the id
     * @return a key holding the next id of the key's object type
     * @throws SfSystemException if the object type is unknown
     */
    public static <T extends SfKey> T generateOldWay(Class<T> keyClass) {
        return newKey(keyClass, IdGenerator.generateId(getObjectType(keyClass)));
    }

    private static String getTypeName(Class keyClass) {
        String className = keyClass.getSimpleName();
        if (className.endsWith(KEY_SUFFIX)) {
            return className.substring(0, className.length() - KEY_SUFFIX.length());
        }
        return className;
    }

    /**
     * The registered type of the key class; a type only deployed to the object_type table is
     * registered from its row.
     */
    private static ObjectType getObjectType(Class keyClass) {
        String typeName = getTypeName(keyClass);
        ObjectType objectType = ObjectType.findObjectType(typeName);
        if (objectType != null) {
            return objectType;
        }
        ObjectTypeFields objectTypeFields = new ObjectTypeFields();
        Query query = new Query();
        FieldElement nameField = query.addMember(objectTypeFields.name(), "name");
        FieldElement applicationField = query.addMember(objectTypeFields.application(), "application");
        query.addWhere(new EqualityClause(nameField, EqualityClause.EQUALS, typeName));
        query.addSelect(applicationField);
        List applications = query.selectSingle(null);
        if (applications.isEmpty()) {
            throw new SfSystemException("No object type for key class " + keyClass.getName());
        }
        return ObjectType.createObjectType((String) applications.get(0), typeName);
    }

    private static <T extends SfKey> T newKey(Class<T> keyClass, String guid) {
        try {
            return keyClass.getConstructor(new Class[] { String.class }).newInstance(new Object[] { guid });
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }
}
