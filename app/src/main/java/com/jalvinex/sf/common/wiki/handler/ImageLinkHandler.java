/*
 * Renders an image link as an anchor around an inline image. The link text serves as both the href
 * and the alt text, and realLink is the image source; all of them are escaped for attributes. The
 * link is recorded in the context before the markup is built.
 */
package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.WikiContext;

public class ImageLinkHandler implements LinkHandler {

    public LinkType getLinkType() {
        return LinkType.IMAGELINK;
    }


    public String handleLink(WikiContext context, String realLink, String linkText) {
        context.storeLink(getLinkType(), realLink, linkText);

        String attrText = escapeAttribute(linkText);
        return "<a href=\"" + attrText + "\"><img class=\"inline\" src=\"" + escapeAttribute(realLink) + "\" alt=\""
                + attrText + "\"/></a>";
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
