package com.jalvinex.sf.server.integration.scm.gitadapter;

import com.galroto.ctf.base.logging.Logger;

import java.io.IOException;

/**
 * A runnable to execute an HTTP GET request to the CTF backend
 * in a separate thread, with a short delay.
 */
public class CtfAsynchMethodExecutor implements Runnable {

    private String mUrlPath;
    private CtfSynchClient mClient;
    /**
     * Fixed delay: every task waits 1000 ms, that is one second, before its GET.
     */
    public static final long ASYNCH_EXECUTOR_DELAY = 1000; // in msec

    private static final Logger smLogger = Logger.getLogger(CtfAsynchMethodExecutor.class);

    public CtfAsynchMethodExecutor(String path, CtfSynchClient client) {
        mUrlPath = path;
        mClient = client;
    }

    @Override
    public void run() {

        // Initial delay before calling back the CTF backend.
        smLogger.debug("Sleeping "+ASYNCH_EXECUTOR_DELAY+" msec before calling "+mUrlPath);
        try {
            // The sleep holds an executor thread for the whole delay, so queued refreshes wait for
            // free threads.
            Thread.sleep(ASYNCH_EXECUTOR_DELAY);
        } catch (InterruptedException e) {
            smLogger.warn("AsynchMethodExecutor sleep interrupted", e);
            // If interrupted, the request is dropped without being sent.
            return;
        }

        // GET the corresponding URL path on the CTF backend.
        smLogger.debug("Calling "+mUrlPath);
        int status;
        try {
            status = mClient.executeMethod(mUrlPath);
        } catch (IOException e) {
            smLogger.warn("Call to "+mUrlPath+" failed", e);
            // A failed call is only logged. There is no retry, and the caller never learns of the
            // failure.
            return;
        }
        smLogger.debug("Status: "+status);
    }
}
