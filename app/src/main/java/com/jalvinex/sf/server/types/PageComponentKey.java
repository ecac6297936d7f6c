package com.jalvinex.sf.server.types;

/**
 * Key of a page component.
 */
public class PageComponentKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public PageComponentKey(String guid) {
        super(guid);
    }

    /**
     * @param key a key holding the guid of a page component
     */
    public PageComponentKey(SfKey key) {
        this(key.getGuid());
    }

    public ObjectType getObjectType() {
        return PageComponentType.getType();
    }
}
