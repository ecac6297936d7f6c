/*
 * Prepares a two-version comparison view like the compare action, but reads both version texts
 * from the JSPWiki engine instead of the wiki service. The main method sets the editor preference,
 * details flag, edit permission and version attributes through inherited helpers, loads the page
 * and puts the empty comparison container on the request. populateRawWikiText then reads the page
 * and the two version numbers back from request attributes, so it must run after they are set, and
 * publishes both texts for "comparePage".
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.ecyrd.jspwiki.WikiEngine;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.WikiPageType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action that gets the contents of two versions of a wiki page for comparison.
 * 
 * 
 */
public class DiffWikiPageAction extends WikiAction {

    /** {@inheritDoc} */
    @Override
    protected ActionForward protectedExecuteWikiAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response, ItemPath itemPath)
            throws NoSuchObjectException {
        adjustEditorPreference(request);
        populateShowDetailsParam(request);

        // Unlike the compare action, the project home page gets no extra admin check here.
        boolean hasEditPermission = AccessControl.hasPermission(request, WikiPageType.CATEGORY_EDIT.EDIT,
                getItemPath());
        request.setAttribute("editPermission", Boolean.valueOf(hasEditPermission));

        int wikiPageVersion = populateWikiPageVersions(request);
        WikiPageDO wikiPage = getWikiPage(request, getItemPath(), wikiPageVersion);
        // Fills in the page's item version when the attribute is missing or holds the literal
        // string "null".
        if ((request.getAttribute("wikiUpdatingItemVersion") == null)
                || ("null".equals((String) request.getAttribute("wikiUpdatingItemVersion")))) {
            request.setAttribute("wikiUpdatingItemVersion", Integer.toString(wikiPage.getVersion()));
        }
        request.setAttribute("selectAction", "compare");
        request
                .setAttribute(
                        "translatedPage",
                        "<div class='ItemDetailContainerCell'  name='comparisonResult' id='comparisonResult'></div>");
        request.setAttribute("wikiPage", wikiPage);
        populateAttachmentURL(request, wikiPage.key());
        // Must follow setting "wikiPage" and the version attributes, because it reads them back
        // from the request.
        populateRawWikiText(request);
        populateRequireComment(request);
        return mapping.findForward("comparePage");
    }

    /**
     * Gives raw Wiki markup text for a Wiki page
     */
    private void populateRawWikiText(HttpServletRequest request) {
        WikiEngine wiki = WikiEngine.getInstance(getServlet().getServletConfig());
        WikiPageDO wikiPage = (WikiPageDO) request.getAttribute("wikiPage");
        int version = -1;
        // The "version" attribute must already hold a numeric string such as "-1" or "3"; null or
        // non-numeric text makes Integer.parseInt throw NumberFormatException.
        String versionStr = (String) request.getAttribute("version");
        version = Integer.parseInt(versionStr);
        // Text is fetched by page name and version number from the engine.
        String firstVersion = wiki.getPureText(wikiPage.getName(), version);

        String wikiPageNewVersionStr = (String) request.getAttribute("wikiPageNewVersion");
        int wikiPageNewVersion = -1;
        // Same precondition for "wikiPageNewVersion", which selects the second text.
        wikiPageNewVersion = Integer.parseInt(wikiPageNewVersionStr);
        String secondVersion = wiki.getPureText(wikiPage.getName(), wikiPageNewVersion);
        request.setAttribute("firstVersion", firstVersion);
        request.setAttribute("secondVersion", secondVersion);
        // As in the compare action, the editable text is the second version.
        request.setAttribute("editablePage", secondVersion);
    }
}
