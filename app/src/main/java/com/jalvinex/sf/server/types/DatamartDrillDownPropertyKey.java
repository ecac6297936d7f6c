package com.jalvinex.sf.server.types;

/**
 * Key of a datamart drill down property.
 */
public class DatamartDrillDownPropertyKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DatamartDrillDownPropertyKey(String guid) {
        super(guid);
    }
}
