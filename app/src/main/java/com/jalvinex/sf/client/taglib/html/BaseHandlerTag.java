package com.jalvinex.sf.client.taglib.html;

import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.util.Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Custom BaseHandler tag.
 */
public class BaseHandlerTag
        extends org.apache.struts.taglib.html.BaseHandlerTag {
    private static final long serialVersionUID = 5742856338081912229L;

    /**
     * The constant for JS encoding 
     */
    public static final String JS = "javascript";

    /**
     * The constant for HTML encoding
     */
    public static final String HTML = "html";

    /**
     * Prepare stylesheet if stylesheet is specified.
     * 
     * @throws JspException
     *             if a JSP error occurs
     * @return prepared stylesheet string
     */
    @Override
    protected String prepareStyles() throws JspException {
        // Writes back whatever getStyleClass() returns, so a subclass override that supplies a
        // default is stored in the field before the superclass builds the style attributes.
        if (getStyleClass() != null) {
            setStyleClass(getStyleClass());
        }
        return super.prepareStyles();
    }

    /**
     * Generate URL parameters from request parameters, keeping only registered parameters and ignoring those
     * passed in
     * 
     * @param ignoreParams parameters to ignore
     * @return url The string representation of url
     * @throws JspException
     */
    public String makeUrlParams(String[] ignoreParams)
            throws JspException {
        // Builds a query string from the current request's parameters, keeping only registered
        // ones, dropping the ignored names and then adding the saved parameters.
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        Map paramMapOrg = request.getParameterMap();
        HashMap paramMap = new HashMap();

        // The request's own parameter map is read-only under the servlet API, so it is copied
        // before the filtering below changes it.
        paramMap.putAll(paramMapOrg);
        // keySet() is a live view, so retainAll on it removes entries from paramMap itself.
        Set paramKeys = paramMap.keySet();

        // Limit to just those registered
        paramKeys.retainAll(WidgetParams.getRegisteredParameters(request));
        // ignoreParams must not be null. Removal happens after the registered filter and before
        // the saved parameters are added.
        for (int i = 0; i < ignoreParams.length; i++) {
            paramMap.remove(ignoreParams[i]);
        }
        // Add any parameters we want to preserve.
        paramMap.putAll(WidgetParams.getSaveParameters(request));

        StringBuffer results = new StringBuffer();
        boolean first = true;

        // HashMap iteration order is unspecified, so the order of pairs in the result can vary
        // between calls.
        Iterator iter = paramMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String param = (String) entry.getKey();
            String[] values = (String[]) entry.getValue();
            // A multi-valued parameter yields one pair per value. Only the value is URL-encoded,
            // so {a=["1","x y"]} gives "a=1&a=x+y".
            for (int i = 0; i < values.length; i++) {
                if (!first) {
                    results.append("&");
                }
                results.append(param + "=");
                try {
                    results.append(URLEncoder.encode(values[i], "UTF-8"));
                    first = false;
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    throw new JspException(e);
                }
            }
        }

        return results.toString();
    }

    /**
     * Utility method (extension in standard tag lib).
     * 
     * makeUrl() creates a well-formed URL query string.  It takes a StringBuffer containing a base
     * URL, a String representing the relevant queryParams, and a String[] representing any
     * additional parameters.  We perform appropriate URL encoding on each of the values within
     * <code>extraParams</code>.
     * 
     * @param sURL base URL (should not be null)
     * @param queryParams - a query string to begin with, or the empty string
     * @param extraParams - a properly formed array of Strings. Specifically,
     *        the array should be of the following form:
     *        <br/>
     *        &#160; [first parameter name] [first parameter <code>String</code> value]
     *        [next parameter name] [next parameter <code>String</code> value] ...
     *        <br/>
     *        Simplistically, the first two strings represent a name-value pair. The
     *        next two represent the next name-value pairs and so on, but both the
     *        names and values must be in separate Strings.
     * @param encodingType
     *            output encoding type ("html" or "javascript")
     * @throws JspException
     *             if a JSP error occurs
     * @return The string representation of url
     */
    public String makeUrl(StringBuffer sURL, String queryParams,
            String[] extraParams, String encodingType)
            throws JspException {

        // If we've been handed an empty set of request parameters (or we've ended up with one),
        // don't bother adding anything to the parameter list.
        if ((queryParams.length() == 0) && (extraParams.length == 0)) {
            // queryParams and extraParams must be non-null. With nothing to add, only the base URL
            // is encoded.
            if (HTML.equals(encodingType)) {
                return Encoder.encodeHtmlAttribute(sURL.toString());
            } else if (JS.equals(encodingType)) {
                return Encoder.encodeJsString(sURL.toString());
            } else {
                return sURL.toString();
            }
        }

        // Verify that we've been passed a properly formed set of extra parameters.
        if ((extraParams.length % 2) == 1) {
            throw new JspException("Invalid parameter array size");
        }

        /** Construct and append our query parameters. */
        StringBuffer result = sURL;
        // Uses "&" if the base already has a query part, for example "/p?x=1" becomes
        // "/p?x=1&...". Otherwise it uses "?".
        if (sURL.toString().indexOf("?") >= 0) {
            result.append("&");
        } else {
            result.append("?");
        }

        if (queryParams.length() > 0) {
            result.append(queryParams);
            if (extraParams.length > 0) {
                result.append("&");
            }
        }

        // Build a query string from the array.
        boolean first = true;

        // Names are appended as given and only values are URL-encoded. For example, base "/p",
        // queryParams "x=1" and {"id","a b"} give "/p?x=1&id=a+b".
        for (int i = 0; i < extraParams.length; i += 2) {
            if (!first) {
                result.append("&");
            }

            result.append(extraParams[i]);
            result.append("=");

            try {
                result.append(URLEncoder.encode(extraParams[i + 1], "UTF-8"));
                first = false;
            } catch (UnsupportedEncodingException e) {
                throw new JspException(e);
            }
        }

        // HTML output is for attribute values and javascript output is for string literals. Any
        // other type returns the raw URL.
        if (HTML.equals(encodingType)) {
            return Encoder.encodeHtmlAttribute(result.toString());
        } else if (JS.equals(encodingType)) {
            return Encoder.encodeJsString(result.toString());
        } else {
            return result.toString();
        }
    }

    /**
     * Convert a base url with a param array (name, value, name, value, ...) into a 
     * url including parameter info
     * 
     * @param sURL  base url
     * @param widgetParams list of parameters associated with the widget
     * @throws JspException occurs if a JSP error occurs
     * @return widget url
     */
    public String makeWidgetUrl(StringBuffer sURL, String[] widgetParams)
            throws JspException {
        // Defaults to HTML-attribute encoding.
        return makeWidgetUrl(sURL, widgetParams, HTML);
    }

    /**
     * Convert a base url with a param array (name, value, name, value, ...) into a 
     * url including parameter info
     * 
     * @param sURL  base url
     * @param widgetParams list of parameters associated with the widget
     * @param encoding encoding type
     * @throws JspException occurs if a JSP error occurs
     * @return widget url
     */
    public String makeWidgetUrl(StringBuffer sURL, String[] widgetParams, String encoding)
            throws JspException {
        if ((widgetParams.length % 2) == 1) {
            throw new JspException("Invalid parameter array size");
        }
        // The names of the explicit pairs become the ignore list, so request parameters with the
        // same names are not repeated. {"page","2","sort","asc"} gives {"page","sort"}.
        String[] paramNames = new String[widgetParams.length / 2];
        for (int i = 0; i < widgetParams.length; i += 2) {
            paramNames[i / 2] = widgetParams[i];
        }

        return makeUrl(sURL, makeUrlParams(paramNames), widgetParams, encoding);
    }

}
