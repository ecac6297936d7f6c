/*
 * Renders an attachment link. The link is first recorded with the context; then the context is
 * asked whether the attachment exists, giving either the bare link text or an anchor to the
 * attachment's URL.
 */
package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.WikiContext;

/**
 * Handles links to page attachments ("Page/file"). A missing attachment is shown as the link text.
 */
public class AttachmentLinkHandler implements LinkHandler {

    public LinkType getLinkType() {
        return LinkType.ATTACHMENT;
    }

    public String handleLink(WikiContext context, String realLink, String linkText) {
        context.storeLink(getLinkType(), realLink, linkText);

        if (!context.attachmentExists(realLink)) {
            return linkText;
        }
        return "<a class=\"attachment\" href=\"" + escapeAttribute(context.getAttachmentURL(realLink)) + "\">"
                + linkText + "</a>";
    }

    /**
     * Replaces only double quotes and angle brackets; ampersands stay as written, and null passes
     * through as null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
