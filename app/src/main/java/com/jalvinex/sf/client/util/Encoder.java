package com.jalvinex.sf.client.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes untrusted text for the context it is written into: HTML element content, HTML
 * attribute values, JavaScript string literals and URL query parameters. A null value is
 * returned as null by every method.
 */
public final class Encoder {

    private Encoder() {
    }

    /**
     * Encodes text for HTML element content: &amp;, &lt;, &gt;, the double and the single quote
     * become character references. For example "a<b" gives "a&amp;lt;b".
     *
     * @param value the text
     * @return the encoded text
     */
    public static String encodeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&#x27;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Encodes text for an HTML attribute value. Letters, digits, space, ',', '.', '-' and '_'
     * are kept, as is every character above U+00FF; any other character becomes a numeric
     * character reference, so the value cannot end the attribute, whether quoted or not. For
     * example "a\"b" gives "a&amp;#x22;b".
     *
     * @param value the text
     * @return the encoded text
     */
    public static String encodeHtmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (isAttributeSafe(c)) {
                result.append(c);
            } else {
                result.append("&#x").append(Integer.toHexString(c)).append(';');
            }
        }
        return result.toString();
    }

    /**
     * Encodes text for a JavaScript string literal, quoted with either quote. Letters, digits,
     * space, ',', '.' and '_' are kept; other characters up to U+00FF become "\xHH", the line
     * and paragraph separators and other characters above become "\\uHHHH" only when they are
     * not letters or digits. For example "it's" gives "it\x27s".
     *
     * @param value the text
     * @return the encoded text
     */
    public static String encodeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x100) {
                if (isAlphanumeric(c) || c == ' ' || c == ',' || c == '.' || c == '_') {
                    result.append(c);
                } else {
                    result.append("\\x");
                    appendHex(result, c, 2);
                }
            } else if (Character.isLetterOrDigit(c)) {
                result.append(c);
            } else {
                result.append("\\u");
                appendHex(result, c, 4);
            }
        }
        return result.toString();
    }

    /**
     * Encodes text as the value of a URL query parameter (form encoding in UTF-8): a space
     * becomes '+', reserved characters become %HH. For example "a b&c" gives "a+b%26c".
     *
     * @param value the text
     * @return the encoded text
     */
    public static String encodeUrlParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // every Java platform supports UTF-8
            throw new IllegalStateException(e);
        }
    }

    private static boolean isAttributeSafe(char c) {
        return isAlphanumeric(c) || c == ' ' || c == ',' || c == '.' || c == '-' || c == '_' || c > 0xff;
    }

    private static boolean isAlphanumeric(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    private static void appendHex(StringBuilder result, char c, int digits) {
        String hex = Integer.toHexString(c).toUpperCase();
        for (int i = hex.length(); i < digits; i++) {
            result.append('0');
        }
        result.append(hex);
    }
}
