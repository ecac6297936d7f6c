/*
 * Checks the four Encoder methods on fixed inputs. HTML text escaping covers the five markup
 * characters. Attribute escaping keeps letters, digits and " -_.," and writes many other
 * characters as hex references. The tests also cover JavaScript string escaping and form-style URL
 * encoding, and each method returns null for null.
 */
package com.jalvinex.sf.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EncoderTest {

    @Test
    public void htmlEscapesMarkupCharacters() {
        assertEquals("&lt;b&gt;a &amp; &quot;b&quot; &#x27;c&#x27;&lt;/b&gt;", Encoder.encodeHtml("<b>a & \"b\" 'c'</b>"));
    }

    @Test
    public void htmlAttributeKeepsOnlySafeCharacters() {
        assertEquals("a b-c_d.e,f", Encoder.encodeHtmlAttribute("a b-c_d.e,f"));
        assertEquals("x&#x22; onclick&#x3d;&#x22;y", Encoder.encodeHtmlAttribute("x\" onclick=\"y"));
        assertEquals("caf&#xe9;&#x3c;\u4e2d", Encoder.encodeHtmlAttribute("caf\u00e9<\u4e2d"));
    }

    @Test
    public void jsStringEscapesQuotesAndLineBreaks() {
        assertEquals("it\\x27s\\x0A\\x3C\\x2Fscript\\x3E", Encoder.encodeJsString("it's\n</script>"));
        assertEquals("\\u2028", Encoder.encodeJsString("\u2028"));
    }

    @Test
    public void urlParamUsesFormEncoding() {
        // A space becomes "+" and é becomes its two UTF-8 bytes in percent form, as in HTML form
        // encoding.
        assertEquals("a+b%26c%3D%C3%A9", Encoder.encodeUrlParam("a b&c=\u00e9"));
    }

    @Test
    public void nullStaysNull() {
        assertNull(Encoder.encodeHtml(null));
        assertNull(Encoder.encodeHtmlAttribute(null));
        assertNull(Encoder.encodeJsString(null));
        assertNull(Encoder.encodeUrlParam(null));
    }
}
