/*
 * Result of a login attempt: an outcome type plus an optional map of extra details, which Login
 * fills only for the InvalidPassword outcome.
 */
package com.galroto.ctf.saturn.client.apps.main;

import java.util.Map;

public class LoginResponse {
    private LoginResponseType mType;
    private Map<String, Object> mExtraInformation;
    
    public Map<String, Object> getExtraInformation() {
        return mExtraInformation;
    }

    public void setExtraInformation(Map<String, Object> extraInformation) {
        mExtraInformation = extraInformation;
    }

    public LoginResponseType getType() {
        return mType;
    }

    public void setType(LoginResponseType type) {
        mType = type;
    }
    
}
