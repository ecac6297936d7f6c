/*
 * Result of CreatePackage: an outcome type and, only on success, the id of the success message
 * stored in the session.
 */
package com.galroto.ctf.saturn.client.apps.frs;

public class CreatePackageResponse {
	private CreatePackageResponseType mType;
	private String mMessageId;

	public CreatePackageResponseType getType() {
		return mType;
	}

	public void setType(CreatePackageResponseType type) {
		this.mType = type;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public void setMessageId(String messageId) {
		this.mMessageId = messageId;
	}
}
