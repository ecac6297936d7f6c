package com.jalvinex.sf.server.types;

/**
 * Key of a request named value.
 */
public class RequestNamedValueKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public RequestNamedValueKey(String guid) {
        super(guid);
    }
}
