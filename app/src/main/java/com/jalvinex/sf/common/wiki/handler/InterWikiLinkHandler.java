package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.TextUtil;
import com.jalvinex.sf.common.wiki.WikiContext;

/**
 * Handles links of the form "wiki:page" to a page of another wiki. The engine gives the other
 * wiki's URL, in which "%s" stands for the page name. A wiki the engine has no such URL for is
 * shown as the link text.
 */
public class InterWikiLinkHandler implements LinkHandler {

    public LinkType getLinkType() {
        return LinkType.INTERWIKI;
    }

    public String handleLink(WikiContext context, String realLink, String linkText) {
        context.storeLink(getLinkType(), realLink, linkText);

        int colon = realLink.indexOf(':');
        String extWiki = realLink.substring(0, colon);
        String wikiPage = realLink.substring(colon + 1);
        String urlTemplate = context.getWikiEngine().getInterWikiURL(extWiki);
        if (urlTemplate == null || urlTemplate.indexOf("%s") == -1) {
            return linkText;
        }
        String url = urlTemplate.replace("%s", TextUtil.urlEncode(wikiPage, context.getEncoding()));
        return "<a class=\"interwiki\" href=\"" + escapeAttribute(url) + "\">" + linkText + "</a>";
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
