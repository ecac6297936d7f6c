package com.jalvinex.sf.common.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks the values of the parameters of an integration adapter against their declared types:
 * "string", "password", "boolean", "integer", "port", "url" and "host".
 */
public final class AdapterParamTypeUtil {

    /** The value is valid. */
    public static final int VALID = 1;

    /** The value is well formed but doubtful (a host name that does not resolve). */
    public static final int WARNING = 2;

    /** The value is not valid. */
    public static final int INVALID = 3;

    private static final Set<String> TYPES = new HashSet<String>(
            Arrays.asList("string", "password", "boolean", "integer", "port", "url", "host"));

    private AdapterParamTypeUtil() {
    }

    /**
     * @param type a parameter type name
     * @return true if it is a known type
     */
    public static boolean validate(String type) {
        return type != null && TYPES.contains(type.toLowerCase(Locale.ENGLISH));
    }

    /**
     * @param type the declared type of the parameter
     * @param value the value
     * @return {@link #VALID}, {@link #WARNING} or {@link #INVALID}
     */
    public static int validate(String type, String value) {
        if (!validate(type) || value == null) {
            return INVALID;
        }
        String text = value.trim();
        String typeName = type.toLowerCase(Locale.ENGLISH);
        if ("string".equals(typeName) || "password".equals(typeName)) {
            return VALID;
        } else if ("boolean".equals(typeName)) {
            return ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) ? VALID : INVALID;
        } else if ("integer".equals(typeName)) {
            try {
                Long.parseLong(text);
                return VALID;
            } catch (NumberFormatException e) {
                return INVALID;
            }
        } else if ("port".equals(typeName)) {
            try {
                int port = Integer.parseInt(text);
                return (port > 0 && port <= 65535) ? VALID : INVALID;
            } catch (NumberFormatException e) {
                return INVALID;
            }
        } else if ("url".equals(typeName)) {
            try {
                URL url = new URL(text);
                return (url.getHost() == null || url.getHost().length() == 0) ? INVALID : VALID;
            } catch (MalformedURLException e) {
                return INVALID;
            }
        }
        // host
        if (text.length() == 0 || text.indexOf(' ') >= 0 || text.indexOf('/') >= 0) {
            return INVALID;
        }
        try {
            InetAddress.getByName(text);
            return VALID;
        } catch (UnknownHostException e) {
            return WARNING;
        }
    }
}
