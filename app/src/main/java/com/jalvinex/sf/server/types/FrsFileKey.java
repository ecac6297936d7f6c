package com.jalvinex.sf.server.types;

/**
 * Key of a file release file.
 */
public class FrsFileKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public FrsFileKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return FrsFileType.getType();
    }
}
