package com.jalvinex.sf.server.types;

/**
 * Key of a task statistic.
 */
public class TaskStatisticKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public TaskStatisticKey(String guid) {
        super(guid);
    }
}
