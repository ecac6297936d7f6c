package com.jalvinex.sf.common.wiki;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Text helpers for the wiki translation: HTML escaping and URL encoding.
 */
public class TextUtil {

    /**
     * An entity reference at the start of a string: named ("&amp;amp;"), decimal ("&amp;#38;") or
     * hexadecimal ("&amp;#x26;").
     */
    private static final Pattern ENTITY_REFERENCE = Pattern.compile("&(?:[a-zA-Z][a-zA-Z0-9]*|#[0-9]+|#[xX][0-9a-fA-F]+);");

    private TextUtil() {
    }

    /**
     * Replaces the characters that are special in HTML with their entities, so the text shows as
     * written. An ampersand that already starts an entity reference is kept, so text holding
     * entities shows their characters and is not escaped twice.
     *
     * @param src the text, may be null
     * @param replaceQuotes whether double quotes are replaced as well (needed inside attribute
     *            values)
     * @return the escaped text, null for null
     */
    public static String replaceEntities(String src, boolean replaceQuotes) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(src.length() + 16);
        for (int i = 0; i < src.length(); i++) {
            char ch = src.charAt(i);
            switch (ch) {
            case '&':
                if (ENTITY_REFERENCE.matcher(src).region(i, src.length()).lookingAt()) {
                    sb.append(ch);
                } else {
                    sb.append("&amp;");
                }
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append(replaceQuotes ? "&quot;" : "\"");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * URL-encodes a string.
     *
     * @param data the string
     * @param encoding the character encoding of the encoded bytes, e.g. UTF-8
     * @return the encoded string
     * @throws InternalWikiException if the encoding is not supported
     */
    public static String urlEncode(String data, String encoding) {
        try {
            return URLEncoder.encode(data, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new InternalWikiException(e);
        }
    }
}
