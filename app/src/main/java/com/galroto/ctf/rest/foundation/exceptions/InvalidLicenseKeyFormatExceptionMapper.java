package com.galroto.ctf.rest.foundation.exceptions;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.rest.exceptions.TfExceptionMapper;
import com.jalvinex.sf.common.InvalidLicenseKeyFormatException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * For handling all errors of type InvalidLicenseKeyFormatException
 */
@Provider
public class InvalidLicenseKeyFormatExceptionMapper extends TfExceptionMapper<InvalidLicenseKeyFormatException>
        implements ExceptionMapper<InvalidLicenseKeyFormatException> {

    private static final Logger smLogger = Logger.getLogger(InvalidLicenseKeyFormatExceptionMapper.class);

    /**
     * Logs the exception at warn level and answers with HTTP 400 and the error code
     * "invalidLicenseKeyFormat".
     */
    @Override
    public Response toResponse(InvalidLicenseKeyFormatException exception) {
        smLogger.warn("InvalidLicenseKeyFormatException: ", exception);
        return createResponse(Response.Status.BAD_REQUEST.getStatusCode(), "invalidLicenseKeyFormat", exception);
    }
}
