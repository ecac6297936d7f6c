package com.galroto.ctf.oauth;

import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * Parses the OAuth 2.0 token using CTF parsers. Internally using OAuth 2.0 System parser to parse the token.
 */
public class OAuthSoapTokenParser {

    private static final String SOAP60_SERVICE = "soap60";

    private static AccessTokenParser accessTokenParser; // parser to parse access / refresh tokens

    /** Object to generate internal keyset */
    @Inject
    KeyGenerator keyGenerator;

    /**
     * Create the parser object. It will be re-used by the instance.
     */
    @PostConstruct
    public void instantiateAccessTokenParser() {
        // Creating instance of OAuth 2.0 system parser to parse the token.
        accessTokenParser = new SignedJwtAccessTokenVerifier(keyGenerator.getInternalKeySet(),
                SOAP60_SERVICE, OAuthConstants.TRUSTED_ISSUER);
    }

    /**
     * Decodes the OAuth 2.0 token into Read Only JWT Claim Set.
     *
     * @param accessToken - original access token got from the service.
     * @return - decoded tokens as ReadOnlyJWTClaimsSet, if token had been parsed successfully.
     * @throws - AccessTokenParseException, token is invalid and cannot be decoded.
     */
    public ReadOnlyJWTClaimsSet validateOAuthToken(String accessToken) throws AccessTokenParseException {
        // This relies on instantiateAccessTokenParser having run at least once; before that the
        // parser is null.
        return accessTokenParser.parse(accessToken);
    }
}
