/*
 * Shared base for the REST exception mappers. It turns an exception into an ErrorEntity holding an
 * error code, the localized message and an exception id, then wraps that entity in a JSON response
 * with the chosen status.
 */
package com.galroto.ctf.rest.exceptions;

import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.base.SfException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.rest.ErrorEntity;

import javax.ws.rs.core.Response;

public abstract class TfExceptionMapper<E extends Throwable> {

    protected ErrorEntity toErrorEntity(String errorCode, final E exception) {
        String useErrorCode = errorCode;
        String exceptionId = null;
        if (exception instanceof SfException) {
            SfException tfException = (SfException) exception;
            // An empty code is replaced by the exception's simple class name, but only for
            // SfException; other exceptions keep the empty code.
            if (StringUtil.isEmpty(useErrorCode)) {
                useErrorCode = tfException.getClass().getSimpleName();
            }
            exceptionId = tfException.getExceptionId();
        }
        // An id already carried by an SfException is reused; any exception without one gets a
        // fresh id from GuidGenerator with the "exid" prefix.
        if (StringUtil.isEmpty(exceptionId)) {
            exceptionId = GuidGenerator.newGuid("exid");
        }
        return new ErrorEntity(useErrorCode, exception.getLocalizedMessage(), exceptionId);
    }

    protected Response createResponse(int statusCode, String errorCode, E exception) {
        final ErrorEntity errorEntity = toErrorEntity(errorCode, exception);
        return createResponse(statusCode, errorEntity);
    }

    protected Response createResponse(int statusCode, ErrorEntity errorEntity) {
        return Response.status(statusCode)
                .entity(errorEntity)
                .type("application/json")
                .build();
    }
}
