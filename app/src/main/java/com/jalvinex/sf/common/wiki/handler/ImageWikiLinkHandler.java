/*
 * Renders an image that links to a wiki page. The link is recorded with the context, the image URL
 * is checked, and the page URL is built by a shared WikiLinkHandler for the view operation.
 */
package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.TextUtil;
import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiOperation;
import com.jalvinex.sf.common.wiki.WikiTranslator;
import com.jalvinex.sf.common.wiki.WikiUtil;

/**
 * Handles an image whose link text is not an external link: the image is shown inline and links to
 * the wiki page the link text names, e.g. [ImageDescription|http://host/picture.png].
 */
public class ImageWikiLinkHandler implements LinkHandler {

    /**
     * One instance serves every call; only its getUrl is used here.
     */
    private static final WikiLinkHandler WIKI_LINK_HANDLER = new WikiLinkHandler();

    public LinkType getLinkType() {
        return LinkType.IMAGEWIKILINK;
    }

    public String handleLink(WikiContext context, String realLink, String linkText) {
        context.storeLink(getLinkType(), realLink, linkText);

        // An image URL failing this check yields the link text alone, with no markup built.
        if (!WikiTranslator.isSafeExternalLink(realLink)) {
            return linkText;
        }
        // The link text is used as the target page name: cleaned, then URL-encoded with the
        // context's encoding before getUrl gets it.
        String pageName = WikiUtil.cleanLink(linkText);
        String href = WIKI_LINK_HANDLER.getUrl(context, WikiOperation.VIEW,
                TextUtil.urlEncode(pageName, context.getEncoding()));
        // Page URL, image source and alt text each sit in a double-quoted attribute, so all three
        // pass through escapeAttribute.
        return "<a class=\"wikipage\" href=\"" + escapeAttribute(href) + "\"><img class=\"inline\" src=\""
                + escapeAttribute(realLink) + "\" alt=\"" + escapeAttribute(linkText) + "\" /></a>";
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
