package com.jalvinex.sf.common.wiki;

import com.jalvinex.sf.common.wiki.handler.CustomExternalLinkHandler;
import com.jalvinex.sf.common.wiki.handler.LinkHandler;
import com.jalvinex.sf.common.wiki.handler.LinkType;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Holds state information for Wiki to Html conversion.
 * 
 * 
 */
public interface WikiContext
{
    /**
     * The handler is stored under its link type and wins over a built-in handler for that type.
     */
    void addCustomLinkHandler(LinkHandler linkHandler);

    /**
     * The handler is keyed by its link prefix, which getCustomExternalLinkType and
     * isCustomExternalLinkPrefix look up.
     */
    void addCustomExternalLinkHandler(CustomExternalLinkHandler linkHandler);

    WikiEngine getWikiEngine();

    String getAttachmentURL(String attachment);

    String getPageName();

    /**
     * Renders one link through the handler chosen for linkType. HTML entities in linkSrc are
     * turned into characters first.
     */
    String handleLink(LinkType linkType, String realLink, String linkSrc) throws UnsupportedEncodingException;

    /**
     * When false, isImageLink reports no URL as an image.
     */
    boolean isInlineImages();

    /**
     * Appends on every call, duplicates included, so getLinks returns links in the order they were
     * stored.
     */
    void storeLink(LinkType linkType, String link, String linkName);

    /**
     * Returns the list of links stored by storeLink() for the given link type.
     * 
     * @param linkType link type whose data you want to retrieve
     * @return list of links of the corresponding link type
     */
    List getLinks(LinkType linkType);

    /**
     * With no verifier, linkExists and attachmentExists report every target as present.
     */
    void setLinkVerifier(LinkVerifier verifier);

    /**
     * @return UTF-8 (default) or ISO-8859-1
     */
    String getEncoding();

    /**
     * Sets the encoding based upon the entry parameter. Default is UTF-8.
     * 
     * @param useUtf8Encoding boolean that determines if the engine uses either UTF-8 or ISO-8859-1
     *        encoding
     */
    void setUseUtf8Encoding(boolean useUtf8Encoding);

    /**
     * Glob pattern, matched against the lower-cased URL in isImageLink.
     */
    void addCustomImagePattern(String imagePattern);

    /**
     * Convenience method for finding if the supplied url is likely to be an inline image
     * 
     * @param url
     * @return true, if inline images are enabled and url matches an image pattern
     */
    boolean isImageLink(String url);

    /**
     * @param linkName
     * @return true, if linkVerifier does not exist or if linkVerifier returns true
     */
    boolean linkExists(String linkName);

    /**
     * @param attachmentLink
     * @return true, if linkVerifier does not exist or if linkVerifier returns true
     */
    boolean attachmentExists(String attachmentLink);

    /**
     * @param realLink
     * @return The link type for the associated realLink. If there is no custom link handler return
     *         null.
     */
    LinkType getCustomExternalLinkType(String realLink);

    /**
     * @param linkStart
     * @return <code>true</code> if the given value is a custom external link prefix and
     *         <code>false</code> it is not.
     */
    boolean isCustomExternalLinkPrefix(String linkStart);

    /**
     * @return true, if CTF should apply wiki-specific formatting to content data during conversion;
     *         return false, if CTF should omit wiki-specific formatting
     */
    boolean isWikiFormatted();

    /**
     * @param useWikiFormatting if true, CTF will apply wiki-specific formatting to content data
     *        during conversion; If false, CTF will omit wiki-specific formatting
     */
    void setWikiFormatted(boolean useWikiFormatting);
}
