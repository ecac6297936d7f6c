package com.galroto.ctf.base.text;

/**
 * Encodes text for HTML: the characters with a meaning in HTML markup and attribute values
 * become character references.
 */
public final class HTMLEncoder {

    private HTMLEncoder() {
    }

    /**
     * Encodes <code>&amp; &lt; &gt; " '</code>, e.g. for a URL in an href or src attribute.
     *
     * @return the encoded text; <code>null</code> for <code>null</code>
     */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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
                    result.append("&#39;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }
}
