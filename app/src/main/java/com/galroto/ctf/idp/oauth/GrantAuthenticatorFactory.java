/*
 * Chooses the GrantAuthenticator bean that handles a given OAuth grant type. Each supported type
 * is compared in turn with a fixed GrantType constant, and the first match resolves its concrete
 * authenticator class through the injected CDI Instance. A type that matches none of them ends in
 * UnsupportedGrantTypeException.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.idp.GrantAuthenticator;
import com.galroto.ctf.idp.UnsupportedGrantTypeException;
import com.nimbusds.oauth2.sdk.GrantType;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

@Dependent
public class GrantAuthenticatorFactory {

    /**
     * Instance defers the lookup to each call, so only the class picked for the request's grant
     * type is resolved.
     */
    @Inject
    private Instance<GrantAuthenticator> grantAuthenticators;

    /**
     * A null grantType matches nothing, because equals is always called on the constant, so it
     * also reaches the exception.
     */
    public GrantAuthenticator getGrantAuthenticator(GrantType grantType) throws UnsupportedGrantTypeException {

        if (JSessionAuthorizationGrant.GRANT_TYPE.equals(grantType)) {
            return grantAuthenticators.select(JSessionGrantAuthenticator.class).get();
        }

        if (GrantType.PASSWORD.equals(grantType)) {
            return grantAuthenticators.select(ResourceOwnerPasswordGrantCredentialsAuthenticator.class).get();
        }

        if (AnonymousAuthorizationGrant.GRANT_TYPE.equals(grantType)) {
            return grantAuthenticators.select(AnonymousGrantAuthenticator.class).get();
        }

        if (ScmAdminRequestKeyAuthorizationGrant.GRANT_TYPE.equals(grantType)) {
            return grantAuthenticators.select(ScmAdminRequestKeyGrantAuthenticator.class).get();
        }

        if (ScmViewerRequestKeyAuthorizationGrant.GRANT_TYPE.equals(grantType)) {
            return grantAuthenticators.select(ScmViewerRequestKeyGrantAuthenticator.class).get();
        }

        if (OAuthTokenAuthorizationGrant.GRANT_TYPE.equals(grantType)) {
            return grantAuthenticators.select(OAuthTokenGrantAuthenticator.class).get();
        }
        
        if (GrantType.AUTHORIZATION_CODE.equals(grantType)) {
            return grantAuthenticators.select(AuthorizationCodeGrantAuthenticator.class).get();
        }

        if (GrantType.CLIENT_CREDENTIALS.equals(grantType)) {
            return grantAuthenticators.select(ClientCredentialsGrantAuthenticator.class).get();
        }


        throw new UnsupportedGrantTypeException("The authorization grant type is not supported");
    }
}
