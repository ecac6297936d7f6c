/*
 * Renders a wiki page link as HTML. The link name is normalized with WikiUtil.cleanLink and the
 * context decides whether that page exists. An existing page gets a view anchor; a missing one
 * gets a create anchor, or only the link text when the context is not wiki formatted. Subclasses
 * supply the URL through getUrl and can skip links by overriding isLinkIgnored. After rendering,
 * each handled link is recorded in the context under its cleaned name.
 */
package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.TextUtil;
import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiOperation;
import com.jalvinex.sf.common.wiki.WikiUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class AbstractWikiLinkHandler implements LinkHandler {

    public LinkType getLinkType() {
        return LinkType.WIKILINK;
    }


    public String handleLink(WikiContext context, String realLink, String linkText)
            throws UnsupportedEncodingException {

        // Ignored links come back unchanged and are not stored in the context.
        if (isLinkIgnored(context, realLink)) {
            return realLink;
        }

        StringBuffer sb = new StringBuffer();

        int hashMark;
        // For 'my page#Intro' the section is 'Intro' and the page part 'my page' cleans to
        // 'MyPage'. A page part that cleans to nothing is kept in brackets instead, and that
        // bracketed text is what the existence check and storeLink see.
        if ((hashMark = realLink.indexOf('#')) != -1) {
            String namedSection = realLink.substring(hashMark + 1);
            // Get local part
            realLink = realLink.substring(0, hashMark);
            String cleanedLink = WikiUtil.cleanLink(realLink);
            if (cleanedLink.trim().length() == 0) {
                realLink = "[" + realLink + "]";
            } else {
                realLink = cleanedLink;
            }

            if (context.linkExists(realLink)) {
                // URL encoding followed by the '%' to '_' swap turns 'Día' into 'D_C3_ADa', giving
                // 'section-D_C3_ADa-Intro'. Only pages that exist get a section fragment.
                String sectref = "section-" + URLEncoder.encode(realLink, "UTF-8") + "-" + namedSection;

                // Replace the percent signs of the encoded name so the
                // section reference can be used as a fragment identifier
                sectref = sectref.replace('%', '_');
                sb.append(makeReadLink(context, realLink, linkText, sectref));
            } else {
                sb.append(makeEditLink(context, realLink, linkText));
            }
        } else {
            realLink = WikiUtil.cleanLink(realLink);
            if (context.linkExists(realLink)) {
                sb.append(makeReadLink(context, realLink, linkText, null));
            } else {
                sb.append(makeEditLink(context, realLink, linkText));
            }
        }

        // The name stored is the one left after cleaning, so code that collects links sees
        // canonical page names rather than the text the author wrote.
        context.storeLink(getLinkType(), realLink, linkText);

        return sb.toString();
    }


    private String makeReadLink(WikiContext context, String realLink, String linkText, String section) {

        section = (section == null) ? "" : ("#" + escapeAttribute(section));
        return "<a class=\"wikipage\" href=\""
                + getUrl(context, WikiOperation.VIEW, TextUtil.urlEncode(realLink, context.getEncoding())) + section
                + "\">" + linkText + "</a>";
    }


    /**
     * When the context is not wiki formatted, a missing page renders as plain link text with no
     * anchor at all.
     */
    private String makeEditLink(WikiContext context, String realLink, String linkText) {
        if (context.isWikiFormatted()) {
            return "<a class=\"editpage\" title=\"" + "Create '" + escapeAttribute(realLink) + "'" + "\" href=\""
                    + getUrl(context, WikiOperation.EDIT, TextUtil.urlEncode(realLink, context.getEncoding())) + "\">"
                    + linkText + "</a>";
        } else {
            return linkText;
        }
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A default implementation, which never ignores links. Subclasses should override this method if they only want to
     * handle a subset of the links.
     * @param context
     * @param realLink
     * @return true if the link is to be ignored
     */
    public boolean isLinkIgnored(WikiContext context, String realLink) {
        return false;
    }

    /**
     * Returns the preferred URL to use in this context.
     */
    public abstract String getUrl(WikiContext context, String operation, String link);
}
