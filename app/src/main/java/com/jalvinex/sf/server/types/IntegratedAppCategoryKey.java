package com.jalvinex.sf.server.types;

/**
 * Key of an integrated application category.
 */
public class IntegratedAppCategoryKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public IntegratedAppCategoryKey(String guid) {
        super(guid);
    }
}
