/*
 * Parses XML strings through XmlHelper and checks the helpers that walk child elements by tag name
 * and read their text or CDATA. It also checks that a DTD at an unreachable address does not stop
 * parsing and that malformed input ends in an XmlException.
 */
package com.galroto.ctf.base.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Element;

public class XmlHelperTest {

    private static Element parse(String xml) throws XmlException {
        // Encodes the string as UTF-8 and returns the root element, which each test walks from.
        return XmlHelper.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void childElementsAreFoundByTagInDocumentOrder() throws Exception {
        Element root = parse("<r><p>1</p><q/><p>2</p></r>");
        Element first = XmlHelper.getFirstChildOfType(root, "p");
        assertEquals("1", XmlHelper.getElementText(first));
        assertEquals("2", XmlHelper.getElementText(XmlHelper.getNextChildOfType(first, "p")));
        // The q between the two p elements is skipped, and after the second p no sibling of that
        // tag remains, so the walk ends with null.
        assertNull(XmlHelper.getNextChildOfType(XmlHelper.getNextChildOfType(first, "p"), "p"));
        assertNull(XmlHelper.getChildElementText(root, "missing"));
    }

    @Test
    public void cdataIsReadBeforePlainText() throws Exception {
        Element root = parse("<t><body> x <![CDATA[<b>y</b>]]></body><title> z </title></t>");
        // When the element holds a CDATA section its content is returned and the plain text around
        // it is ignored; the title has none, so its plain text comes back untrimmed.
        assertEquals("<b>y</b>", XmlHelper.getChildElementCdata(root, "body"));
        assertEquals(" z ", XmlHelper.getChildElementCdata(root, "title"));
    }

    @Test
    public void unknownDtdIsReadAsEmpty() throws Exception {
        // The DTD's address cannot be resolved, yet the document is read as if the DTD were empty.
        Element root = parse("<!DOCTYPE r SYSTEM \"http://example.invalid/none.dtd\"><r><a>v</a></r>");
        assertEquals("v", XmlHelper.getChildElementText(root, "a"));
    }

    @Test(expected = XmlException.class)
    public void malformedXmlFails() throws Exception {
        parse("<r><a></r>");
    }
}
