package com.galroto.ctf.saturn.client.apps.frs;

/**
 * Response object for SetReleaseData command
 * 
 */
public class ReleaseResponse {

	/** type of the response from Edit Release Command */
	private ReleaseResponseType mType;

	/** message id from the response */
	private String mMessageId;

	/** Getter */
	public ReleaseResponseType getType() {
		return mType;
	}

	/** Setter */
	public void setType(ReleaseResponseType type) {
		mType = type;
	}

	/** Getter */
	public String getMessageId() {
		// This is set only on EditReleaseOk, as the id of the message stored in the session.
		return mMessageId;
	}

	/** Setter */
	public void setMessageId(String messageId) {
		mMessageId = messageId;
	}
}
