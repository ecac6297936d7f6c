/*
 * Turns an SfSystemException into a JSON error response with status 500, logging the exception
 * first and building the body through the shared base-class helpers.
 */
package com.galroto.ctf.rest.exceptions;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Every SfSystemException becomes 500 with code "sysexception" and is always logged, unlike
 * wrapped application exceptions.
 */
@Provider
public class TfSystemExceptionMapper extends TfExceptionMapper<SfSystemException> implements
    ExceptionMapper<SfSystemException> {

  private static final Logger smLogger = Logger.getLogger(TfSystemExceptionMapper.class);

  @Override
  public Response toResponse(SfSystemException exception) {
    smLogger.warn("SfSystemException: ", exception);
    // The three-argument createResponse builds the body via toErrorEntity, which adds a new "exid"
    // id whenever the exception supplies none.
    return createResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "sysexception", exception);
  }
}
