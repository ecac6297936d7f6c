/*
 * Names an SCM file by its guid and ties the key to the one ScmFileType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of an SCM file.
 */
public class ScmFileKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ScmFileKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ScmFileType.getType();
    }
}
