/*
 * Struts form bean for the password-reset page. It carries the username, the activation code as
 * the hash code, the new password and its retyped copy. ResetPasswordAction reads it only when the
 * page was submitted.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Action form for resetting passwords
 */
public class ResetPasswordForm extends SfValidatorForm {

    private static final long serialVersionUID = 7377061664393050250L;
    
    private String mPassword;
    private String mPasswordRetype;
    private String mUsername;
    private String mHashCode;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public void setPasswordRetype(String value) {
        mPasswordRetype = value;
    }

    public String getPasswordRetype() {
        return mPasswordRetype;
    }
    
    public void setHashCode(String value) {
        mHashCode = value;
    }
    
    public String getHashCode() {
        return mHashCode;
    }

    /**
     * Clears all four fields to null before Struts fills the bean, so any value the request leaves
     * out reads as null.
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setUsername(null);
        setPassword(null);
        setPasswordRetype(null);
        setHashCode(null);
    }
}
