package com.jalvinex.sf.server.types;

import com.galroto.ctf.base.GuidGenerator;

/**
 * Key of a transaction.
 */
public class TransactionKey extends SfKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the key of a new transaction, with a newly generated guid.
     */
    public TransactionKey() {
        this(GuidGenerator.newGuid());
    }

    public TransactionKey(String guid) {
        super(guid);
    }
}
