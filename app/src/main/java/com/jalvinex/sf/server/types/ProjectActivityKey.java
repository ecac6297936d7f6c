package com.jalvinex.sf.server.types;

/**
 * Key of a project activity entry.
 */
public class ProjectActivityKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ProjectActivityKey(String guid) {
        super(guid);
    }
}
