package com.jalvinex.sf.server.types;

import com.galroto.ctf.base.GuidGenerator;

/**
 * Key that carries a bare guid, for things that are not registered object types (stored files,
 * rows identified by a generated id). newKey() creates guids for new things.
 */
public class GuidKey extends SfKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a key with a newly generated guid.
     */
    public GuidKey() {
        this(GuidGenerator.newGuid());
    }

    public GuidKey(String guid) {
        super(guid);
    }

    /**
     * @return a key with a newly generated guid
     */
    public static GuidKey newKey() {
        return new GuidKey(GuidGenerator.newGuid());
    }

    /**
     * @param prefix the prefix the new guid starts with
     * @return a key with a newly generated guid that starts with the prefix
     */
    public static GuidKey newKey(String prefix) {
        return new GuidKey(GuidGenerator.newGuid(prefix));
    }

    /**
     * @param guid a guid string
     * @return the key holding that guid
     */
    public Object convertFromString(String guid) {
        return new GuidKey(guid);
    }
}
