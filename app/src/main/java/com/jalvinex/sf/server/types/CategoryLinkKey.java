package com.jalvinex.sf.server.types;

/**
 * Key of a category link.
 */
public class CategoryLinkKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public CategoryLinkKey(String guid) {
        super(guid);
    }
}
