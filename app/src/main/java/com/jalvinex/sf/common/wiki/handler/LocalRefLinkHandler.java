/*
 * Renders a numeric reference as a link to its footnote anchor in the same page, recording the
 * link with the context first.
 */
package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.TextUtil;
import com.jalvinex.sf.common.wiki.WikiContext;

/**
 * Handles numeric links ("[1]"), references to the footnote marked "[#1]" in the same page.
 */
public class LocalRefLinkHandler implements LinkHandler {

    public LinkType getLinkType() {
        return LinkType.LOCALREF;
    }

    public String handleLink(WikiContext context, String realLink, String linkText) {
        context.storeLink(getLinkType(), realLink, linkText);

        // A null page name counts as empty, giving anchors such as "ref--2".
        String pageName = context.getPageName() == null ? "" : context.getPageName();
        // Must match LocalLinkHandler's footnote anchor. Example: page "a/b", link "2" gives
        // "ref-a%2Fb-2", then "ref-a_2Fb-2".
        String anchor = ("ref-" + TextUtil.urlEncode(pageName, context.getEncoding()) + "-" + realLink.trim())
                .replace('%', '_');
        return "<a class=\"footnoteref\" href=\"#" + escapeAttribute(anchor) + "\">[" + linkText + "]</a>";
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
