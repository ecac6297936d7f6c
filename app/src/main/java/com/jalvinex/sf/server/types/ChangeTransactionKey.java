package com.jalvinex.sf.server.types;

/**
 * Key of a change transaction.
 */
public class ChangeTransactionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ChangeTransactionKey(String guid) {
        super(guid);
    }
}
