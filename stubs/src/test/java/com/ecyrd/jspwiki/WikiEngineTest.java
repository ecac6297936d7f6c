/*
 * Renders one in-memory page end to end. A servlet config built from dynamic proxies serves
 * jspwiki.properties and filters.xml, which name the nested provider, parser, filter and plug-in
 * classes, and WikiEngine.getInstance builds the engine from them. The expected HTML shows the
 * filter's pre-translate step running before the parser escapes the ampersand, then the plug-in
 * output, then the filter's wrapper. getPureText returns the stored markup unchanged.
 */
package com.ecyrd.jspwiki;

import static org.junit.Assert.assertEquals;

import com.ecyrd.jspwiki.filters.BasicPageFilter;
import com.ecyrd.jspwiki.parser.MarkupParser;
import com.ecyrd.jspwiki.plugin.WikiPlugin;
import com.ecyrd.jspwiki.providers.WikiPageProvider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

/**
 * A page is read from the configured provider and rendered through the configured filter, markup
 * parser and plug-in.
 */
public class WikiEngineTest {

    private static final Map<String, String> PAGES = new HashMap<String, String>();

    @Test
    public void rendersPageThroughProviderFilterAndPlugin() {
        PAGES.put("Main", "Hello [sf:name] & [{WikiEngineTest$Bold text='x y'}]");
        Map<String, String> resources = new HashMap<String, String>();
        resources.put("/WEB-INF/jspwiki.properties",
                "jspwiki.pageProvider=com.ecyrd.jspwiki.WikiEngineTest$MemoryProvider\n"
                + "jspwiki.renderingManager.markupParser=com.ecyrd.jspwiki.WikiEngineTest$ParagraphParser\n"
                + "jspwiki.plugin.searchPath=com.ecyrd.jspwiki\n");
        resources.put("/WEB-INF/filters.xml", "<pagefilters><filter>"
                + "<class>com.ecyrd.jspwiki.WikiEngineTest$NameFilter</class>"
                + "<param><name>name</name><value>World</value></param>"
                + "</filter></pagefilters>");

        WikiEngine engine = WikiEngine.getInstance(servletConfig(resources));

        assertEquals("<div class=\"page\"><p>Hello World &amp; <b>x y</b></p></div>", engine.getHTML("Main"));
        assertEquals("Hello [sf:name] & [{WikiEngineTest$Bold text='x y'}]", engine.getPureText("Main", -1));
    }

    /** Replaces [sf:name] with its "name" parameter before, and wraps the page after translation. */
    public static class NameFilter extends BasicPageFilter {
        private String mName;

        @Override
        public void initialize(WikiEngine engine, Properties properties) {
            mName = properties.getProperty("name");
        }

        @Override
        public String preTranslate(WikiContext context, String content) {
            return content.replace("[sf:name]", mName);
        }

        @Override
        public String postTranslate(WikiContext context, String html) {
            return "<div class=\"page\">" + html + "</div>";
        }
    }

    /** A one-paragraph markup parser. */
    public static class ParagraphParser extends MarkupParser {
        public ParagraphParser(WikiContext context, String text) {
            super(context, text);
        }

        @Override
        protected String translate(String markup) {
            return "<p>" + TextUtil.replaceEntities(markup) + "</p>";
        }
    }

    /** Writes its "text" parameter in bold. */
    public static class Bold implements WikiPlugin {
        public String execute(WikiContext context, Map params) {
            return "<b>" + params.get("text") + "</b>";
        }
    }

    /** Pages held in PAGES, each in one version. */
    public static class MemoryProvider implements WikiPageProvider {
        private WikiEngine mEngine;

        public void initialize(WikiEngine engine, Properties properties) {
            mEngine = engine;
        }

        public String getProviderInfo() {
            return "memory";
        }

        public void putPageText(WikiPage page, String text) {
            PAGES.put(page.getName(), text);
        }

        public boolean pageExists(String page) {
            return PAGES.containsKey(page);
        }

        public Collection findPages(QueryItem[] query) {
            return new ArrayList();
        }

        public WikiPage getPageInfo(String page, int version) {
            if (!PAGES.containsKey(page)) {
                return null;
            }
            WikiPage info = new WikiPage(mEngine, page);
            info.setVersion(1);
            return info;
        }

        public Collection getAllPages() {
            List<WikiPage> all = new ArrayList<WikiPage>();
            for (String name : PAGES.keySet()) {
                all.add(getPageInfo(name, -1));
            }
            return all;
        }

        public Collection getAllChangedSince(Date date) {
            return getAllPages();
        }

        public int getPageCount() {
            return PAGES.size();
        }

        public List getVersionHistory(String page) {
            return new ArrayList();
        }

        public String getPageText(String page, int version) {
            return PAGES.get(page);
        }

        public void deleteVersion(String pageName, int version) {
            PAGES.remove(pageName);
        }

        public void deletePage(String pageName) {
            PAGES.remove(pageName);
        }

        public void movePage(String from, String to) {
            PAGES.put(to, PAGES.remove(from));
        }
    }

    /** A servlet config whose context serves the given resources and keeps attributes. */
    private static ServletConfig servletConfig(final Map<String, String> resources) {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final ServletContext context = (ServletContext) Proxy.newProxyInstance(
                WikiEngineTest.class.getClassLoader(), new Class<?>[] {ServletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        case "getResourceAsStream":
                            String text = resources.get(args[0]);
                            return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        // Every ServletConfig method returns the context, so only getServletContext gives a value
        // of its declared type.
        return (ServletConfig) Proxy.newProxyInstance(WikiEngineTest.class.getClassLoader(),
                new Class<?>[] {ServletConfig.class}, (proxy, method, args) -> context);
    }
}
