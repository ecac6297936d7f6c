/*
 * Result of CreateUser: the response type, extra details that are set only for InvalidPassword,
 * and whether a welcome email went out, which defaults to false.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.Map;

public class CreateUserResponse {
    private CreateUserResponseType mResponseType;
    /**
     * Holds the violated password rules from ViolatedPasswordRulesGenerator, and is null for every
     * other outcome.
     */
    private Map<String, Object> mExtraInformation;
    private boolean mWelcomeEmailSent;

    public CreateUserResponse() {}

    public CreateUserResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(final CreateUserResponseType responseType) {
        mResponseType = responseType;
    }

    public Map<String, Object> getExtraInformation() {
        return mExtraInformation;
    }

    public void setExtraInformation(final Map<String, Object> extraInformation) {
        mExtraInformation = extraInformation;
    }

    public boolean isWelcomeEmailSent() {
        return mWelcomeEmailSent;
    }

    public void setWelcomeEmailSent(final boolean welcomeEmailSent) {
        this.mWelcomeEmailSent = welcomeEmailSent;
    }
}
