package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * This class represents the JSP form for viewing and editing the following user SSH RSA keyset:
 * <ul>
 * <li>SSH RSA keys for specified username</li>
 * </ul>.
 */
public class AuthorizedKeysForm
        extends SfValidatorForm
{

    /**
     * A fixed value keeps serialized instances compatible as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -507319773856702013L;

    /**
     * Authorized keys to upload/store/save for SSH remote client access
     */
    private String mAuthorizedKeys;

    /**
     * The username for whom the SSH authorized keys are going to be added/created/saved
     */
    private String mUsername;

    /**
     * @return the authorizedKeys
     */
    public String getAuthorizedKeys()
    {
        return mAuthorizedKeys;
    }

    /**
     * @param authorizedKeys The authorizedKeys to set.
     */
    public void setAuthorizedKeys(String authorizedKeys)
    {
        mAuthorizedKeys = authorizedKeys;
    }

    /**
     * @return the username
     */
    public String getUsername()
    {
        return mUsername;
    }

    /**
     * @param username The username to set.
     */
    public void setUsername(String username)
    {
        mUsername = username;
    }

    /**
     * Resets the entire <code>AuthorizedKeysForm</code>.
     *
     * @param mapping map
     * @param request servlet request
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Clears both fields so a reused form instance carries no keys or username over from an
        // earlier request.
        mAuthorizedKeys = null;
        mUsername = null;
    }

}
