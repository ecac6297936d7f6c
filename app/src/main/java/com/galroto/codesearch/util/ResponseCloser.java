/*
 * Wraps a JAX-RS Response so that a try-with-resources block closes it when the block exits.
 */
package com.galroto.codesearch.util;

import javax.ws.rs.core.Response;

public class ResponseCloser implements AutoCloseable
{
    private final Response response;

    public ResponseCloser(final Response response)
    {
        this.response = response;
    }

    @Override
    public void close()
    {
        // A null response given to the constructor makes this throw NullPointerException.
        response.close();
    }
}
