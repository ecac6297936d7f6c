/*
 * Checks an RSA-signed JWT access token against a JwkSet and returns its claims only when every
 * check passes. The checks run in a fixed order (parse, key ID lookup, signature, not-before,
 * expiry, issuer, audience), and the first failure throws the matching AccessTokenParseException
 * subtype. The key set, service ID and trusted issuer are fixed at construction.
 */
package com.galroto.ctf.oauth;

import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.ctf.oauth.exceptions.InvalidJwkKeyException;
import com.galroto.ctf.oauth.exceptions.InvalidTokenException;
import com.galroto.ctf.oauth.exceptions.InvalidTokenSignatureException;
import com.galroto.ctf.oauth.exceptions.TokenExpiredException;
import com.galroto.ctf.oauth.exceptions.TokenNotValidYetException;
import com.galroto.ctf.oauth.exceptions.UntrustedIssuerException;
import com.galroto.ctf.oauth.exceptions.WrongAudienceException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;

public class SignedJwtAccessTokenVerifier implements AccessTokenParser {

    /**
     * Five minutes, 300000 ms, applied only to the not-before check; expiry gets no tolerance.
     */
    public static final int CLOCK_SKEW_TOLERANCE_MILLIS = 5 * 60 * 1000;

    private final JwkSet keySet;
    private final String serviceId;
    private final String trustedIssuer;

    public SignedJwtAccessTokenVerifier(JwkSet keySet, String serviceId, String trustedIssuer) {
        this.keySet = keySet;
        this.serviceId = serviceId;
        this.trustedIssuer = trustedIssuer;
    }

    @Override
    public ReadOnlyJWTClaimsSet parse(String accessToken) throws AccessTokenParseException {
        try {
            // Malformed token text surfaces as ParseException and becomes InvalidTokenException in
            // the catch below.
            SignedJWT jwt = SignedJWT.parse(accessToken);

            String keyId = jwt.getHeader().getKeyID();
            if(keyId == null || keyId.isEmpty()) {
                throw new InvalidJwkKeyException("Invalid JWK key id");
            }

            RSAPublicKey key = keySet.getPublicKey(keyId);
            if(key == null) {
                throw new InvalidJwkKeyException("Invalid JWK key id");
            }

            // The signature is checked before any claim is read, so claims from a token with a bad
            // signature are never trusted or returned.
            if(!jwt.verify(new RSASSAVerifier(key))) {
                throw new InvalidTokenSignatureException("Invalid token signature");
            }

            ReadOnlyJWTClaimsSet claimsSet = jwt.getJWTClaimsSet();
            final long now = new Date().getTime();

            // A token counts as early only if nbf minus five minutes is still after now: nbf at
            // now+4 min passes, nbf at now+6 min fails. A missing nbf is accepted.
            if(claimsSet.getNotBeforeTime() != null
                    && claimsSet.getNotBeforeTime().getTime() - CLOCK_SKEW_TOLERANCE_MILLIS >  now) {
                throw new TokenNotValidYetException("Token not valid yet");
            }

            if(claimsSet.getExpirationTime().getTime() < now) {
                throw new TokenExpiredException("Token expired");
            }

            if(!claimsSet.getIssuer().equals(this.trustedIssuer)) {
                throw new UntrustedIssuerException("Untrusted issuer");
            }

            // A null serviceId skips the audience check entirely; otherwise the audience list must
            // contain the exact service ID.
            if(this.serviceId != null && !claimsSet.getAudience().contains(this.serviceId)) {
                throw new WrongAudienceException("Wrong audience");
            }

            return claimsSet;
        } catch(ParseException e) {
            throw new InvalidTokenException("Invalid token");
        } catch(JOSEException e) {
            throw new InvalidTokenSignatureException("Invalid token signature");
        }
    }
}
