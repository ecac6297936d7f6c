/*
 * Renders "#..." links within a page. After the link is recorded with the context, a number after
 * '#' becomes a footnote target, and anything else becomes a link to a section anchor. Both
 * anchors embed the URL-encoded page name, with '%' turned into '_'.
 */
package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.TextUtil;
import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiUtil;

/**
 * Handles links starting with '#' within the page. "#name" links to the section whose heading
 * title is name; "#number" marks the footnote that "[number]" references point to.
 */
public class LocalLinkHandler implements LinkHandler {

    public LinkType getLinkType() {
        return LinkType.LOCAL;
    }

    public String handleLink(WikiContext context, String realLink, String linkText) {
        context.storeLink(getLinkType(), realLink, linkText);

        // Drops the '#' and surrounding blanks, e.g. "#12 " gives "12".
        String name = realLink.substring(1).trim();
        // A null page name counts as empty, so the anchor still builds, e.g. "ref--3".
        String pageName = context.getPageName() == null ? "" : context.getPageName();
        String encodedPage = TextUtil.urlEncode(pageName, context.getEncoding());
        if (isNumber(name)) {
            // Same form as LocalRefLinkHandler builds, so "[3]" points here. Example: page "a/b"
            // encodes to "a%2Fb", giving "ref-a_2Fb-3".
            String anchor = ("ref-" + encodedPage + "-" + name).replace('%', '_');
            return "<a class=\"footnote\" name=\"" + escapeAttribute(anchor) + "\">[#" + name + "]</a>";
        }
        String anchor = ("section-" + encodedPage + "-"
                + TextUtil.urlEncode(WikiUtil.cleanLink(name), context.getEncoding())).replace('%', '_');
        return "<a class=\"wikipage\" href=\"#" + escapeAttribute(anchor) + "\">" + linkText + "</a>";
    }

    /**
     * Empty is not a number, so a bare "#" takes the section branch. Character.isDigit accepts any
     * Unicode digit, not only ASCII.
     */
    private static boolean isNumber(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
