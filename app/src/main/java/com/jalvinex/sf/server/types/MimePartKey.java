package com.jalvinex.sf.server.types;

/**
 * Key of a mime part.
 */
public class MimePartKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public MimePartKey(String guid) {
        super(guid);
    }
}
