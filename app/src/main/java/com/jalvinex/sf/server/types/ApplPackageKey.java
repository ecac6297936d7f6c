/*
 * Wraps the guid of an application package as an item key whose object type is the package type.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of an application package.
 */
public class ApplPackageKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public ApplPackageKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ApplPackageType.getType();
    }
}
