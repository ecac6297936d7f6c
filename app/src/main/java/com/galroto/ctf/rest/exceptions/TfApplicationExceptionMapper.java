/*
 * Central JAX-RS mapper for SfApplicationException and its subclasses. A
 * TfApplicationExceptionWrapper is first unwrapped to the exception it carries, and the wrapper's
 * flag decides whether a warning is logged. The resulting exception is tested against a fixed list
 * of types in order and passed to a private handle overload, which picks the HTTP status and error
 * code. Anything unmatched becomes a 500 with "apperror". All responses are built by the inherited
 * createResponse, so each carries an ErrorEntity with an exception id.
 */
package com.galroto.ctf.rest.exceptions;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InactiveFeatureException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class TfApplicationExceptionMapper extends TfExceptionMapper<SfApplicationException> implements
        ExceptionMapper<SfApplicationException> {

    private static final Logger smLogger = Logger.getLogger(TfApplicationExceptionMapper.class);

    @Override
    public Response toResponse(SfApplicationException e) {
        SfApplicationException exception = e;

        boolean logException = true;
        // Only a wrapper's flag can suppress logging; every other exception reaching this mapper
        // is logged.
        if (exception instanceof TfApplicationExceptionWrapper) {
            TfApplicationExceptionWrapper excWrapper
                    = (TfApplicationExceptionWrapper) exception;
            logException = excWrapper.isLogException();
            SfApplicationException wrappedExc = excWrapper.getTfApplicationException();
            // If the wrapper's cause is not an SfApplicationException, the wrapper itself goes
            // through the type tests below.
            if (wrappedExc != null) {
                exception = wrappedExc;
            }
        }
        // The unwrapped exception is what gets logged, so the stack trace shown is the original
        // one rather than the wrapper's.
        if (logException) {
            smLogger.warn("SfApplicationException: ", exception);
        }

        Response response = null;

        // The first matching branch wins, so a subclass must be tested before any listed type it
        // extends; moving a branch can change the status a client receives.
        if (exception instanceof NoSuchObjectException) {
            response = handle((NoSuchObjectException) exception);
        } else if (exception instanceof RBACPermissionDeniedException) {
            response = handle((RBACPermissionDeniedException) exception);
        } else if (exception instanceof PermissionDeniedException) {
            response = handle((PermissionDeniedException) exception);
        } else if (exception instanceof InvalidUsernameException) {
            response = handle((InvalidUsernameException) exception);
        } else if (exception instanceof InvalidUserEmailException) {
            response = handle((InvalidUserEmailException) exception);
        } else if (exception instanceof VersionMismatchException) {
            response = handle((VersionMismatchException) exception);
        } else if (exception instanceof ObjectAlreadyExistsException) {
            response = handle((ObjectAlreadyExistsException) exception);
        } else if (exception instanceof InactiveFeatureException) {
            response = handle((InactiveFeatureException) exception);
        } else {
            // Catch-all for application exceptions of any unlisted type, including plain
            // SfApplicationException.
            response = createResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "apperror", exception);
        }

        return response;
    }

    private Response handle(NoSuchObjectException exception) {
        return createResponse(Response.Status.NOT_FOUND.getStatusCode(), "notfound", exception);
    }

    private Response handle(RBACPermissionDeniedException exception) {
        return createResponse(Response.Status.FORBIDDEN.getStatusCode(), "forbidden", exception);
    }

    private Response handle(PermissionDeniedException exception) {
        return createResponse(Response.Status.FORBIDDEN.getStatusCode(), "forbidden", exception);
    }

    /**
     * An invalid username or email is reported as 404, not 400, with its own error code so clients
     * can tell the two apart.
     */
    private Response handle(InvalidUsernameException exception) {
        return createResponse(Response.Status.NOT_FOUND.getStatusCode(), "invalidusername", exception);
    }

    private Response handle(InvalidUserEmailException exception) {
        return createResponse(Response.Status.NOT_FOUND.getStatusCode(), "invaliduseremail", exception);
    }

    private Response handle(VersionMismatchException exception) {
        return createResponse(Response.Status.CONFLICT.getStatusCode(), "versionmismatch", exception);
    }

    /**
     * An existing object yields 400 with "duplicate" rather than 409, so clients must use the
     * error code to tell it apart from other bad requests.
     */
    private Response handle(ObjectAlreadyExistsException exception) {
        return createResponse(Response.Status.BAD_REQUEST.getStatusCode(), "duplicate", exception);
    }

    private Response handle(InactiveFeatureException exception) {
        return createResponse(Response.Status.NOT_IMPLEMENTED.getStatusCode(), "inactivefeature", exception);
    }

}
