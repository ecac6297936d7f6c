package com.jalvinex.sf.common.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes from HTML what could run scripts in the reader's browser, keeping the formatting:
 * script, style and embedding elements (with their content), event handler attributes, and
 * "javascript:", "vbscript:" and "data:" addresses.
 */
public final class HtmlSanitizer {

    /** Elements removed with their content. */
    private static final Pattern DANGEROUS_BLOCKS = Pattern.compile(
            "<\\s*(script|style|iframe|frame|frameset|object|embed|applet|noscript|xml)\\b[^>]*>.*?<\\s*/\\s*\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Elements removed (opening, closing or empty tags). */
    private static final Pattern DANGEROUS_TAGS = Pattern.compile(
            "<\\s*/?\\s*(script|style|iframe|frame|frameset|object|embed|applet|noscript|xml|meta|link|base|form|input|button|textarea|select)\\b[^>]*>",
            Pattern.CASE_INSENSITIVE);

    /** Event handler attributes such as onclick="...". */
    private static final Pattern EVENT_ATTRIBUTES = Pattern.compile(
            "(?<=[\\s/\"'])on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);

    /** href, src and similar attributes, whose addresses are checked for code. */
    private static final Pattern SCRIPT_URLS = Pattern.compile(
            "([\\s/\"'](?:href|src|action|formaction|background|lowsrc|dynsrc|xlink:href)\\s*=\\s*)(\"[^\"]*\"|'[^']*'|[^\\s>]+)",
            Pattern.CASE_INSENSITIVE);

    /** Character references that may spell out an address scheme. */
    private static final Pattern CHARACTER_REFERENCES = Pattern.compile(
            "&#(?:x0*([0-9a-f]{1,6})|0*([0-9]{1,7}));?|&(colon|tab|newline);",
            Pattern.CASE_INSENSITIVE);

    /** CSS expressions in style attributes. */
    private static final Pattern STYLE_EXPRESSIONS = Pattern.compile(
            "\\sstyle\\s*=\\s*(\"[^\"]*(?:expression|javascript:|behavior)[^\"]*\"|'[^']*(?:expression|javascript:|behavior)[^']*')",
            Pattern.CASE_INSENSITIVE);

    private HtmlSanitizer() {
    }

    private static boolean isScriptUrl(String value) {
        Matcher refs = CHARACTER_REFERENCES.matcher(value);
        StringBuffer decoded = new StringBuffer();
        while (refs.find()) {
            int code = refs.group(1) != null ? Integer.parseInt(refs.group(1), 16)
                    : refs.group(2) != null ? Integer.parseInt(refs.group(2))
                    : refs.group(3).equalsIgnoreCase("colon") ? ':' : ' ';
            refs.appendReplacement(decoded, Character.isValidCodePoint(code)
                    ? Matcher.quoteReplacement(new String(Character.toChars(code))) : "");
        }
        refs.appendTail(decoded);
        String url = decoded.toString().replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);
        return url.startsWith("javascript:") || url.startsWith("vbscript:") || url.startsWith("data:");
    }

    /**
     * @param html HTML text, may be null
     * @return the text without the dangerous parts, null for null
     */
    public static String sanitize(String html) {
        if (html == null) {
            return null;
        }
        String result = html;
        String previous;
        do {
            previous = result;
            result = DANGEROUS_BLOCKS.matcher(result).replaceAll("");
            result = DANGEROUS_TAGS.matcher(result).replaceAll("");
            result = EVENT_ATTRIBUTES.matcher(result).replaceAll("");
            Matcher urls = SCRIPT_URLS.matcher(result);
            StringBuffer cleaned = new StringBuffer();
            while (urls.find()) {
                String value = urls.group(2);
                if (value.startsWith("\"") || value.startsWith("'")) {
                    value = value.substring(1);
                }
                urls.appendReplacement(cleaned, isScriptUrl(value) ? "$1\"#\"" : "$0");
            }
            urls.appendTail(cleaned);
            result = cleaned.toString();
            result = STYLE_EXPRESSIONS.matcher(result).replaceAll("");
        } while (!result.equals(previous));
        return result;
    }
}
