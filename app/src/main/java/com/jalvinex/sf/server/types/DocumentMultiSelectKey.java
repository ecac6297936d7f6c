package com.jalvinex.sf.server.types;

/**
 * Key of a document multi-select.
 */
public class DocumentMultiSelectKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DocumentMultiSelectKey(String guid) {
        super(guid);
    }
}
