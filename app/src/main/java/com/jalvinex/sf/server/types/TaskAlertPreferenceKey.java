package com.jalvinex.sf.server.types;

/**
 * Key of a task alert preference.
 */
public class TaskAlertPreferenceKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public TaskAlertPreferenceKey(String guid) {
        super(guid);
    }
}
