/*
 * Checks that ampersand, angle brackets and both quotes become entities while other characters
 * stay.
 */
package com.galroto.ctf.base.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTMLEncoderTest {

    @Test
    public void encodesMarkupCharacters() {
        assertEquals("/a?x=1&amp;y=&lt;&gt;&quot;&#39;", HTMLEncoder.encode("/a?x=1&y=<>\"'"));
    }
}
