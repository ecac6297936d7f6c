package com.galroto.ctf.base.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static helpers for reading XML descriptors with DOM: parsing, and walking the child elements of
 * an element by tag name.
 */
public final class XmlHelper {

    private XmlHelper() {
    }

    /**
     * Parses the XML document at a URL.
     *
     * @throws XmlException if the URL is <code>null</code>, cannot be read or holds no
     *         well-formed XML
     */
    public static Document parseXml(URL xmlUrl) throws XmlException {
        if (xmlUrl == null) {
            throw new XmlException("No XML document given");
        }
        try (InputStream in = xmlUrl.openStream()) {
            InputSource inputSource = new InputSource(in);
            inputSource.setSystemId(xmlUrl.toExternalForm());
            return parse(inputSource);
        } catch (IOException e) {
            throw new XmlException("Unable to read " + xmlUrl, e);
        }
    }

    /**
     * Parses the XML document in a stream. The stream is read to its end but not closed.
     *
     * @throws XmlException if the stream cannot be read or holds no well-formed XML
     */
    public static Document parseXml(InputStream in) throws XmlException {
        return parse(new InputSource(in));
    }

    /**
     * Parses without validation and without name spaces. A DTD the document names is taken from
     * the class path (see {@link DtdResolver}); one that is not there is read as empty, so no
     * parse goes out to the network.
     */
    private static Document parse(InputSource inputSource) throws XmlException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            final DtdResolver dtdResolver = new DtdResolver();
            builder.setEntityResolver((publicId, systemId) -> {
                InputSource dtd = dtdResolver.resolveEntity(publicId, systemId);
                return dtd != null ? dtd : new InputSource(new StringReader(""));
            });
            // errors are reported by the exception alone, not also printed
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException exception) {
                }

                @Override
                public void error(SAXParseException exception) throws SAXException {
                    throw exception;
                }

                @Override
                public void fatalError(SAXParseException exception) throws SAXException {
                    throw exception;
                }
            });
            return builder.parse(inputSource);
        } catch (ParserConfigurationException e) {
            throw new XmlException("Unable to create an XML parser", e);
        } catch (SAXException e) {
            throw new XmlException("Unable to parse XML document " + inputSource.getSystemId(), e);
        } catch (IOException e) {
            throw new XmlException("Unable to read XML document " + inputSource.getSystemId(), e);
        }
    }

    /**
     * @return the first child element of the parent with the tag name, or <code>null</code>
     */
    public static Element getFirstChildOfType(Element parent, String tagName) {
        if (parent == null) {
            return null;
        }
        return nextElementOfType(parent.getFirstChild(), tagName);
    }

    /**
     * @return the next sibling element of the element with the tag name, or <code>null</code>
     */
    public static Element getNextChildOfType(Element element, String tagName) {
        if (element == null) {
            return null;
        }
        return nextElementOfType(element.getNextSibling(), tagName);
    }

    private static Element nextElementOfType(Node start, String tagName) {
        for (Node node = start; node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * @return the text (text and CDATA nodes) directly inside the element, as it stands (not
     *         trimmed); <code>null</code> for a <code>null</code> element
     */
    public static String getElementText(Element element) {
        if (element == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Text) {
                text.append(((Text) node).getData());
            }
        }
        return text.toString();
    }

    /**
     * @return the text of the first child element with the tag name, or <code>null</code> if
     *         there is no such element
     */
    public static String getChildElementText(Element parent, String tagName) {
        return getElementText(getFirstChildOfType(parent, tagName));
    }

    /**
     * Reads the CDATA sections of the first child element with the tag name, e.g. a message
     * template's body. Without CDATA sections, the element's text is returned.
     *
     * @return the content, or <code>null</code> if there is no such element
     */
    public static String getChildElementCdata(Element parent, String tagName) {
        Element child = getFirstChildOfType(parent, tagName);
        if (child == null) {
            return null;
        }
        StringBuilder cdata = new StringBuilder();
        boolean found = false;
        for (Node node = child.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof CDATASection) {
                cdata.append(((CDATASection) node).getData());
                found = true;
            }
        }
        return found ? cdata.toString() : getElementText(child);
    }
}
