package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean of the login page: the username, the password and the URL to return to after the
 * login.
 *
 * @see LoginAction
 * @see DirectLoginAction
 */
public class LoginForm extends SfValidatorForm {

    private static final long serialVersionUID = -6406342245474720613L;

    private String mUsername;
    private String mPassword;
    private String mReturnToUrl;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getReturnToUrl() {
        return mReturnToUrl;
    }

    public void setReturnToUrl(String returnToUrl) {
        mReturnToUrl = returnToUrl;
    }

    /**
     * Clears all fields, so no credentials stay in the form once the actions have read them.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        setUsername(null);
        setPassword(null);
        setReturnToUrl(null);
    }
}
