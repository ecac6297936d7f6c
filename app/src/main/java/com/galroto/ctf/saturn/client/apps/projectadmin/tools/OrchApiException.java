/*
 * Checked exception for orchestrate API failures. Callers compare getMessage against the two
 * constants. The path and status constructor produces text like "Error accessing API /x,Status
 * code 500", which matches neither.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class OrchApiException extends Exception {

	private static final long serialVersionUID = 4711054429958257793L;
	
	public static final String INTERNAL_SERVER_ERROR = "Internal server error occured while accessing orchestrate API";
	public static final String FORBIDDEN_REQUEST = "Request was valid, but the server is refusing to respond to it";

	public OrchApiException(String message) {
		super(message);
	}

	public OrchApiException(String path, int statuscode) {
		super("Error accessing API " + path + ",Status code " + statuscode);
	}

}
