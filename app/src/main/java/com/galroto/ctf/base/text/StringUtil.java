package com.galroto.ctf.base.text;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Static helpers for strings: emptiness checks, joining, URL and JavaScript encoding, and the
 * character classes used for word wrapping and for encoding mail headers and file names.
 */
public final class StringUtil {

    /** The path parameter a servlet container adds to URLs when cookies are off. */
    private static final String JSESSIONID_PARAMETER = ";jsessionid=";

    /** Appended by {@link #cutString(String, int, boolean)} to a cut string. */
    private static final String ELLIPSIS = "...";

    /**
     * Characters that browsers on Windows send in place of the JIS characters, and the JIS
     * characters they are changed to by {@link #changeUnicode(String)}: fullwidth tilde, parallel
     * to, fullwidth hyphen-minus, fullwidth cent, pound and not signs.
     */
    private static final char[][] UNICODE_CHANGES = {
        {'\uff5e', '\u301c'},
        {'\u2225', '\u2016'},
        {'\uff0d', '\u2212'},
        {'\uffe0', '\u00a2'},
        {'\uffe1', '\u00a3'},
        {'\uffe2', '\u00ac'},
    };

    private StringUtil() {
    }

    /**
     * @return true if the string is <code>null</code> or has no characters
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return true if the string is <code>null</code> or holds only whitespace
     */
    public static boolean isEmptyContents(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * @return true if the array is <code>null</code> or empty, or if every value in it is empty
     */
    public static boolean isFieldsEmpty(String[] values) {
        if (values == null) {
            return true;
        }
        for (int i = 0; i < values.length; i++) {
            if (!isEmpty(values[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two strings, either of which may be <code>null</code>.
     *
     * @return true if both are <code>null</code> or both are equal
     */
    public static boolean isEqual(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * Joins the values with the delimiter between them.
     *
     * @return the joined string; an empty string for a <code>null</code> array
     */
    public static String join(String[] values, String delimiter) {
        if (values == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                result.append(delimiter);
            }
            result.append(values[i]);
        }
        return result.toString();
    }

    /**
     * Joins the string forms of the list elements with the delimiter between them.
     *
     * @return the joined string; <code>null</code> for a <code>null</code> list
     */
    public static String listToString(List list, String delimiter) {
        if (list == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            result.append(iterator.next());
            if (iterator.hasNext()) {
                result.append(delimiter);
            }
        }
        return result.toString();
    }

    /**
     * Encodes the names and values of a query string again, so that it can be put into a URL or
     * a page as it is. Each "name=value" pair is decoded (a pair that is not validly encoded is
     * taken as it stands) and then URL-encoded in UTF-8; the "&amp;" between the pairs and the
     * first "=" of each pair are kept, and so is a leading "?" (OidcLoginServlet passes the query with it).
     * Example: "a=x y&amp;b=%3C" gives "a=x+y&amp;b=%3C".
     *
     * @return the encoded query string; an empty string for <code>null</code>
     */
    public static String encodeUrlParams(String queryString) {
        if (queryString == null) {
            return "";
        }
        if (queryString.startsWith("?")) {
            return "?" + encodeUrlParams(queryString.substring(1));
        }
        StringBuilder result = new StringBuilder();
        String[] pairs = queryString.split("&", -1);
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                result.append('&');
            }
            String pair = pairs[i];
            int equalsIndex = pair.indexOf('=');
            if (equalsIndex < 0) {
                result.append(reencode(pair));
            } else {
                result.append(reencode(pair.substring(0, equalsIndex)));
                result.append('=');
                result.append(reencode(pair.substring(equalsIndex + 1)));
            }
        }
        return result.toString();
    }

    /**
     * Decodes a URL-encoded string, if it is validly encoded, and encodes it again.
     */
    private static String reencode(String s) {
        String decoded;
        try {
            decoded = URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not validly encoded: encode the string as it stands
            decoded = s;
        }
        return URLEncoder.encode(decoded, StandardCharsets.UTF_8);
    }

    /**
     * Encodes a string like the JavaScript function <code>encodeURIComponent</code>, so that
     * <code>decodeURIComponent</code> gives it back. The single quote is encoded as well, so
     * the result can be put into a quoted JavaScript string literal.
     *
     * @return the encoded string; <code>null</code> for <code>null</code>
     */
    public static String encodeURIComponent(String s) {
        if (s == null) {
            return null;
        }
        return URLEncoder.encode(s, StandardCharsets.UTF_8)
                .replace("+", "%20")
                .replace("%21", "!")
                .replace("%28", "(")
                .replace("%29", ")")
                .replace("%7E", "~");
    }

    /**
     * Encodes a URL path for a single-quoted JavaScript string inside an HTML attribute. Letters,
     * digits and the characters of a URL (<code>/ . _ - ~ ? = % : # , ; + @ ! * ( ) $</code>)
     * are kept; every other character, including quotes, ampersand, backslash, angle brackets and white
     * space, is written as a JavaScript <code>\\uXXXX</code> escape.
     *
     * @return the encoded path; <code>null</code> for <code>null</code>
     */
    public static String jsEncodePath(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "/._-~?=%:#,;+@!*()$".indexOf(c) >= 0) {
                result.append(c);
            } else {
                result.append(String.format("\\u%04x", (int) c));
            }
        }
        return result.toString();
    }

    /**
     * Splits a URL at its first "?".
     *
     * @return the path alone, or the path and the query string
     */
    public static String[] splitURLPathAndQueryString(String url) {
        int index = url.indexOf('?');
        if (index < 0) {
            return new String[] {url};
        }
        return new String[] {url.substring(0, index), url.substring(index + 1)};
    }

    /**
     * Removes a ";jsessionid=..." path parameter and everything after it.
     *
     * @return the string without the session id; <code>null</code> for <code>null</code>
     */
    public static String removeJsessionId(String s) {
        if (s == null) {
            return null;
        }
        int index = s.toLowerCase().indexOf(JSESSIONID_PARAMETER);
        return index < 0 ? s : s.substring(0, index);
    }

    /**
     * @return true if the string is a well-formed URL with a known protocol and a host
     */
    public static boolean isValidURL(String url) {
        if (url == null) {
            return false;
        }
        try {
            URL parsedUrl = new URL(url);
            parsedUrl.toURI();
            return !isEmpty(parsedUrl.getHost());
        } catch (MalformedURLException e) {
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Removes the line breaks from a string (e.g. a mail header), so it stays on one line.
     *
     * @return the string without CR and LF; <code>null</code> for <code>null</code>
     */
    public static String replaceCRLF(String s) {
        return replaceCRLF(s, "");
    }

    /**
     * Replaces each line break (CRLF, CR or LF) by the replacement.
     *
     * @return the changed string; <code>null</code> for <code>null</code>
     */
    public static String replaceCRLF(String s, String replacement) {
        if (s == null) {
            return null;
        }
        return s.replace("\r\n", replacement).replace("\r", replacement).replace("\n", replacement);
    }

    /**
     * Replaces the line breaks, with the white space around them, by the delimiter and cuts the
     * result to at most <code>maxlength</code> characters (no limit if it is not positive).
     *
     * @return the collapsed string; <code>null</code> for <code>null</code>
     */
    public static String collapseLines(String s, String delim, int maxlength) {
        if (s == null) {
            return null;
        }
        String result = s.replaceAll("\\s*(\\r\\n|\\r|\\n)\\s*", Matcher.quoteReplacement(delim));
        if (maxlength > 0 && result.length() > maxlength) {
            result = result.substring(0, maxlength);
        }
        return result;
    }

    /**
     * Puts the given number of spaces in front of every line.
     *
     * @return the indented string; <code>null</code> for <code>null</code>
     */
    public static String indent(String s, int amount) {
        if (s == null) {
            return null;
        }
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < amount; i++) {
            spaces.append(' ');
        }
        StringBuilder result = new StringBuilder();
        String[] lines = s.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            result.append(spaces).append(lines[i]);
        }
        return result.toString();
    }

    /**
     * Cuts a string to at most <code>maxLength</code> characters.
     *
     * @param addEllipsis whether "..." is appended to a string that was cut
     * @return the string, cut if it was longer; <code>null</code> for <code>null</code>
     */
    public static String cutString(String s, int maxLength, boolean addEllipsis) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return addEllipsis ? s.substring(0, maxLength) + ELLIPSIS : s.substring(0, maxLength);
    }

    /**
     * Removes the HTML tags from a string, keeping the text between them.
     *
     * @return the text; <code>null</code> for <code>null</code>
     */
    public static String removeHtml(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("<[^>]*>", "");
    }

    /**
     * @throws IllegalArgumentException if the value is <code>null</code> or holds only white
     *         space; the message names the value
     */
    public static void validateStringNotEmpty(String name, String value) {
        if (isEmptyContents(value)) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    /**
     * @return true if the character takes more than one byte in UTF-8 (it is not ASCII)
     */
    public static boolean isMultibyteCharacter(char c) {
        return c > '\u007f';
    }

    /**
     * @return true if the string holds a character that is not ASCII
     */
    public static boolean hasMultibyteCharacter(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (isMultibyteCharacter(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells where a line of HTML text may be wrapped: at white space, at "-", before a tag
     * ("&lt;") or an entity ("&amp;"), and at each East Asian wide character (such text has no
     * spaces between its words).
     */
    public static boolean isBreakpointCharacter(char c) {
        return Character.isWhitespace(c) || c == '<' || c == '&' || c == '-' || isWideCharacter(c);
    }

    /**
     * East Asian wide characters: Hangul Jamo, CJK radicals to Yi, Hangul syllables, CJK
     * compatibility ideographs and forms, fullwidth forms.
     */
    private static boolean isWideCharacter(char c) {
        return (c >= '\u1100' && c <= '\u115f') || (c >= '\u2e80' && c <= '\ua4cf')
                || (c >= '\uac00' && c <= '\ud7a3') || (c >= '\uf900' && c <= '\ufaff')
                || (c >= '\ufe30' && c <= '\ufe4f') || (c >= '\uff00' && c <= '\uff60')
                || (c >= '\uffe0' && c <= '\uffe6');
    }

    /**
     * Changes the characters that Windows uses in Japanese text (fullwidth tilde, parallel to,
     * fullwidth hyphen-minus, fullwidth cent, pound and not signs) to the JIS characters of the
     * same look (wave dash, double vertical line, minus sign, cent, pound and not signs), so
     * that Japanese encodings such as ISO-2022-JP can encode them.
     *
     * @return the changed string; <code>null</code> for <code>null</code>
     */
    public static String changeUnicode(String s) {
        if (s == null) {
            return null;
        }
        String result = s;
        for (int i = 0; i < UNICODE_CHANGES.length; i++) {
            result = result.replace(UNICODE_CHANGES[i][0], UNICODE_CHANGES[i][1]);
        }
        return result;
    }
}
