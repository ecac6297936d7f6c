package com.jalvinex.sf.server.types;

import com.galroto.ctf.base.GuidGenerator;

/**
 * Database key of a deployed object type.
 */
public class ObjectTypeKey extends SfKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the key of a new object type, with a newly generated guid.
     */
    public ObjectTypeKey() {
        this(GuidGenerator.newGuid());
    }

    public ObjectTypeKey(String guid) {
        super(guid);
    }
}
