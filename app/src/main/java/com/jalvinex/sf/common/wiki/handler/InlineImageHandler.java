package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiTranslator;

/**
 * Handles links to external images, which are shown inline. An image URL that is not safe is
 * shown as text.
 */
public class InlineImageHandler implements LinkHandler {

    public LinkType getLinkType() {
        return LinkType.IMAGE;
    }

    public String handleLink(WikiContext context, String realLink, String linkText) {
        context.storeLink(getLinkType(), realLink, linkText);

        if (!WikiTranslator.isSafeExternalLink(realLink)) {
            return linkText;
        }
        return "<img class=\"inline\" src=\"" + escapeAttribute(realLink) + "\" alt=\"" + escapeAttribute(linkText)
                + "\" />";
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
