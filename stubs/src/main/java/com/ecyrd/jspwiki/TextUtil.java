// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

import java.util.Properties;

/**
 * Text helpers: reading typed values from the engine's properties and escaping HTML.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * @return the property as a boolean ("true", "on" or "yes", in any case, are true), or the
     *         default when the property is not set
     */
    public static boolean getBooleanProperty(Properties props, String key, boolean defaultValue) {
        String value = props.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    /**
     * @return the property as an int, or the default when it is not set or not a number
     */
    public static int getIntegerProperty(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Replaces the characters that are special in HTML (&amp;, &lt;, &gt; and &quot;) with their
     * entities, so the text shows as written.
     */
    public static String replaceEntities(String src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(src.length() + 16);
        for (int i = 0; i < src.length(); i++) {
            char ch = src.charAt(i);
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }
}
