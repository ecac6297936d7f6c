/*
 * Completes an OpenID Connect login on POST by turning the servlet request into an SDK
 * authentication request and checking the auth_userKey cookie. On the code flow it stores a fresh
 * authorization code with the username and the serialized request parameters, then redirects to
 * the client with that code. Parsing and cookie checks go through OidcRequestUtil, and redirect
 * URI lookup and code storage go through OAuthConfigService. Login, serialization and
 * response-type problems go back to the client's redirect URI as authorization errors. An
 * unregistered redirect URI is forwarded to an error page instead, and GET gets a 405.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.ServletUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.jalvinex.sf.common.user.UserConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@WebServlet("/oidc/processlogin")
public class ProcessLoginServlet extends HttpServlet {

   /**
    * Used twice per successful request: first to read the client's registered redirect URIs, then
    * to persist the issued code.
    */
   @Inject
   private OAuthConfigService oAuthConfigService;

   /**
    * Only the status is set; no body or Allow header is written.
    */
   protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      //GET is not supported
      response.setStatus(405);
   }

   protected void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

      // Builds the SDK's HTTP request from the servlet request so OidcRequestUtil can parse the
      // OIDC parameters from it.
      HTTPRequest httpRequest = ServletUtils.createHTTPRequest(request);

      //fall back to the servlet's query string when the created request has none
      if (StringUtil.isEmpty(httpRequest.getQuery())) {
         httpRequest.setQuery(request.getQueryString());
      }

      // When this is null the method writes nothing further to the response.
      AuthenticationRequest authenticationRequest = OidcRequestUtil.getAuthenticationRequest(httpRequest, request, response);
      if (authenticationRequest != null) {
         // Null when no cookie is named auth_userKey in any letter case; the issued-value check
         // below runs before the value is dereferenced.
         String encodedUsername = getEncodedUsernameFromCookie(request.getCookies());

         // A cookie value that fails the check yields login_required, sent to the request's
         // redirect URI with its state and response mode.
         if (!OidcRequestUtil.isIssuedAuthCookieValue(request, encodedUsername)) {
            OidcRequestUtil.applyAuthenticationErrorErrorResponse(new AuthorizationErrorResponse(authenticationRequest.getRedirectionURI(), OIDCError.LOGIN_REQUIRED, authenticationRequest.getState(), authenticationRequest.getResponseMode()),response);
            return;
         }

         // substring(5) throws for values shorter than five characters; the rest is base64-decoded
         // into the username that will own the code.
         String username = OidcRequestUtil.decodeBase64ToString(encodedUsername.substring(5));   //remove the string user_ from the beginning of the username string (to identify it as a username in the SF database)


         String returnTo = null;

         // Only response types implying the code flow reach code creation; every other type gets
         // unsupported_response_type.
         if (authenticationRequest.getResponseType().impliesCodeFlow()){
            // The SDK's no-argument constructor generates a new random code value for each
            // request.
            AuthorizationCode code = new AuthorizationCode();
            String queryString = request.getQueryString();
            // The raw query string is only searched for the text returnTo; once found,
            // getParameter supplies the value, which under servlet rules can also come from a form
            // body.
            if (queryString != null && queryString.contains("returnTo")){
               returnTo = request.getParameter("returnTo");
            }

            try {
               String existingRedierctUris = null;
               try {
                  // The lookup runs under the system session key, and both lookup failures are
                  // rethrown as ServletException carrying only the message.
                  existingRedierctUris = oAuthConfigService.getRedirectUrisByClientId(authenticationRequest.getClientID().getValue(), new String[]{UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
               } catch (NoSuchObjectException e) {
                  throw new ServletException(e.getMessage());
               } catch (PermissionDeniedException e) {
                  throw new ServletException(e.getMessage());
               }
               // A code is issued only when the request's redirect URI is one of the URIs
               // registered for its client ID.
               if (AuthorizeServlet.isRegisteredRedirectUri(existingRedierctUris, authenticationRequest.getRedirectionURI().toString())) {
                  // The whole authentication request is kept as form-encoded text, stored
                  // alongside the code.
                  String authParams = URLUtils.serializeParameters(authenticationRequest.toParameters());
                  if(!StringUtils.isEmpty(returnTo)){
                     authParams = appendAuthParamsWithReturnToUri(authParams, returnTo);
                  }

                  // The code is stored under the client ID with the decoded username, using a key
                  // array that holds both the username and the system session GUID.
                  oAuthConfigService.createOidcAuthCode(authenticationRequest.getClientID().getValue(), code.getValue(), username, authParams, new String[]{username, UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
                  // The success response carries the code but no access token, and echoes the
                  // request's state and response mode.
                  AuthorizationResponse authorizationResponse = new AuthorizationSuccessResponse(authenticationRequest.getRedirectionURI(), code, null, authenticationRequest.getState(), authenticationRequest.getResponseMode());
                  ServletUtils.applyHTTPResponse(authorizationResponse.toHTTPResponse(), response);
               }
               else {
                  // An unregistered URI is not redirected to; the request is forwarded internally
                  // to an error JSP with a fixed description.
                  request.getRequestDispatcher("/WEB-INF/jsp/oauth/oidc_error.jsp?error_description=Redirect uri is invalid.").forward(request, response);
               }
            } catch (SerializeException e) {
               // Serialization failures while building the stored parameters or the response
               // become invalid_request at the client's redirect URI.
               OidcRequestUtil.applyAuthenticationErrorErrorResponse(new AuthorizationErrorResponse(authenticationRequest.getRedirectionURI(), OAuth2Error.INVALID_REQUEST, authenticationRequest.getState(), authenticationRequest.getResponseMode()),response);
            }
         }
         else {
            OidcRequestUtil.applyAuthenticationErrorErrorResponse(new AuthorizationErrorResponse(authenticationRequest.getRedirectionURI(), OAuth2Error.UNSUPPORTED_RESPONSE_TYPE, authenticationRequest.getState(), authenticationRequest.getResponseMode()),response);
         }

      }
   }

   /**
    * Returns the value of the first cookie whose name matches auth_userKey ignoring case; returns
    * null when the array is null or no name matches.
    */
   private String getEncodedUsernameFromCookie(Cookie[] cookies) {
      if(cookies != null) {
         for (Cookie cookie : cookies) {
            if ("auth_userKey".equalsIgnoreCase(cookie.getName())) {
               return cookie.getValue();
            }
         }
      }
      return null;
   }

   /**
    * Both key and value are URL-encoded as UTF-8 and joined as &key=value; for example, "a=1" with
    * returnTo "/x y" gives "a=1&returnTo=%2Fx+y".
    */
   private String appendAuthParamsWithReturnToUri(String authParams, String returnTo) throws UnsupportedEncodingException {
      String encodedKey = URLEncoder.encode("returnTo", "utf-8");
      String encodedValue = URLEncoder.encode(returnTo, "utf-8");

      return new StringBuilder(authParams)
          .append("&")
          .append(encodedKey)
          .append("=")
          .append(encodedValue).toString();
   }
}
