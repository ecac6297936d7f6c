/*
 * Struts form holding a single username, which reset sets back to null.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class UsernameForm extends SfValidatorForm {

    private static final long serialVersionUID = -8255584618770637921L;
    private String mUsername;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    public void reset(ActionMapping actionMapping,
            HttpServletRequest httpServletRequest) {
        setUsername(null);
    }
}
