package com.galroto.rest.auth;

import com.galroto.rest.RestException;

/**
 * A request was not authorized (HTTP 401) because its OAuth 2.0 bearer token is missing or not
 * valid. Besides the error entity, each instance carries the error code of the WWW-Authenticate
 * challenge (RFC 6750), which {@link OAuthUnauthorizedExceptionMapper} puts into the response.
 */
public class OAuthUnauthorizedException extends RestException {
   private static final long serialVersionUID = 1L;

   /** Error code of the challenge for tokens that are malformed, expired or otherwise invalid. */
   public static final String INVALID_TOKEN_CODE = "invalid_token";

   /** The request carries no authentication information; the challenge has no error code. */
   public static final OAuthUnauthorizedException AUTH_INFO_MISSING =
      new OAuthUnauthorizedException(null, "authInfoMissing", "Authentication required");

   /** The token is missing, anonymous or cannot be parsed. */
   public static final OAuthUnauthorizedException INVALID_TOKEN =
      new OAuthUnauthorizedException(INVALID_TOKEN_CODE, "invalidToken", "Invalid access token");

   /** The token names a key id that is not known. */
   public static final OAuthUnauthorizedException TOKEN_INVALID_JWK_KEYID =
      new OAuthUnauthorizedException(INVALID_TOKEN_CODE, "tokenInvalidJwkKeyId",
         "The access token is signed with an unknown key");

   /** The token signature does not verify. */
   public static final OAuthUnauthorizedException TOKEN_SIGNATURE_INVALID =
      new OAuthUnauthorizedException(INVALID_TOKEN_CODE, "tokenSignatureInvalid",
         "The access token signature is invalid");

   /** The token is not valid yet. */
   public static final OAuthUnauthorizedException TOKEN_NOT_VALID_YET =
      new OAuthUnauthorizedException(INVALID_TOKEN_CODE, "tokenNotValidYet", "The access token is not valid yet");

   /** The token has expired. */
   public static final OAuthUnauthorizedException TOKEN_EXPIRED =
      new OAuthUnauthorizedException(INVALID_TOKEN_CODE, "tokenExpired", "The access token has expired");

   /** The token was issued by an issuer that is not trusted. */
   public static final OAuthUnauthorizedException TOKEN_FROM_UNTRUSTED_ISSUER =
      new OAuthUnauthorizedException(INVALID_TOKEN_CODE, "tokenFromUntrustedIssuer",
         "The access token was issued by an untrusted issuer");

   /** The token was issued for another audience. */
   public static final OAuthUnauthorizedException TOKEN_FOR_WRONG_AUDIENCE =
      new OAuthUnauthorizedException(INVALID_TOKEN_CODE, "tokenForWrongAudience",
         "The access token was issued for another audience");

   private final String code;

   /**
    * @param code the error code of the challenge (may be <code>null</code>)
    * @param errorCode the machine readable error code of the error entity
    * @param errorMessage the human readable error message
    */
   public OAuthUnauthorizedException(String code, String errorCode, String errorMessage) {
      super(401, errorCode, errorMessage);
      this.code = code;
   }

   /**
    * @return the error code of the WWW-Authenticate challenge, or <code>null</code> if the
    *         challenge has none
    */
   public String getCode() {
      return code;
   }
}
