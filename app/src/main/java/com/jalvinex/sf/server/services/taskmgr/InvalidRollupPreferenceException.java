package com.jalvinex.sf.server.services.taskmgr;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the status rollup preferences of a project do not name exactly the five rollup
 * statuses (alert, warning, ok, complete, not started).
 */
public class InvalidRollupPreferenceException extends SfApplicationException {

    private static final long serialVersionUID = 4193707201999401223L;

    private static final String CODE_INVALID_ROLLUP = "The task status rollup preferences are incomplete";

    /**
     * Creates the exception.
     */
    public InvalidRollupPreferenceException() {
        super(CODE_INVALID_ROLLUP);
    }
}
