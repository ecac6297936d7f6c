package com.jalvinex.sf.client.common.listing;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Signifies an exception in the creation of a filter query due to a malformed parameter.
 *
 */
public class FilterException extends SfApplicationException {
    private static final long serialVersionUID = -6949878553454087150L;
    /**
     * Name of the request parameter that made the filter query invalid.
     */
    private String mParameterName;

    public FilterException(String paramName, String message) {
        super(message);
        mParameterName = paramName;
    }

    public FilterException(String paramName, Exception e) {
        // The wrapping constructor uses a fixed message, so detail is carried by the cause and the
        // parameter name.
        super("wrapped filter exception", e);
        mParameterName = paramName;
    }

    public String getParameterName() {
        return mParameterName;
    }
}
