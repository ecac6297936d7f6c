package com.jalvinex.sf.common.util;

/**
 * A background task that can be asked to stop.
 */
public interface Stoppable {

    /**
     * Asks the task to stop; it ends at its next check.
     */
    void stop();

    /**
     * @return true once the task was asked to stop
     */
    boolean isStopped();
}
