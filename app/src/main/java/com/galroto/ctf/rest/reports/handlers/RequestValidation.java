package com.galroto.ctf.rest.reports.handlers;

/**
 * The outcome of validating a report create or update request: whether the request is valid and,
 * if not, a message naming the problem.
 */
public class RequestValidation {

	private final boolean validRequest;
	private final String errorMessage;

	/**
	 * A valid request, without message.
	 */
	public RequestValidation() {
		this(true, null);
	}

	public RequestValidation(boolean validRequest, String errorMessage) {
		this.validRequest = validRequest;
		this.errorMessage = errorMessage;
	}

	public boolean isValidRequest() {
		return validRequest;
	}

	/**
	 * @return the reason an invalid request was refused, or null for a valid request
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
