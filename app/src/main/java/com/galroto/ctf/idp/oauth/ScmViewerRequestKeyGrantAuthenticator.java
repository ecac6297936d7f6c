/*
 * Authenticates scmviewer request-key grants by calling the inherited authenticateRequest with the
 * literal "scmviewer". The client authentication argument is not used. GRANT_TYPE matches the URN
 * of the scmviewer grant class.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.idp.ClientAuthentication;
import com.galroto.ctf.idp.InvalidGrantException;
import com.galroto.ctf.idp.UserAuthentication;

import javax.enterprise.context.Dependent;

@Dependent
public class ScmViewerRequestKeyGrantAuthenticator extends AbstractRequestKeyGrantAuthenticator {
    public static final String GRANT_TYPE = "urn:ctf:grant_type:scmrequestkey:scmviewer";

    public UserAuthentication authenticate(ClientAuthentication clientAuthentication, AuthenticationParameters authenticationParameters) throws InvalidGrantException {
        return authenticateRequest(authenticationParameters, "scmviewer");
    }

}
