package com.jalvinex.sf.server.types;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.services.relationship.Relatable;

/**
 * Key of an object of one of the registered object types. The class of a key is the object type
 * name followed by "Key" (the application registry builds keys from guids that way), and the guid
 * starts with the type's prefix.
 */
public abstract class ObjectKey extends SfKey implements Relatable {

    private static final long serialVersionUID = 1L;

    private static final String KEY_SUFFIX = "Key";

    protected ObjectKey(String guid) {
        super(guid);
    }

    /**
     * Builds the key of the named key class for a guid, as the application registry does.
     *
     * @param keyClassName the fully qualified name of a key class that has a public constructor
     *        taking the guid
     * @param guid the guid of the object
     * @return the new key
     * @throws SfSystemException if the class cannot be loaded or built
     */
    public static ObjectKey createObjectKey(String keyClassName, String guid) {
        try {
            Class keyClass = Class.forName(keyClassName);
            return (ObjectKey) keyClass.getConstructor(new Class[] { String.class }).newInstance(new Object[] { guid });
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @return the type of the object; by default the registered type named after this key's class
     */
    public ObjectType getObjectType() {
        String className = getClass().getSimpleName();
        return ObjectType.findObjectType(className.substring(0, className.length() - KEY_SUFFIX.length()));
    }
}
