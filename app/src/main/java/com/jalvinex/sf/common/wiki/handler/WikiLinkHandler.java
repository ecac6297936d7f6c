/*
 * Renders wiki page links for a project wiki. Outside a project the link is left as written, and
 * names that clean to nothing come back bracketed. All other links go through the base class with
 * view and create URLs under /sf/wiki/do.
 */
package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiContextImpl;
import com.jalvinex.sf.common.wiki.WikiUtil;

import java.io.UnsupportedEncodingException;

public class WikiLinkHandler extends AbstractWikiLinkHandler {

    public WikiLinkHandler() {
        super();
    }

    public boolean isLinkIgnored(WikiContext context, String realLink) {

        // The context is cast, so it must be a WikiContextImpl.
        if (((WikiContextImpl)context).getProjectPath() == null) {
            return true;
        } else {
            return false;
        }
    }


    public String handleLink(WikiContext context, String realLink, String linkText)
            throws UnsupportedEncodingException {
        String cleanedLink = WikiUtil.cleanLink(realLink);
        // '--' splits into no tokens on space and hyphen, so cleaning gives '' and the result is
        // '[--]'.
        if (cleanedLink.trim().length() == 0) {
            return "[" + realLink + "]";
        }
        return super.handleLink(context, realLink, linkText);
    }


    public String getUrl(WikiContext context, String operation, String link) {
        WikiContextImpl sfContext = (WikiContextImpl)context;

        if (sfContext.getProjectPath() == null) {
            return (link);
        }

        // The create URL passes the new name as pageName and the current page as referrerPageName.
        // The link arrives as produced by TextUtil.urlEncode in the base class.
        if ("edit".equals(operation)) {
            return new StringBuilder().append("/sf/wiki/do/createPage/").append(
                    sfContext.getWikiFolderPathString()).append("?").append("pageName").append("=").append(link).append(
                    "&").append("referrerPageName").append("=").append(context.getPageName()).toString();
        }
        return "/sf/wiki/do/viewPage/" + sfContext.getWikiFolderPathString() + "/" + link;
    }


}
