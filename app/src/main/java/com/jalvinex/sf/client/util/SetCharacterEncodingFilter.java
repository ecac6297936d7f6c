package com.jalvinex.sf.client.util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Filter that sets the configured character encoding on requests and responses.
 */
public class SetCharacterEncodingFilter implements Filter {

    // ----------------------------------------------------- Instance Variables

    /**
     * The default character encoding to set for requests that pass through this filter.
     */
    protected String mEncoding = null;

    /**
     * The filter configuration object we are associated with. If this value is null, this filter instance is not
     * currently configured.
     */
    protected FilterConfig mFilterConfig = null;

    /**
     * Should a character encoding specified by the client be ignored?
     */
    protected boolean mIgnore = true;

    // --------------------------------------------------------- Public Methods

    /**
     * Take this filter out of service.
     */
    public void destroy() {
        mEncoding = null;
        mFilterConfig = null;
    }

    /**
     * Select and set (if specified) the character encoding to be used to interpret request parameters for this request.
     * 
     * @param request
     *            The servlet request we are processing
     * @param response
     *            The servlet response we are creating
     * @param chain
     *            The filter chain we are processing
     * @exception IOException
     *                if an input/output error occurs
     * @exception ServletException
     *                if a servlet error occurs
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // With ignore on, the configured encoding replaces any the client declared. With it off,
        // the encoding is applied only when the request declares none.
        if (mIgnore || (request.getCharacterEncoding() == null)) {
            String encoding = selectEncoding(request);
            // Without an "encoding" init parameter, nothing is set on the request or the response.
            if (encoding != null) {
                // This must precede any reading of parameters, which is why it runs ahead of the
                // chain. The response gets the same encoding.
                request.setCharacterEncoding(encoding);
                response.setCharacterEncoding(encoding);
            }
        }

        // Pass control on to the next filter
        chain.doFilter(request, response);
    }

    /**
     * Place this filter into service.
     * 
     * @param filterConfig
     *            The filter configuration object
     */
    public void init(FilterConfig filterConfig) {
        mFilterConfig = filterConfig;
        mEncoding = filterConfig.getInitParameter("encoding");
        String value = filterConfig.getInitParameter("ignore");
        // Ignore defaults to true. "true" or "yes" in any case keep it on, and any other value,
        // such as "false" or "no", turns it off.
        if (value == null) {
            mIgnore = true;
        } else if (value.equalsIgnoreCase("true")) {
            mIgnore = true;
        } else if (value.equalsIgnoreCase("yes")) {
            mIgnore = true;
        } else {
            mIgnore = false;
        }
    }

    // --------------------------------------------------------- Protected Methods

    /**
     * Select an appropriate character encoding to be used, based on the characteristics of the current request and/or
     * filter initialization parameters. If no character encoding should be set, return <code>null</code>.
     * <p>
     * The default implementation unconditionally returns the value configured by the <code>encoding</code> initialization
     * parameter for this filter.
     * 
     * @param request
     *            The servlet request we are processing
     */
    protected String selectEncoding(ServletRequest request) {
        // Subclasses may override this to pick an encoding per request. Returning null skips
        // setting one.
        return mEncoding;
    }

}
