package com.jalvinex.sf.common.profiler;

import com.galroto.ctf.base.profiler.ProfileObject;

/**
 * The profile of a SOAP call: which operation, for which user, and how long it took.
 */
public class SoapRequestProfile extends ProfileObject {

    /** The operation called. */
    private final String mOperationName;

    /** The user the call runs for, known once the session is set. */
    private String mUserName;

    /**
     * Starts the profile of a call on the current thread.
     */
    SoapRequestProfile(String operationName) {
        super();
        mOperationName = operationName;
    }

    /**
     * @return the operation called
     */
    public String getOperationName() {
        return mOperationName;
    }

    /**
     * @return the user the call runs for, or null
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * @param userName the user the call runs for
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    @Override
    protected String getXmlTagName() {
        return "soapRequest";
    }

    @Override
    protected void appendXmlAttributes(StringBuilder xml) {
        appendXmlAttribute(xml, "operation", mOperationName);
        appendXmlAttribute(xml, "user", mUserName);
    }
}
