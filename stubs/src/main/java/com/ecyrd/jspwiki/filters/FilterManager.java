// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.filters;

import com.ecyrd.jspwiki.InternalWikiException;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The page filters, in the order filters.xml lists them:
 * <pre>
 * &lt;pagefilters&gt;
 *   &lt;filter&gt;
 *     &lt;class&gt;fully.qualified.FilterClass&lt;/class&gt;
 *     &lt;param&gt;&lt;name&gt;key&lt;/name&gt;&lt;value&gt;value&lt;/value&gt;&lt;/param&gt;
 *   &lt;/filter&gt;
 * &lt;/pagefilters&gt;
 * </pre>
 * A filter that fails on a page is logged and left out for that page.
 */
public class FilterManager {

    /** Property naming the filter file, a web application resource. */
    public static final String PROP_FILTERXML = "jspwiki.filterConfig";

    /** The filter file used when jspwiki.filterConfig is not set. */
    public static final String DEFAULT_XMLFILE = "/WEB-INF/filters.xml";

    private static final Logger LOG = Logger.getLogger(FilterManager.class.getName());

    private final List<BasicPageFilter> mFilters = new ArrayList<BasicPageFilter>();

    /**
     * Loads and initializes the filters the file lists.
     *
     * @param filterXml the filter file, or null when there is none
     */
    public FilterManager(WikiEngine engine, InputStream filterXml) {
        if (filterXml == null) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().parse(filterXml);
            NodeList filters = doc.getElementsByTagName("filter");
            for (int i = 0; i < filters.getLength(); i++) {
                Element filter = (Element) filters.item(i);
                String className = childText(filter, "class");
                Properties params = new Properties();
                NodeList paramNodes = filter.getElementsByTagName("param");
                for (int j = 0; j < paramNodes.getLength(); j++) {
                    Element param = (Element) paramNodes.item(j);
                    params.setProperty(childText(param, "name"), childText(param, "value"));
                }
                BasicPageFilter pageFilter = (BasicPageFilter) Class.forName(className, true,
                        classLoader()).getDeclaredConstructor().newInstance();
                pageFilter.initialize(engine, params);
                mFilters.add(pageFilter);
            }
        } catch (Exception e) {
            throw new InternalWikiException("Cannot load the page filters: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the markup through every filter's preTranslate.
     */
    public String doPreTranslateFiltering(WikiContext context, String pageData) {
        for (BasicPageFilter filter : mFilters) {
            try {
                pageData = filter.preTranslate(context, pageData);
            } catch (FilterException e) {
                LOG.log(Level.WARNING, "Page filter " + filter.getClass().getName() + " failed", e);
            }
        }
        return pageData;
    }

    /**
     * Runs the HTML through every filter's postTranslate.
     */
    public String doPostTranslateFiltering(WikiContext context, String htmlData) {
        for (BasicPageFilter filter : mFilters) {
            try {
                htmlData = filter.postTranslate(context, htmlData);
            } catch (FilterException e) {
                LOG.log(Level.WARNING, "Page filter " + filter.getClass().getName() + " failed", e);
            }
        }
        return htmlData;
    }

    private static String childText(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : FilterManager.class.getClassLoader();
    }
}
