package com.galroto.ctf.security.servlet.filter;

import com.galroto.ctf.base.logging.Logger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Guards against cross-site scripting through request parameters: it strips markup that could run
 * script from a value, and tells whether the parameters of a request carry any.
 */
public final class XSSRequestUtil {

    private static final Logger smLogger = Logger.getLogger(XSSRequestUtil.class);

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    /** Markup that can run script, removed by {@link #stripXSS(String)}, in this order. */
    private static final Pattern[] PATTERNS = {
        // script elements with their content, and stray script tags
        Pattern.compile("<script[^>]*>.*?</script\\s*>", FLAGS),
        Pattern.compile("</?script[^>]*>?", FLAGS),
        // script URLs and style expressions
        Pattern.compile("(java|vb)script\\s*:", FLAGS),
        Pattern.compile("expression\\s*\\(.*?\\)", FLAGS),
        Pattern.compile("eval\\s*\\(.*?\\)", FLAGS),
        // event handler attributes such as onload= or onmouseover=
        Pattern.compile("\\bon[a-z]+\\s*=", FLAGS),
        // sources given in attributes
        Pattern.compile("src\\s*=\\s*(['\"]).*?\\1", FLAGS),
        // any remaining tag delimiters
        Pattern.compile("[<>]", FLAGS)
    };

    private XSSRequestUtil() {
    }

    /**
     * @param value a value from the request, may be null
     * @return the value without the markup that could run script; null for null
     */
    public static String stripXSS(String value) {
        if (value == null) {
            return null;
        }
        String result = value.replace("\0", "");
        for (Pattern pattern : PATTERNS) {
            result = pattern.matcher(result).replaceAll("");
        }
        return result;
    }

    /**
     * Checks every parameter of the request.
     *
     * @return true if no parameter value carries markup that could run script
     */
    public static boolean validateParams(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        return validateParams(request, response, null, null);
    }

    /**
     * Checks the parameters of the request. The response is not written; the caller answers a
     * rejected request.
     *
     * @param includedParams the parameters to check; null for all
     * @param excludedParams parameters not to check; null for none
     * @return true if no checked parameter value carries markup that could run script
     */
    public static boolean validateParams(HttpServletRequest request, HttpServletResponse response,
            List<String> includedParams, List<String> excludedParams) throws IOException {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if ((includedParams != null && !includedParams.contains(name))
                    || (excludedParams != null && excludedParams.contains(name))) {
                continue;
            }
            String[] values = request.getParameterValues(name);
            if (values == null) {
                continue;
            }
            for (String value : values) {
                if (value != null && !value.equals(stripXSS(value))) {
                    smLogger.warn("Rejected request to " + request.getRequestURI()
                            + ": parameter " + name + " carries markup");
                    return false;
                }
            }
        }
        return true;
    }
}
