/*
 * Pairs a request URI with an untyped parameter Map. Both are stored and returned exactly as
 * given, with no copying or validation.
 */
package com.galroto.ctf.saturn.client.apps.main;

import java.util.Map;

public class GenerateSmartReturnRequest
{
    private String mRequestUri;
    private Map    mRequestParameters;

    public String getRequestUri()
    {
        return mRequestUri;
    }

    public void setRequestUri(String requestUri)
    {
        mRequestUri = requestUri;
    }

    public Map getRequestParameters()
    {
        return mRequestParameters;
    }

    public void setRequestParameters(Map requestParameters)
    {
        mRequestParameters = requestParameters;
    }
}
