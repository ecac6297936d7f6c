package com.jalvinex.sf.server.types;

/**
 * Key of a datamart drill down.
 */
public class DatamartDrillDownKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DatamartDrillDownKey(String guid) {
        super(guid);
    }
}
