/*
 * Turns each OAuthUnauthorizedException into a JSON response. It keeps the exception's own status,
 * uses toResource() as the body, and adds a WWW-Authenticate Bearer challenge built from the
 * configured scopes and the exception's error code. Every exception is logged at warn level first.
 */
package com.galroto.rest.auth;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.MessageFormat;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@SuppressFBWarnings("EI_EXPOSE_REP2")
public class OAuthUnauthorizedExceptionMapper
extends Object
implements ExceptionMapper<OAuthUnauthorizedException> {

    private static final Logger logger = Logger.getLogger(OAuthUnauthorizedExceptionMapper.class);

    /**
     * The array passed in is stored as given, without a copy, so later changes by the caller alter
     * the challenge.
     */
    private final String[] requiredScopes;
    public OAuthUnauthorizedExceptionMapper(final String [] requiredScopes) {
        this.requiredScopes = requiredScopes;
    }

    public OAuthUnauthorizedExceptionMapper(final String requiredScope) {
        this.requiredScopes = new String [] {requiredScope};
    }

    /**
     * For scopes {"read","write"} and code "invalid_token", the result is: Bearer scope="read
     * write", error="invalid_token". A null code leaves out the error part, and an empty scope
     * array gives scope="".
     */
    private String createChallenge(String code) {

        final StringBuilder requiredScopesList = new StringBuilder();

        for (final String scope : requiredScopes) {
            if (requiredScopesList.length() > 0) {
                requiredScopesList.append(' ');
            }
            requiredScopesList.append(scope);
        }

        if (code != null) {
            return String.format("Bearer scope=\"%s\", error=\"%s\"", requiredScopesList.toString(), code);
        } else {
            return String.format("Bearer scope=\"%s\"", requiredScopesList.toString());
        }
    }

    @Override
    public Response toResponse(final OAuthUnauthorizedException exception) {
        this.log(exception);

        // Only the status is taken from the exception's default response; the body, header and
        // media type are rebuilt.
        Response defaultResponse = exception.getResponse();

        return Response
          .status(defaultResponse.getStatus())
            .entity(exception.toResource())
            .header(HttpHeaders.WWW_AUTHENTICATE, this.createChallenge(exception.getCode()))
            .type(MediaType.APPLICATION_JSON)
            .build();
    }

    private void log(OAuthUnauthorizedException exception) {
        final String exceptionId = exception.getExceptionId();
        // A non-empty exception id goes in brackets in the log prefix, for example
        // "OAuthUnauthorizedException [42]: ".
        final String message = StringUtil.isEmpty(exceptionId)
            ? "OAuthUnauthorizedException: "
            : MessageFormat.format("OAuthUnauthorizedException [{0}]: ", exceptionId);

        OAuthUnauthorizedExceptionMapper.logger.warn(message, exception);
    }

}
