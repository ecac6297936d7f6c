package com.jalvinex.sf.server.types;

/**
 * Key of a pluggable component snippet.
 */
public class PluggableComponentSnippetKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public PluggableComponentSnippetKey(String guid) {
        super(guid);
    }
}
