/*
 * A Quartz job that hands each execution to a CtfUpdateVersionChecker and brackets the call with
 * debug log messages. All reading and storing of the version is done by the checker.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.logging.Logger;

import java.io.Serializable;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This quartz job is utility that checks for the system update version
 *
 */
public class CtfUpdateVersionJob implements Job, Serializable {

    /** generated serial version UID */
    private static final long serialVersionUID = -3548923052353075873L;

    /** logging util */
    private static Logger smLogger = Logger
        .getLogger(CtfUpdateVersionJob.class);

    /**
     * One checker per job instance. The checker keeps no fields, so calling run repeatedly is
     * harmless.
     */
    private CtfUpdateVersionChecker mCtfUpdateVersionChecker = new CtfUpdateVersionChecker();

    /**
     * zero-arg constructor
     */
    public CtfUpdateVersionJob() {

    }

    /*
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("CtfUpdateVersionJob.execute start");
        }

        // Runs synchronously on the Quartz worker thread. A SfSystemException from the checker
        // propagates unwrapped rather than as a JobExecutionException, and the end message is then
        // not logged.
        mCtfUpdateVersionChecker.run();
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("CtfUpdateVersionJob.execute end");
        }
    }
}
