/*
 * Application exception raised when statistics for an object type cannot be produced.
 */
package com.galroto.ctf.saturn.client.apps.statistics.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Exception class to hold information about
 * Error occurred while retrieving statistics data
 *
 */
public class StatisticsHandleException extends SfApplicationException {

	private static final long serialVersionUID = 7982521903222875994L;
	/**
	 * Every constructor prefixes the message with this text, so the code "task" yields "Invalid
	 * object statistics type: task". The no-argument form uses the prefix alone.
	 */
	private static final String CODE_INVALID_STATS_TYPE = "Invalid object statistics type: ";
	
    public StatisticsHandleException() {
        super(CODE_INVALID_STATS_TYPE);
    }

    public StatisticsHandleException(String errorCode) {
        super(CODE_INVALID_STATS_TYPE+errorCode);
    }

    public StatisticsHandleException(String errorCode, Exception wrapped) {
        super(CODE_INVALID_STATS_TYPE+errorCode, wrapped);
    }
}
