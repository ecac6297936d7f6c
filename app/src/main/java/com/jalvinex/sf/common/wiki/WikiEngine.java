package com.jalvinex.sf.common.wiki;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.PatternCompiler;

/**
 * Engine-wide settings. Camel case is always on and HTML is always escaped. The nofollow and
 * outlink-image flags default to false.
 */
public class WikiEngine {
	
	private final static Logger smLogger = Logger.getLogger(WikiEngine.class);
    
	private boolean mOutlinkImageUsed = false;
    private boolean mRelNoFollowUsed = false;
    
	/**
     * The default pattern strings for inline images.
     */
    private final static String[] DEFAULT_INLINEPATTERN_STRINGS = {
        "*.png",
        "*.jpg",
        "*.gif"
    };

    /**
     * The default pattern list for inline images.
     */
    private final static Collection DEFAULT_INLINE_PATTERNS = 
        initializeImagePatterns();

    /**
     * Init the image pattern collections by compiling them from
     * the list of strings. 
     * @return initialized collection of patterns
     */
    private static Collection initializeImagePatterns() {
        // Runs during static initialization. The pattern strings and the logger are declared
        // before DEFAULT_INLINE_PATTERNS, so they are already set here.
        final GlobCompiler compiler = new GlobCompiler();
        final ArrayList compiledpatterns = new ArrayList();
        for (int i = 0; i < DEFAULT_INLINEPATTERN_STRINGS.length; i++) {
            final String patternStr = DEFAULT_INLINEPATTERN_STRINGS[i];
            try {
                compiledpatterns.add(((PatternCompiler) compiler).compile(patternStr));
            } catch (MalformedPatternException e) {
                // A bad pattern is logged and left out instead of failing class loading.
                smLogger.error("Malformed pattern in properties: ", e);
            }
        }
        return compiledpatterns;
    }
    

    
    /**
     * Gets the collection of compiled image patterns; these identify (by filename 
     * suffix) the types of image files that are to be candidates for inline images.
     * @return <code>Collection</code>; read-only please!
     */
    public Collection getImagePatterns() {
        // The same list is shared by every engine and every context, so callers must not modify
        // it.
        return DEFAULT_INLINE_PATTERNS;
    }


	/**
	 * Gets whether CTF WikiWords should be translated into links.
	 *
	 * @return whether CamelCase should be translated into links.
	 */
	public boolean isCamelCaseSupported() 
	{
		// Fixed on, with no setter.
		return true;
	}
    
    public boolean isOutLinkImageUsed() 
    {
        return mOutlinkImageUsed;
    }

	/**
	 * Gets whether HTML is allowed or should be escaped.
	 *
	 * @return <code>true</code> if HTML is allowed, <code>false</code> if all HTML is escaped
     */
	public boolean isHtmlAllowed() {
		// Fixed false, so all HTML in wiki text is escaped.
		return false;
	}

	/**
	 * Get whether rel="nofollow" should be used inside external links
	 * or not.
	 *
	 * @return whether to use, or not to use nofollow.
	 */
	public boolean isRelNoFollowUsed() {
		return mRelNoFollowUsed;
	}

	/**
     * Return an URL, where a Interwiki link should lead.
     *
     * @param extWiki The name of the Interwiki.
     * @return the given Interwiki name unchanged.
     */
    public String getInterWikiURL(String extWiki)
    {
    	return extWiki;
    }

	/**
	 * @param isOutlinkImageUsed The isOutlinkImageUsed to set.
	 */
	public void setOutlinkImageUsed(boolean isOutlinkImageUsed) {
		mOutlinkImageUsed = isOutlinkImageUsed;
	}

	/**
	 * @param relNoFollowUsed The relNoFollowUsed to set.
	 */
	public void setRelNoFollowUsed(boolean relNoFollowUsed) 
	{
		mRelNoFollowUsed = relNoFollowUsed;
	}

}
