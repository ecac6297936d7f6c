/*
 * Checks that XSSRequestUtil.stripXSS keeps plain text, including "&", and returns null for null.
 * It removes script blocks, a "javascript:" prefix, angle brackets and an "onerror=" attribute.
 */
package com.galroto.ctf.security.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XSSRequestUtilTest {

    @Test
    public void plainTextIsKept() {
        assertEquals("artf1234 & co", XSSRequestUtil.stripXSS("artf1234 & co"));
        assertNull(XSSRequestUtil.stripXSS(null));
    }

    @Test
    public void scriptIsStripped() {
        assertEquals("ab", XSSRequestUtil.stripXSS("a<script>alert(1)</script>b"));
        assertEquals("alert(1)", XSSRequestUtil.stripXSS("javascript:alert(1)"));
        assertEquals("img x", XSSRequestUtil.stripXSS("<img onerror=x>"));
    }
}
