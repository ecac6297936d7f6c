package com.jalvinex.sf.server.types;

/**
 * Key of the system tools (site administration) object.
 */
public class SysToolsKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public SysToolsKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return SysToolsType.getType();
    }
}
