/*
 * Per-page state for wiki-to-HTML conversion: it picks a handler for each link type, records the
 * links found, answers existence and image questions, and carries encoding and formatting flags.
 * Handler lookup tries handlers added to this instance, then custom external handlers keyed by
 * prefix (every constructor adds one shared handler), then the static defaults filled by the
 * static initializer. Existence checks go to an optional LinkVerifier and answer true when none is
 * set. Custom image globs compile lazily, and adding a pattern drops the compiled list so the next
 * image check recompiles.
 */
package com.jalvinex.sf.common.wiki;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.wiki.handler.AttachmentLinkHandler;
import com.jalvinex.sf.common.wiki.handler.CustomExternalLinkHandler;
import com.jalvinex.sf.common.wiki.handler.ExternalLinkHandler;
import com.jalvinex.sf.common.wiki.handler.ImageLinkHandler;
import com.jalvinex.sf.common.wiki.handler.ImageWikiLinkHandler;
import com.jalvinex.sf.common.wiki.handler.InlineImageHandler;
import com.jalvinex.sf.common.wiki.handler.InterWikiLinkHandler;
import com.jalvinex.sf.common.wiki.handler.LinkHandler;
import com.jalvinex.sf.common.wiki.handler.LinkType;
import com.jalvinex.sf.common.wiki.handler.LocalLinkHandler;
import com.jalvinex.sf.common.wiki.handler.LocalRefLinkHandler;
import com.jalvinex.sf.common.wiki.handler.SfExternalLinkHandler;
import com.jalvinex.sf.common.wiki.handler.SfObjectLinkHandler;
import com.jalvinex.sf.common.wiki.handler.WikiLinkHandler;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.WikiApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Matcher;

public class WikiContextImpl implements WikiContext
{
    /**
     * One shared instance that every constructor registers under its link prefix.
     */
    private static final SfExternalLinkHandler SF_EXTERNAL_LINK_HANDLER = new SfExternalLinkHandler();

    private static final Logger smLogger = Logger.getLogger(WikiContext.class);

    // Default link handlers common to every WikiContext
    private static Map smLinkHandlers = new HashMap();

    /**
     * isImageLink reads its default image patterns after the custom ones miss.
     */
    private WikiEngine mWikiEngine;

    
    
    // Map of {linkType, list of {linkName, link}}
    private Map mLinks;

    /**
     * Verifies whether link targets exist.
     */
    private LinkVerifier mLinkVerifier;

    /**
     * Project path of the current wiki page
     */
    private ProjectPath mProjectPath;

    /**
     * Project path string, a slash, then the wiki application folder; null while the project path
     * is null, and kept in step by the constructor and setProjectPath.
     */
    private String mWikiFolderPathString;

    /**
     * Current page being processed
     */
    private String mCurrentPage;

    /**
     * A set of image patterns defined by the client.
     */
    private Collection mCustomImagePatternStrings = null;

    /**
     * Compiled from mCustomImagePatternStrings on the first getImagePatterns call and then reused
     * until another pattern is added.
     */
    private ArrayList mCustomImagePatterns = null;
    
    /**
     * Reused for every pattern match made by this context.
     */
    private PatternMatcher mInlineMatcher = new Perl5Matcher();

    /**
     * Specifies if the wiki engine should use UTF-8 or ISO-8859-1 decoding
     */
    private boolean mUseUtf8Encoding = true;

    /**
     * Determines if wiki-specific formatting (for exampleL highlighting wiki page names) are
     * honored. Sometimes we have content that is already HTML and need to run it through the
     * filters without having it understand the HTML as wiki data.
     */
    private boolean mWikiFormatted = true;

    /**
     * Custom link handlers, which take precedence over the built-in ones
     */
    private Map mCustomLinkHandlers;
    /**
     * Keyed by link prefix; getCustomExternalLinkType looks keys up by the text up to and
     * including the first colon. The constructor always adds one handler, so the map is non-null
     * after construction.
     */
    private HashMap mCustomExternalLinkHandlers;

    // Custom parameters for custom link handlers
    private Map mCustomParameters = new HashMap();
    
    
    static {
        // Each default handler is stored under its own link type; if two reported the same type,
        // only the later one would remain.
        addLinkHandler(new ExternalLinkHandler());
        addLinkHandler(new ImageLinkHandler());
        addLinkHandler(new ImageWikiLinkHandler());
        addLinkHandler(new InlineImageHandler());
        addLinkHandler(new LocalLinkHandler());
        addLinkHandler(new LocalRefLinkHandler());
        addLinkHandler(new SfObjectLinkHandler());
        addLinkHandler(new WikiLinkHandler());
        addLinkHandler(new AttachmentLinkHandler());
        addLinkHandler(new InterWikiLinkHandler());
    }

    private static void addLinkHandler(LinkHandler linkHandler)
    {
        // Keyed by getLinkType(), so a handler with an already used type replaces the earlier one.
        smLinkHandlers.put(linkHandler.getLinkType(), linkHandler);
    }
    
    /**
     * Constructor
     * 
     * @param wikiEngine
     * @param projectPath path of the current wiki page's project
     * @param currentPage current page's name
     */
    public WikiContextImpl(WikiEngine wikiEngine, ProjectPath projectPath, String currentPage)
    {
        mWikiEngine = wikiEngine;
        mProjectPath = projectPath;
        mCurrentPage = currentPage;

        // A null path leaves the folder path null; constructWikiFolderPathString would also return
        // null, so this guard only skips the call.
        if (projectPath != null)
        {
            mWikiFolderPathString = constructWikiFolderPathString(mProjectPath);
        }

        mLinks = new HashMap();
        mCustomLinkHandlers = new HashMap();
        // Runs after the maps are created and leaves the custom external map non-null for every
        // instance.
        addCustomExternalLinkHandler(SF_EXTERNAL_LINK_HANDLER);
    }

    private String constructWikiFolderPathString(ProjectPath projectPath)
    {
        if (projectPath == null)
        {
            return null;
        }
        
        String wikiApplicationPath = WikiApplication.getApplicationFolderPathAsString();
        // For a project path string P and application folder W the result is "P/W".
        return projectPath.getProjectPathString() + "/" + wikiApplicationPath;
    }

    /**
     * @see com.jalvinex.sf.common.wiki.WikiContext#addCustomLinkHandler(com.jalvinex.sf.common.wiki.handler.LinkHandler)
     */
    public void addCustomLinkHandler(LinkHandler linkHandler)
    {
        // Replaces any earlier custom handler of the same type; these take precedence over
        // external and default handlers in getLinkHandler.
        mCustomLinkHandlers.put(linkHandler.getLinkType(), linkHandler);
    }

    /**
     * @see com.jalvinex.sf.common.wiki.WikiContext#addCustomExternalLinkHandler(com.jalvinex.sf.common.wiki.handler.CustomExternalLinkHandler)
     */
    public void addCustomExternalLinkHandler(CustomExternalLinkHandler linkHandler)
    {
        if (mCustomExternalLinkHandlers == null)
        {
            mCustomExternalLinkHandlers = new HashMap();
        }
        // A second handler with the same prefix replaces the first, including the shared one added
        // by the constructor.
        mCustomExternalLinkHandlers.put(linkHandler.getLinkPrefix(), linkHandler);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvinex.sf.common.wiki.WikiContext#getWikiEngine()
     */
    public WikiEngine getWikiEngine()
    {
        return mWikiEngine;
    }

    public String getAttachmentURL(String attachment)
    {
        // Returns the attachment name unchanged; no URL is built.
        return attachment;
    }

    public String getPageName()
    {
        return mCurrentPage;
    }

    /**
     * @param realLink
     * @param linkSrc
     * @return HTML'd String returned from the linkHandler
     * @throws UnsupportedEncodingException
     */
    public String handleLink(LinkType linkType, String realLink, String linkSrc)
            throws UnsupportedEncodingException
    {
        // Convert HTML entities to characters
        return getLinkHandler(linkType).handleLink(this, realLink,
                TextUtil.replaceEntities(linkSrc, false));
    }

    /**
     * Lookup order is per-instance custom handlers, then custom external handlers, then the static
     * defaults; returns null when no table has the type.
     */
    private LinkHandler getLinkHandler(LinkType type)
    {
        LinkHandler handler = (LinkHandler) mCustomLinkHandlers.get(type);

        if (handler == null)
        {
            if (mCustomExternalLinkHandlers != null)
            {
                // A linear scan, because this map is keyed by prefix rather than by link type.
                for (Iterator iterator = mCustomExternalLinkHandlers.values().iterator(); iterator
                        .hasNext();)
                {
                    LinkHandler linkHandler = (LinkHandler) iterator.next();
                    if (linkHandler.getLinkType().equals(type))
                    {
                        return linkHandler;
                    }
                }
            }
            return (LinkHandler) smLinkHandlers.get(type);
        }
        return handler;
    }

    public boolean isInlineImages()
    {
        // Always true, so isImageLink always tests the patterns.
        return true;
    }

    public void storeLink(LinkType linkType, String link, String linkName)
    {
        // Each type's list is created on its first store; entries are {linkName, link} pairs in
        // call order, and duplicates are kept.
        List links = (List) mLinks.get(linkType);
        if (links == null)
        {
            links = new ArrayList();
            mLinks.put(linkType, links);
        }
        links.add(new String[]{linkName, link});
    }

    public List getLinks(LinkType linkType)
    {
        // Null, not an empty list, for a type that was never stored.
        return (List) mLinks.get(linkType);
    }

    /**
     * @param linkVerifier The linkVerifier to set.
     */
    public void setLinkVerifier(LinkVerifier linkVerifier)
    {
        // Setting null makes linkExists and attachmentExists answer true for everything.
        mLinkVerifier = linkVerifier;
    }

    public ProjectPath getProjectPath()
    {
        return mProjectPath;
    }

    public String getWikiFolderPathString()
    {
        return mWikiFolderPathString;
    }

    /**
     * @see com.jalvinex.sf.common.wiki.WikiContext#getEncoding()
     */
    public String getEncoding()
    {
        // The field starts true, so UTF-8 applies until setUseUtf8Encoding(false).
        return mUseUtf8Encoding ? "UTF-8" : "ISO-8859-1";
    }

    /**
     * @see com.jalvinex.sf.common.wiki.WikiContext#setUseUtf8Encoding(boolean)
     */
    public void setUseUtf8Encoding(boolean useUtf8Encoding)
    {
        mUseUtf8Encoding = useUtf8Encoding;
    }

    /**
     * @see com.jalvinex.sf.common.wiki.WikiContext#addCustomImagePattern(java.lang.String)
     */
    public void addCustomImagePattern(String imagePattern)
    {
        if (mCustomImagePatternStrings == null)
        {
            // A HashSet, so a repeated pattern string is kept once and compile order is
            // unspecified.
            mCustomImagePatternStrings = new HashSet();
        }

        mCustomImagePatternStrings.add(imagePattern);
        // Invalidates the compiled list so the next getImagePatterns compiles every string,
        // including this one.
        mCustomImagePatterns = null;
    }

    private Collection getImagePatterns()
    {
        // Null means not compiled yet or invalidated; once compiled, the list, even if empty, is
        // reused until the next addCustomImagePattern.
        if (mCustomImagePatterns == null)
        {
            final GlobCompiler compiler = new GlobCompiler();
            final ArrayList compiledpatterns = new ArrayList();

            if (mCustomImagePatternStrings != null)
            {
                for (Iterator i = mCustomImagePatternStrings.iterator(); i.hasNext();)
                {
                    final String patternStr = (String) i.next();
                    try
                    {
                        // GlobCompiler turns shell-style globs such as "*.png" into ORO patterns.
                        compiledpatterns.add(((PatternCompiler) compiler).compile(patternStr));
                    }
                    catch (MalformedPatternException e)
                    {
                        // A malformed glob is logged and left out while the others still compile.
                        smLogger.error("Malformed pattern in properties: ", e);
                    }
                }
            }
            mCustomImagePatterns = compiledpatterns;
        }

        return mCustomImagePatterns;
    }

    /**
     * @see com.jalvinex.sf.common.wiki.WikiContext#isImageLink(java.lang.String)
     */
    public boolean isImageLink(String link)
    {
        if (isInlineImages())
        {
            // The link is lower-cased first, so "PIC.PNG" becomes "pic.png" and matches "*.png"; a
            // pattern with upper-case letters can never match.
            link = link.toLowerCase();
            for (Iterator i = getImagePatterns().iterator(); i.hasNext();)
            {
                // matches() needs the whole string to fit, so "pic.png?x=1" does not match
                // "*.png".
                if (mInlineMatcher.matches(link, (Pattern) i.next()))
                {
                    return true;
                }
            }
            // The engine's defaults are consulted only after every custom pattern misses.
            for (Iterator i = mWikiEngine.getImagePatterns().iterator(); i.hasNext();)
            {
                if (mInlineMatcher.matches(link, (Pattern) i.next()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean linkExists(String page)
    {
        if (mLinkVerifier == null)
        {
            // Link verifier not present
            return true;
        }
        else
        {
            // This context is passed along; SfLinkVerifier ignores it and checks only the name.
            return mLinkVerifier.linkExists(this, page);
        }
    }

    /**
     * @see com.jalvinex.sf.common.wiki.WikiContext#attachmentExists(java.lang.String)
     */
    public boolean attachmentExists(String attachmentLink)
    {
        if (mLinkVerifier == null)
        {
            return true;
        }
        else
        {
            return mLinkVerifier.attachmentExists(attachmentLink);
        }
    }

    /**
     * @see com.jalvinex.sf.common.wiki.WikiContext#getCustomExternalLinkType(java.lang.String)
     */
    public LinkType getCustomExternalLinkType(String realLink)
    {
        if (mCustomExternalLinkHandlers != null)
        {
            // The prefix runs up to and including the first colon, e.g. "abc:123" gives "abc:".
            String prefix = realLink.substring(0, realLink.indexOf(':') + 1);
            CustomExternalLinkHandler handler = (CustomExternalLinkHandler) mCustomExternalLinkHandlers
                    .get(prefix);

            if (handler != null)
            {
                return handler.getLinkType();
            }
        }
        return null;
    }

    /**
     * @see com.jalvinex.sf.common.wiki.WikiContext#isCustomExternalLinkPrefix(java.lang.String)
     */
    public boolean isCustomExternalLinkPrefix(String linkStart)
    {
        if (mCustomExternalLinkHandlers == null)
        {
            return false;
        }
        else
        {
            // Exact key comparison against the registered prefixes; no partial matching.
            return mCustomExternalLinkHandlers.containsKey(linkStart);
        }
    }

    public boolean isWikiFormatted()
    {
        // Starts true.
        return mWikiFormatted;
    }

    public void setWikiFormatted(boolean formatted)
    {
        mWikiFormatted = formatted;
    }
    
    public void setProjectPath(ProjectPath projectPath)
    {
        mProjectPath = projectPath;
        // Recomputes the folder path; a null path yields a null folder path.
        mWikiFolderPathString = constructWikiFolderPathString(projectPath);
    }

    public void addCustomParameter(Object key, Object value)
    {
        // A repeated key replaces the earlier value; getCustomParameter returns null for an absent
        // key.
        mCustomParameters.put(key, value);
    }

    public Object getCustomParameter(Object key)
    {
        return mCustomParameters.get(key);
    }
}
