package com.jalvinex.sf.client.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Turns an XML document into HTML with an XSL template, e.g. the list results an integrated
 * application returns for a page component.
 */
public class HTMLTransformation {

    private String mXml;

    private InputStream mXslTemplate;

    /**
     * @param xml the document to transform
     */
    public void setXML(String xml) {
        mXml = xml;
    }

    /**
     * @param xslTemplate the XSL template; it is read, and closed, by {@link #buildHtml()}
     */
    public void setXSLTemplate(InputStream xslTemplate) {
        mXslTemplate = xslTemplate;
    }

    /**
     * Applies the template to the document.
     *
     * @return the HTML the template produced
     * @throws TransformerException if the template or the document cannot be read, or the
     *             transformation fails
     */
    public String buildHtml() throws TransformerException {
        if (mXslTemplate == null) {
            throw new TransformerException("No XSL template to build the HTML with");
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(mXslTemplate));
            StringWriter html = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(mXml == null ? "" : mXml)), new StreamResult(html));
            return html.toString();
        } finally {
            try {
                mXslTemplate.close();
            } catch (IOException e) {
                // the template has been read; nothing is lost
            }
        }
    }
}
