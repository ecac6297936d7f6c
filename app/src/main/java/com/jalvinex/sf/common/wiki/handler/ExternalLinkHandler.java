package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.WikiContext;

import java.util.regex.Pattern;

/**
 * Handles links to external URLs, shown as a link with the link text.
 */
public class ExternalLinkHandler implements LinkHandler {

    /**
     * The URL schemes of external links; a link that does not start with one is shown as text.
     */
    private static final Pattern URL_START = Pattern
            .compile("^(?i)(?:(?:https?|ftp|news|rtsp|imap|nfs|pop|dav|smb|telnet)://|mailto:).*", Pattern.DOTALL);

    public LinkType getLinkType() {
        return LinkType.EXTERNAL;
    }

    public String handleLink(WikiContext context, String realLink, String linkText) {
        context.storeLink(getLinkType(), realLink, linkText);

        if (!URL_START.matcher(realLink).matches()) {
            return linkText;
        }
        String rel = context.getWikiEngine().isRelNoFollowUsed() ? " rel=\"nofollow\"" : "";
        return "<a class=\"external\"" + rel + " href=\"" + escapeAttribute(realLink) + "\">" + linkText + "</a>";
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
