/*
 * Defines the grant for the scmviewer request-key grant type. parse uses the shared helper to
 * check grant_type and read requestkey, then wraps the key. The package-private constructor limits
 * direct creation to this package.
 */
package com.galroto.ctf.idp.oauth;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;

import java.util.Map;

public class ScmViewerRequestKeyAuthorizationGrant extends ScmRequestKeyAuthorizationGrant {

   public final static GrantType GRANT_TYPE = new GrantType("urn:ctf:grant_type:scmrequestkey:scmviewer");

   ScmViewerRequestKeyAuthorizationGrant(String requestKey) {
      super(GRANT_TYPE, requestKey);
   }

   public static ScmViewerRequestKeyAuthorizationGrant parse(Map<String, String> params) throws ParseException {
      String requestKey = ScmRequestKeyAuthorizationGrant.getRequestKey(params, GRANT_TYPE);

      return new ScmViewerRequestKeyAuthorizationGrant(requestKey);
   }
}
