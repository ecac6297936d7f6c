/*
 * Wraps the guid of a reporting application folder in a folder key whose getObjectType returns the
 * shared ReportingAppFolderType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a reporting application folder.
 */
public class ReportingAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public ReportingAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ReportingAppFolderType.getType();
    }
}
