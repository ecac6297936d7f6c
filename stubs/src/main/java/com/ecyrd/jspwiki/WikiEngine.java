// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

import com.ecyrd.jspwiki.attachment.AttachmentManager;
import com.ecyrd.jspwiki.auth.AuthenticationManager;
import com.ecyrd.jspwiki.filters.FilterManager;
import com.ecyrd.jspwiki.plugin.PluginManager;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.ecyrd.jspwiki.providers.RepositoryModifiedException;
import com.ecyrd.jspwiki.providers.WikiAttachmentProvider;
import com.ecyrd.jspwiki.providers.WikiPageProvider;
import com.ecyrd.jspwiki.render.RenderingManager;
import com.ecyrd.jspwiki.search.BasicSearchProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The wiki engine of a web application, one per servlet context, configured from
 * /WEB-INF/jspwiki.properties:
 * <ul>
 * <li>jspwiki.pageProvider (required), jspwiki.attachmentProvider and jspwiki.searchProvider: the
 * provider classes, each initialized with all of these properties;</li>
 * <li>jspwiki.filterConfig: the page filter file, /WEB-INF/filters.xml by default;</li>
 * <li>jspwiki.plugin.searchPath: packages to find plug-ins in;</li>
 * <li>jspwiki.renderingManager.markupParser: the markup parser, TranslatorReader by default;</li>
 * <li>jspwiki.baseURL: the wiki's base URL, for absolute links.</li>
 * </ul>
 * A page is rendered by reading its markup from the page provider, passing it through the
 * filters' preTranslate, the markup parser and the plug-ins it calls, and the filters'
 * postTranslate.
 */
public class WikiEngine {

    /** The property file, a web application resource. */
    public static final String PROPERTY_FILE = "/WEB-INF/jspwiki.properties";

    public static final String PROP_PAGEPROVIDER = "jspwiki.pageProvider";
    public static final String PROP_ATTACHMENTPROVIDER = "jspwiki.attachmentProvider";
    public static final String PROP_SEARCHPROVIDER = "jspwiki.searchProvider";
    public static final String PROP_BASEURL = "jspwiki.baseURL";

    /** Servlet context attribute that holds the engine. */
    private static final String ATTR_WIKIENGINE = WikiEngine.class.getName();

    /** Request attribute with the page name, set by the wiki actions. */
    private static final String ATTR_PAGE_NAME = "pageName";
    /** Request attribute with the decoded request URI, set by the wiki actions. */
    private static final String ATTR_ORIGINAL_URI = "ORIGINAL_URI";

    private static final Logger LOG = Logger.getLogger(WikiEngine.class.getName());

    private final String mBaseURL;
    private final WikiPageProvider mPageProvider;
    private final BasicSearchProvider mSearchProvider;
    private final AttachmentManager mAttachmentManager;
    private final ReferenceManager mReferenceManager;
    private final RenderingManager mRenderingManager;
    private final FilterManager mFilterManager;
    private final AuthenticationManager mAuthenticationManager = new AuthenticationManager();

    /**
     * @return the engine of the servlet's web application, started on first use
     * @throws InternalWikiException when the configuration is missing or a provider cannot start
     */
    public static WikiEngine getInstance(ServletConfig config) {
        ServletContext servletContext = config.getServletContext();
        synchronized (WikiEngine.class) {
            WikiEngine engine = (WikiEngine) servletContext.getAttribute(ATTR_WIKIENGINE);
            if (engine == null) {
                engine = new WikiEngine(servletContext);
                servletContext.setAttribute(ATTR_WIKIENGINE, engine);
            }
            return engine;
        }
    }

    private WikiEngine(ServletContext servletContext) {
        Properties props = new Properties();
        try (InputStream in = servletContext.getResourceAsStream(PROPERTY_FILE)) {
            if (in == null) {
                throw new InternalWikiException("Missing " + PROPERTY_FILE);
            }
            props.load(in);
        } catch (IOException e) {
            throw new InternalWikiException("Cannot read " + PROPERTY_FILE, e);
        }
        mBaseURL = props.getProperty(PROP_BASEURL, "").trim();
        try {
            String pageProvider = props.getProperty(PROP_PAGEPROVIDER);
            if (pageProvider == null || pageProvider.trim().length() == 0) {
                throw new NoRequiredPropertyException("No page provider configured", PROP_PAGEPROVIDER);
            }
            mPageProvider = (WikiPageProvider) newInstance(pageProvider);
            mPageProvider.initialize(this, props);

            WikiAttachmentProvider attachmentProvider = null;
            String attachmentProviderClass = props.getProperty(PROP_ATTACHMENTPROVIDER);
            if (attachmentProviderClass != null && attachmentProviderClass.trim().length() > 0) {
                attachmentProvider = (WikiAttachmentProvider) newInstance(attachmentProviderClass);
                attachmentProvider.initialize(this, props);
            }
            mAttachmentManager = new AttachmentManager(this, attachmentProvider);

            String searchProviderClass = props.getProperty(PROP_SEARCHPROVIDER);
            if (searchProviderClass != null && searchProviderClass.trim().length() > 0) {
                mSearchProvider = (BasicSearchProvider) newInstance(searchProviderClass);
                mSearchProvider.initialize(this, props);
            } else {
                mSearchProvider = null;
            }
        } catch (WikiException | IOException | ReflectiveOperationException | ClassCastException e) {
            throw new InternalWikiException("Cannot start the wiki engine: " + e.getMessage(), e);
        }
        mReferenceManager = new ReferenceManager(mSearchProvider);
        mRenderingManager = new RenderingManager(props, new PluginManager(props));
        try (InputStream filters = servletContext.getResourceAsStream(
                props.getProperty(FilterManager.PROP_FILTERXML, FilterManager.DEFAULT_XMLFILE).trim())) {
            mFilterManager = new FilterManager(this, filters);
        } catch (IOException e) {
            throw new InternalWikiException("Cannot read the page filter file", e);
        }
        LOG.info("Wiki engine started with page provider " + mPageProvider.getProviderInfo());
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = WikiEngine.class.getClassLoader();
        }
        return Class.forName(className.trim(), true, loader).getDeclaredConstructor().newInstance();
    }

    /**
     * @return the latest version of the page, or null if it does not exist or the provider fails
     */
    public WikiPage getPage(String pageName) {
        for (int attempt = 0;; attempt++) {
            try {
                return mPageProvider.getPageInfo(pageName, WikiPageProvider.LATEST_VERSION);
            } catch (RepositoryModifiedException e) {
                // the provider has caught up with the change; ask once more
                if (attempt > 0) {
                    LOG.log(Level.WARNING, "Page " + pageName + " keeps changing", e);
                    return null;
                }
            } catch (ProviderException e) {
                LOG.log(Level.WARNING, "Cannot read page " + pageName, e);
                return null;
            }
        }
    }

    public boolean pageExists(String pageName) {
        return mPageProvider.pageExists(pageName);
    }

    /**
     * @param version the version, or -1 for the latest
     * @return the page's markup, or "" if there is none
     */
    public String getPureText(String pageName, int version) {
        String text = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                text = mPageProvider.getPageText(pageName, version);
                break;
            } catch (RepositoryModifiedException e) {
                // the provider has caught up with the change; ask once more
                LOG.log(Level.FINE, "Page " + pageName + " changed while read", e);
            } catch (ProviderException e) {
                LOG.log(Level.WARNING, "Cannot read the text of page " + pageName, e);
                break;
            }
        }
        return text != null ? text : "";
    }

    /**
     * @return the latest version of the page rendered as HTML
     */
    public String getHTML(String pageName) {
        WikiPage page = getPage(pageName);
        if (page == null) {
            page = new WikiPage(this, pageName);
        }
        return textToHTML(new WikiContext(this, page), getPureText(pageName, WikiPageProvider.LATEST_VERSION));
    }

    public String textToHTML(WikiContext context, String text) {
        String markup = mFilterManager.doPreTranslateFiltering(context, text);
        String html;
        try {
            html = mRenderingManager.getHTML(context, markup);
        } catch (IOException e) {
            throw new InternalWikiException("Cannot render page " + context.getPage().getName(), e);
        }
        return mFilterManager.doPostTranslateFiltering(context, html);
    }

    /**
     * Stores the text as the context's page, authored by the user of the request's wiki session.
     */
    public void saveText(WikiContext context, String text) throws WikiException {
        WikiPage page = context.getPage();
        WikiSession session = WikiSession.getWikiSession(this, context.getHttpRequest());
        if (session != null && session.getUserPrincipal() != null) {
            page.setAuthor(session.getUserPrincipal().getName());
        }
        mPageProvider.putPageText(page, text);
        if (mSearchProvider != null) {
            mSearchProvider.reindexPage(page);
        }
    }

    /**
     * Deletes the page with all its versions from the page provider.
     */
    public void deletePage(String pageName) throws ProviderException {
        mPageProvider.deletePage(pageName);
    }

    /**
     * Creates the context of a request about one page. The page is the one named by the request
     * attribute "pageName", else by the request parameter "page", else by the last element of the
     * request path (the request attribute "ORIGINAL_URI" when set, else the request URI).
     *
     * @param requestContext WikiContext.VIEW or WikiContext.EDIT
     */
    public WikiContext createContext(HttpServletRequest request, String requestContext) {
        String pageName = (String) request.getAttribute(ATTR_PAGE_NAME);
        if (pageName == null) {
            pageName = request.getParameter("page");
        }
        if (pageName == null) {
            String uri = (String) request.getAttribute(ATTR_ORIGINAL_URI);
            if (uri == null) {
                try {
                    uri = URLDecoder.decode(request.getRequestURI(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new InternalWikiException("UTF-8 is not supported", e);
                }
            }
            pageName = uri.substring(uri.lastIndexOf('/') + 1);
        }
        if (pageName.length() == 0) {
            throw new InternalWikiException("The request names no wiki page");
        }
        WikiPage page = getPage(pageName);
        if (page == null) {
            page = new WikiPage(this, pageName);
        }
        return new WikiContext(this, request, page, requestContext);
    }

    /**
     * @return jspwiki.baseURL, or "" when it is not set
     */
    public String getBaseURL() {
        return mBaseURL;
    }

    /**
     * @param attachmentName "page/file"
     * @return the attachment's URL relative to the base URL: "attach/page/file", each part encoded
     */
    public String getAttachmentURL(String attachmentName) {
        StringBuilder url = new StringBuilder("attach");
        try {
            for (String part : attachmentName.split("/")) {
                url.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new InternalWikiException("UTF-8 is not supported", e);
        }
        return url.toString();
    }

    public AttachmentManager getAttachmentManager() {
        return mAttachmentManager;
    }

    public ReferenceManager getReferenceManager() {
        return mReferenceManager;
    }

    public RenderingManager getRenderingManager() {
        return mRenderingManager;
    }

    public AuthenticationManager getAuthenticationManager() {
        return mAuthenticationManager;
    }
}
