package com.galroto.ctf.rest.foundation.exceptions;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.rest.exceptions.TfExceptionMapper;
import com.jalvinex.sf.common.InvalidLicenseKeyException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * For handling all errors of type InvalidLicenseKeyException
 */
@Provider
public class InvalidLicenseKeyExceptionMapper extends TfExceptionMapper<InvalidLicenseKeyException>
        implements ExceptionMapper<InvalidLicenseKeyException> {

    private static final Logger smLogger = Logger.getLogger(InvalidLicenseKeyExceptionMapper.class);

    /**
     * Logs the exception at warn level and answers with HTTP 400 and the error code
     * "invalidLicenseKey".
     */
    @Override
    public Response toResponse(InvalidLicenseKeyException exception) {
        smLogger.warn("InvalidLicenseKeyException: ", exception);
        return createResponse(Response.Status.BAD_REQUEST.getStatusCode(), "invalidLicenseKey", exception);
    }
}
