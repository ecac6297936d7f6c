/*
 * Wraps the guid of an application as a folder key whose object type is the application type.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of an application.
 */
public class ApplicationKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public ApplicationKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ApplicationType.getType();
    }
}
