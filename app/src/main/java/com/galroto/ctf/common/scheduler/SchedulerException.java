package com.galroto.ctf.common.scheduler;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when the job scheduler fails to schedule, look up or remove a job.
 */
public class SchedulerException extends SfSystemException {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the failure of the scheduler
     */
    public SchedulerException(Throwable cause) {
        super(cause);
    }
}
