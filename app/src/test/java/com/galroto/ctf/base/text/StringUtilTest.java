package com.galroto.ctf.base.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void emptinessChecks() {
        assertTrue(StringUtil.isEmpty(null));
        assertFalse(StringUtil.isEmpty(" "));
        assertTrue(StringUtil.isEmptyContents(" \t"));
        assertTrue(StringUtil.isFieldsEmpty(new String[] {"", null}));
        assertFalse(StringUtil.isFieldsEmpty(new String[] {"", "a"}));
    }

    @Test
    public void joinAndListToString() {
        assertEquals("a, b", StringUtil.join(new String[] {"a", "b"}, ", "));
        assertEquals("", StringUtil.join((String[]) null, ","));
        assertEquals("x,y", StringUtil.listToString(Arrays.asList("x", "y"), ","));
    }

    @Test
    public void encodeUrlParamsReencodesNamesAndValues() {
        assertEquals("a=x+y&b=%3C%3E&c", StringUtil.encodeUrlParams("a=x y&b=<>&c"));
        assertEquals("a=%25zz", StringUtil.encodeUrlParams("a=%zz"));
        assertEquals("teamId=%C3%A9", StringUtil.encodeUrlParams("teamId=%C3%A9"));
        assertEquals("?a=http%3A%2F%2Fh", StringUtil.encodeUrlParams("?a=http://h"));
    }

    @Test
    public void encodeURIComponentKeepsQuoteEncoded() {
        assertEquals("a%20b!(x)~%27%26", StringUtil.encodeURIComponent("a b!(x)~'&"));
    }

    @Test
    public void jsEncodePathEscapesQuotesAndMarkup() {
        assertEquals("/sf/go?id=1\\u0026x=2", StringUtil.jsEncodePath("/sf/go?id=1&x=2"));
        assertEquals("a\\u0027b\\u0022\\u003c", StringUtil.jsEncodePath("a'b\"<"));
    }

    @Test
    public void splitURLPathAndQueryStringSplitsAtFirstQuestionMark() {
        assertArrayEquals(new String[] {"/a/b"}, StringUtil.splitURLPathAndQueryString("/a/b"));
        assertArrayEquals(new String[] {"/a", "x=1?y"}, StringUtil.splitURLPathAndQueryString("/a?x=1?y"));
    }

    @Test
    public void removeJsessionIdCutsThePathParameter() {
        assertEquals("artf1001", StringUtil.removeJsessionId("artf1001;jsessionid=ABC"));
        assertEquals("proj", StringUtil.removeJsessionId("proj;JSESSIONID=1"));
    }

    @Test
    public void lineHandling() {
        assertEquals("ab", StringUtil.replaceCRLF("a\r\nb"));
        assertEquals("a b c", StringUtil.replaceCRLF("a\rb\nc", " "));
        assertEquals("a; b", StringUtil.collapseLines("a \n  b", "; ", 0));
        assertEquals("a; ", StringUtil.collapseLines("a\nbcd", "; ", 3));
        assertEquals("  a\n  b", StringUtil.indent("a\nb", 2));
    }

    @Test
    public void cutStringAddsEllipsisOnlyWhenCut() {
        assertEquals("abc...", StringUtil.cutString("abcdef", 3, true));
        assertEquals("abc", StringUtil.cutString("abcdef", 3, false));
        assertEquals("ab", StringUtil.cutString("ab", 3, true));
    }

    @Test
    public void isValidURLNeedsKnownProtocolAndHost() {
        assertTrue(StringUtil.isValidURL("https://build.example.com/job?x=1"));
        assertFalse(StringUtil.isValidURL("javascript:alert(1)"));
        assertFalse(StringUtil.isValidURL("http://"));
    }

    @Test
    public void characterClasses() {
        assertTrue(StringUtil.hasMultibyteCharacter("r\u00e9sum\u00e9.pdf"));
        assertFalse(StringUtil.hasMultibyteCharacter("resume.pdf"));
        assertTrue(StringUtil.isBreakpointCharacter('\u3042'));
        assertTrue(StringUtil.isBreakpointCharacter('<'));
        assertFalse(StringUtil.isBreakpointCharacter('\u00e9'));
    }

    @Test
    public void changeUnicodeMapsWindowsCharactersToJis() {
        assertEquals("\u301c\u2016\u2212\u00a2\u00a3\u00ac", StringUtil.changeUnicode("\uff5e\u2225\uff0d\uffe0\uffe1\uffe2"));
    }

    @Test
    public void removeHtmlKeepsText() {
        assertEquals("bold text", StringUtil.removeHtml("<b>bold</b> <i>text</i>"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void validateStringNotEmptyRejectsBlank() {
        StringUtil.validateStringNotEmpty("Title", "  ");
    }
}
