package com.galroto.ctf.saturn.client.apps.frs;

/**
 * Response object for SetPackageData command
 * 
 */
public class SetPackageDataResponse {

    /** type of the response from setPackage Command */
    private SetPackageDataResponseType mType;

    /** message id from the response */
    private String mMessageId;

    /** Getter */
    public SetPackageDataResponseType getType() {
        return mType;
    }

    /** Setter */
    public void setType(SetPackageDataResponseType type) {
        mType = type;
    }

    /** Getter */
    public String getMessageId() {
        // This is set only with EditPackageOk, as the id of the success message stored in the
        // session.
        return mMessageId;
    }

    /** Setter */
    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

}
