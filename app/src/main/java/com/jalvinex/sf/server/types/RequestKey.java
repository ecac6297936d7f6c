package com.jalvinex.sf.server.types;

/**
 * Key of an approval request.
 */
public class RequestKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public RequestKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a request
     */
    public RequestKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return RequestType.getType();
    }
}
