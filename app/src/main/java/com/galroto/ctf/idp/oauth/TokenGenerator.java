/*
 * Builds, signs and checks RSA-signed JWTs. Access tokens name the authorized services as their
 * audience, and OpenID Connect ID tokens name the client. Both kinds start from
 * createBaseClaimSet, which takes the issuer and the per-client lifetime from the injected
 * Configuration, then add their own audience and custom claims before encodeJwt signs them. The
 * header algorithm and key id come from KeyGenerator, while the signing and verifying keys come
 * from KeySetHelper. decodeJwt checks only the signature, so isValid must check times, issuer and
 * audience afterwards.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.idp.Authentication;
import com.galroto.ctf.idp.Authorization;
import com.galroto.ctf.idp.AuthorizationClaimsSet;
import com.galroto.ctf.idp.AuthorizationService;
import com.galroto.ctf.idp.ClientAuthentication;
import com.galroto.ctf.idp.IdpException;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.idp.UserAuthentication;
import com.galroto.ctf.idp.configuration.Configuration;
import com.galroto.ctf.oauth.KeyGenerator;
import com.galroto.ctf.oauth.KeySetHelper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class TokenGenerator {

   /**
    * Widens only the not-before check in isValid; expiry gets no tolerance.
    */
   private static final int CLOCK_SKEW_TOLERANCE_MILLIS = 5 * 60 * 1000;   //5 minutes

   private static Logger logger = Logger.getLogger(TokenGenerator.class);

   @Inject
   private Configuration configuration;

   @Inject
   private AuthorizationService authorizationService;

   @Inject
   private KeyGenerator keyGenerator;

   /**
    * Needs a complete Authorization. The user authentication gives the subject and amr, and the
    * client id selects the client configuration whose lifetime sets the expiry.
    */
   private JWTClaimsSet createBaseClaimSet(Authorization authorization){
      JWTClaimsSet jwtClaims = new JWTClaimsSet();
      jwtClaims.setIssuer(configuration.getIssuer());
      jwtClaims.setSubject(authorization.getAuthentication().getUserAuthentication().getSubject().getId()); //userkey

      int tokenValidityInSeconds = configuration.getClientConfiguration(authorization.getAuthentication().getClientAuthentication().getSubject().getId()).getTokenLifetime();

      Date now = new Date();
      // Multiplying by 1000L keeps the sum in long arithmetic; with a lifetime of 3600 seconds the
      // token expires 3,600,000 ms after now, which is also its issue and not-before time.
      jwtClaims.setExpirationTime(new Date(now.getTime() + 1000L * tokenValidityInSeconds));
      jwtClaims.setNotBeforeTime(now);
      jwtClaims.setIssueTime(now);

      jwtClaims.setJWTID(UUID.randomUUID().toString()); //unique token id

      //authentication methods used for the user
      jwtClaims.setCustomClaim("amr", authorization.getAuthentication().getUserAuthentication().getAuthenticationMethods());

      return jwtClaims;
   }

   public JWTClaimsSet createAccessTokenClaimsSet(AuthorizationClaimsSet authzClaims) throws IdpException{

      Authorization authorization = authzClaims.getAuthorization();

      JWTClaimsSet jwtClaims = createBaseClaimSet(authorization);

      // Every entry of getAuthorizedServices becomes one audience value.
      jwtClaims.setAudience(new ArrayList(authorization.getAuthorizedServices()));

      // These are set after the base claims, so a service claim named amr replaces the
      // authentication methods set in createBaseClaimSet.
      for(Map.Entry<String, Object> claim : authzClaims.getServiceClaims().entrySet()){
         jwtClaims.setCustomClaim(claim.getKey(), claim.getValue());
      }

      return jwtClaims;
   }

   public JWTClaimsSet createIdTokenClaimsSet(AuthorizationClaimsSet authzClaims, AuthenticationRequest authenticationRequest) throws IdpException{

      Authorization authorization = authzClaims.getAuthorization();

      JWTClaimsSet jwtClaims = createBaseClaimSet(authorization);

      // A single audience value: the id of the authenticated client.
      jwtClaims.setAudience(authorization.getAuthentication().getClientAuthentication().getSubject().getId());

      for(Map.Entry<String, Object> claim : authzClaims.getScopeClaims().entrySet()){
         jwtClaims.setCustomClaim(claim.getKey(), claim.getValue());
      }

      // The nonce is copied only when the request has one; set after the scope claims, it replaces
      // any scope claim of the same name.
      if (authenticationRequest.getNonce() != null)  {
         jwtClaims.setCustomClaim("nonce", authenticationRequest.getNonce().getValue());
      }

      return jwtClaims;
   }

   /**
    * Builds the Authentication and Authorization in memory from bare ids, with the current time as
    * the user's authentication time, then follows the same path as the AuthorizationClaimsSet
    * overload.
    */
   public String createJwtAccessToken(String clientId, String userId, Collection<String> authMethods,
                                      Collection<String> authorizedServices, Map<String, Object> serviceClaims)
         throws IdpException {
      Subject subject = new Subject(userId);
      ClientAuthentication clientAuthentication = new ClientAuthentication(new Subject(clientId));
      UserAuthentication userAuthentication = new UserAuthentication(subject,
            new Date(System.currentTimeMillis()),
            authMethods);
      Authentication authentication = new Authentication(clientAuthentication, userAuthentication);

      Authorization authorization = new Authorization(authentication,
            authorizationService.getAuthorizedServices(authorizedServices));

      AuthorizationClaimsSet authorizationClaimsSet = new AuthorizationClaimsSet(authorization, serviceClaims, null);
      return createJwtAccessToken(authorizationClaimsSet);
   }

   private String encodeJwt (JWTClaimsSet claimsSet) throws TokenFormatException{
      JWSHeader header = new JWSHeader(keyGenerator.getSigningAlgorithm(), null, null, null, null, null, null, null, null, null, keyGenerator.getDefaultKeyId(), null, null);    //default key ID is important when having more than one key in the JWKSet
      SignedJWT jwt = new SignedJWT(header, claimsSet);
      // A JOSEException from signing becomes a TokenFormatException whose message includes the
      // cause text, but the cause itself is not attached.
      JWSSigner signer = new RSASSASigner(getPrivateKey());
      try {
         jwt.sign(signer);
      } catch (JOSEException e) {
         throw new TokenFormatException("Error while generating JWT token " + e);
      }
      return jwt.serialize();
   }



   /**
    * A malformed token or a verifier error is rethrown as TokenFormatException with the cause; a
    * signature that does not match gets its own message. No claim is checked here.
    */
   public JWT decodeJwt(String token) throws TokenFormatException {
      try {
         SignedJWT jwt = SignedJWT.parse(token);


         JWSVerifier verifier = new RSASSAVerifier(getPublicKey());
         if (!jwt.verify(verifier)) {
            throw new TokenFormatException("Signature validation failed");
         }
         return jwt;
      } catch (ParseException | JOSEException e) {
         throw new TokenFormatException(e);
      }
   }

   public String createJwtAccessToken(AuthorizationClaimsSet authorization) throws IdpException{
      return encodeJwt(createAccessTokenClaimsSet(authorization));
   }

   public boolean isValid(ReadOnlyJWTClaimsSet claimsSet, String expectedAudience) {
      long now = new Date().getTime();

      // All four checks must pass. Not-before may lie up to five minutes ahead, so now plus 4
      // minutes passes and now plus 6 fails. Expiry must be strictly after now, and the issuer
      // must equal the configured one. A null expectedAudience skips the audience check.
      return
         (claimsSet.getNotBeforeTime() == null || claimsSet.getNotBeforeTime().getTime() <= (now + CLOCK_SKEW_TOLERANCE_MILLIS)) &&
         claimsSet.getExpirationTime().getTime() > now &&
         claimsSet.getIssuer().equals(configuration.getIssuer()) &&
         (expectedAudience == null || claimsSet.getAudience().contains(expectedAudience));
   }

   public JWKSet getKeySet() {
      return keyGenerator.getKeySet();
   }

   public RSAPrivateKey getPrivateKey() {
      return KeySetHelper.getPrivateKey();
   }


   public RSAPublicKey getPublicKey() {
      return KeySetHelper.getPublicKey();
   }

   public String cretateJwtIdToken(AuthorizationClaimsSet authzClaims, AuthenticationRequest authenticationRequest) throws IdpException{
      return encodeJwt(createIdTokenClaimsSet(authzClaims, authenticationRequest));
   }
}
