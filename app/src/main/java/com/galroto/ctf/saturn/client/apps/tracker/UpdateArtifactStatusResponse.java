package com.galroto.ctf.saturn.client.apps.tracker;

/**
 * JavaBean that creates an instance of the status of the operation and
 * conditions resulting from the calling of the class UpdateArtifactStatus
 * 
 * 
 */
public class UpdateArtifactStatusResponse {

	/**
	 * Object Representing the status of the operation Defined as an Enum class
	 */
	private ArtifactResponseType mResponseType;

	/**
	 * If there are any exceptions that arise during the execution of the class
	 * this string will contain details of that exception
	 */
	private String mErrorDetails;

	/**
	 * Set together with mUserName only when the artifact was auto-assigned to the current user.
	 * Otherwise both stay null.
	 */
	private String mUserFullName;

	private String mUserName;

	/**
	 * Set only after a successful update, from the artifact as read back after the save.
	 */
	private String mStatusClass;

	/**
	 * Getter method to get the status of the operation
	 * 
	 * @return type Enum which defines the status of the operation
	 */
	public ArtifactResponseType getResponseType() {
		return mResponseType;
	}

	/**
	 * Setter method to set the status of the operation
	 * 
	 * @param responseType
	 *            Contains the type Enum which defines the status of the
	 *            operation
	 */
	public void setResponseType(ArtifactResponseType responseType) {
		this.mResponseType = responseType;
	}

	/**
	 * Getter method to get the error details
	 * 
	 * @return a string containing details of any exception which arose during
	 *         the execution of the command
	 */
	public String getErrorDetails() {
		return mErrorDetails;
	}

	/**
	 * Setter method to set the error details
	 * 
	 * @param errorDetails
	 *            contains a string containing details of any exception which
	 *            arose during the execution of the command
	 */
	public void setErrorDetails(String errorDetails) {
		// Depending on the failure, this holds a single field name, a comma-separated list of
		// required fields or a custom event error string. It stays null for other response types.
		this.mErrorDetails = errorDetails;
	}

	public void setUserFullName(String userFullName) {
		this.mUserFullName = userFullName;
	}

	public String getUserFullName() {
		return mUserFullName;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

    public void setStatusClass(String statusClass) {
        this.mStatusClass = statusClass;
    }

    public String getStatusClass() {
        return mStatusClass;
    }
}
