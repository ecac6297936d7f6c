package com.jalvinex.sf.server.types;

/**
 * Key of a repository param.
 */
public class RepositoryParamKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public RepositoryParamKey(String guid) {
        super(guid);
    }
}
