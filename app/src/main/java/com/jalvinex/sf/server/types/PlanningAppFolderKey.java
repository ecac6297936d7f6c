/*
 * Key built from a guid whose object type is the single shared planning application folder type
 * instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a planning application folder.
 */
public class PlanningAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public PlanningAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return PlanningAppFolderType.getType();
    }
}
