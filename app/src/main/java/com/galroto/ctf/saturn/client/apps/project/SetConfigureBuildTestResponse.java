package com.galroto.ctf.saturn.client.apps.project;

/**
 * Response class for SetConfigureBuild command
 */
public class SetConfigureBuildTestResponse {


    /** build response type */
    private SetConfigureBuildTestResponseType mType;

    /** message to be displayed to the user */
    private String mMessageId;

    /** the configure build override url */
    private String mOverrideUrl;
    
    /** the configure build override app type */
    private String mOverrideUrlAppType;

    /** if true, then set configure build override url SSO editable*/
    private boolean mSsoEditable;

    /**
     * SetConfigureBuild sets only the type and, on success, the message id. The override and SSO
     * fields keep their defaults there.
     */
    public SetConfigureBuildTestResponseType getType() {
        return mType;
    }

    public void setType(SetConfigureBuildTestResponseType type) {
        mType = type;
    }

    /**
     * Holds the id returned by SessionMessages.storeSessionMessage. SetConfigureBuild sets it only
     * with ConfigureBuildTestOk.
     */
    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getOverrideUrl() {
        return mOverrideUrl;
    }

    public void setOverrideUrl(String overrideUrl) {
        mOverrideUrl = overrideUrl;
    }

    public String getOverrideUrlAppType() {
        return mOverrideUrlAppType;
    }

    public void setOverrideUrlAppType(String overrideUrlAppType) {
        mOverrideUrlAppType = overrideUrlAppType;
    }

    public boolean isSsoEditable() {
        return mSsoEditable;
    }

    public void setSsoEditable(boolean ssoEditable) {
        mSsoEditable = ssoEditable;
    }
}
