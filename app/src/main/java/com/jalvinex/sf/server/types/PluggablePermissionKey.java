package com.jalvinex.sf.server.types;

/**
 * Key of a pluggable permission.
 */
public class PluggablePermissionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public PluggablePermissionKey(String guid) {
        super(guid);
    }
}
