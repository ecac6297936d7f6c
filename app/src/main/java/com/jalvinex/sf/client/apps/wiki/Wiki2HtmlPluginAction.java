/*
 * Loads a wiki page at the requested version, puts it in the request as "wikiPage", records it as
 * the referrer page in the wiki context, and forwards to "viewHtml" for rendering as HTML.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ItemPath;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Renders a wiki page as HTML.
 */
public class Wiki2HtmlPluginAction extends WikiAction {

    protected ActionForward protectedExecuteWikiAction(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response, ItemPath itemPath)
            throws NoSuchObjectException {

        // populateWikiPageVersions reads the requested version from the request, and that version
        // is passed to getWikiPage so the chosen revision is the one rendered.
        int wikiPageVersion = populateWikiPageVersions(request);
        WikiPageDO wikiPage = getWikiPage(request, getItemPath(), wikiPageVersion);
        request.setAttribute("wikiPage", wikiPage);
        // Set the referrer page name
        String referrerPageName = wikiPage.getName();
        // The referrer is set before forwarding, so it names this page while the HTML view
        // renders.
        GalroToWikiContext.setReferrerPageName(referrerPageName);
        return actionMapping.findForward("viewHtml");
    }
}
