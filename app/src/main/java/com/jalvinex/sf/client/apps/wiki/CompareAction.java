/*
 * Builds the data for a side-by-side comparison of two versions of a wiki page and forwards to the
 * "comparePage" view. It resolves the current item path to a page key and reads the two version
 * numbers from the request, where a missing number means the latest version. It then loads both
 * versions through the wiki service and puts their sources, the edit permission, the version
 * numbers to update against, the editor box height and an add-attachment URL on the request. The
 * comparison itself is not computed here: the page gets an empty "comparisonResult" container next
 * to both sources. Two session attributes carry the show-details choice and the editor height
 * across requests.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.wiki.service.WikiService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.wiki.SfLinkVerifier;
import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiContextImpl;
import com.jalvinex.sf.common.wiki.WikiEngine;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageType;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action that compares the contents of two versions of a wiki page.
 * 
 * 
 */
public class CompareAction extends AbstractAction {

    /**
     * String form of the "latest version" marker; it matches the int -1 that is passed to the wiki
     * service when no version is given.
     */
    public static final String WIKI_PAGE_LATEST_VERSION = "-1";

    /**
     * Session key under which the last "showDetails" choice is kept, so later requests reuse it
     * when the parameter is absent.
     */
    private static final String SHOW_DETAILS_KEY = "WikiShowPageDetails";

    /**
     * Session key holding the editor box height as a String; this action only reads it.
     */
    private static final String TEXT_AREA_HEIGHT_KEY = "wikiEditBoxHeight";

    /**
     * Height used when the session holds no value, giving an "editBoxHeight" attribute of "30".
     */
    private static final int DEFAULT_TEXT_AREA_HEIGHT = 30;

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException {

        ItemPath path = getItemPath();
        // The cast assumes the current item path names a wiki page; the same key is used for both
        // version loads.
        WikiPageKey wikipageKey = (WikiPageKey) getCoreService().getItemKey(path,
                new UserSessionKey[] { getSessionKey() });

        String version = request.getParameter("version");
        String secondVersion = request.getParameter("wikiPageNewVersion");

        int wikiPageVersion;
        // A missing or empty "version" means the latest version, so both the int and the echoed
        // string become the -1 marker; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (StringUtil.isEmpty(version)) {
            wikiPageVersion = -1;
            version = WIKI_PAGE_LATEST_VERSION;
        } else {
            wikiPageVersion = Integer.parseInt(version);
        }

        int wikiPageNewVersion;
        // Same rule for the second version: with no "wikiPageNewVersion" the comparison runs
        // against the latest page, for example version 3 versus -1.
        if (StringUtil.isEmpty(secondVersion)) {
            wikiPageNewVersion = -1;
            secondVersion = WIKI_PAGE_LATEST_VERSION;
        } else {
            wikiPageNewVersion = Integer.parseInt(secondVersion);
        }

        // The normalized strings are echoed back, so the view sees "-1" instead of null when a
        // parameter was omitted.
        request.setAttribute("version", version);
        request.setAttribute("wikiPageNewVersion", secondVersion);
        WikiService wikiService = ServiceUtil.getWikiService();
        // Get the Wiki page
        WikiPageDO wikiPage;
        WikiPageDO wikiNewPage;
        try {
            // Both loads share one try block, so a permission failure on either version is
            // reported as NoSuchObjectException with the page guid, the same outcome as a missing
            // page.
            wikiPage = wikiService.getWikiPageData(wikipageKey, wikiPageVersion,
                    new UserSessionKey[] { getSessionKey() });
            wikiNewPage = wikiService.getWikiPageData(wikipageKey, wikiPageNewVersion,
                    new UserSessionKey[] { getSessionKey() });
        } catch (PermissionDeniedException e) {
            throw new NoSuchObjectException(wikipageKey.getGuid());
        }

        // The updating-version block below sets this attribute again in both of its branches.
        request.setAttribute("wikiUpdatingItemVersion", Integer.toString(wikiPage.getVersion()));

        String firstVersion = WikiHelper.getWikiPageSource(getSessionKey(), wikiPage);
        String secondVersionPage = WikiHelper.getWikiPageSource(getSessionKey(), wikiNewPage);

        String showDetailsParam = request.getParameter("showDetails");
        // Stored only when the parameter is present; Boolean.valueOf gives true only for "true" in
        // any letter case, so any other value stores false.
        if (showDetailsParam != null) {
            request.getSession().setAttribute(SHOW_DETAILS_KEY, Boolean.valueOf(showDetailsParam));
        }

        // Edit permission is checked on this page's own item path.
        boolean hasEditPermission = AccessControl.hasPermission(request, WikiPageType.CATEGORY_EDIT.EDIT,
                getItemPath());
        String wikiUpdatingPageVersion = request.getParameter("wikiUpdatingPageVersion");
        String wikiUpdatingItemVersion = request.getParameter("wikiUpdatingItemVersion");
        // An empty "wikiUpdatingPageVersion" means no edit is in progress, so the numbers come
        // from the first loaded version; otherwise the submitted numbers are passed through
        // unchanged.
        if (StringUtil.isEmpty(wikiUpdatingPageVersion)) {
            // Take the version numbers from the loaded page
            request.setAttribute("wikiUpdatingPageVersion", Integer.toString(wikiPage
                    .getWikiPageVersion()));
            request.setAttribute("wikiUpdatingItemVersion", Integer.toString(wikiPage.getVersion()));
        } else {
            // Pass the submitted version numbers on to the request attributes
            request.setAttribute("wikiUpdatingPageVersion", wikiUpdatingPageVersion);
            request.setAttribute("wikiUpdatingItemVersion", wikiUpdatingItemVersion);
        }

        // The project home page additionally requires project admin permission to be edited
        boolean isProjectHomePage = "$ProjectHome".equals(wikiPage.getName());
        // The admin check runs only when edit permission is already granted, so the result is edit
        // AND project admin for the project home page.
        if (isProjectHomePage && hasEditPermission) {
            hasEditPermission = AccessControl.hasPermission(request, ProjectType.CATEGORY_ADMIN.ADMIN,
                    getProjectPath());
        }

        // Reflects the session value, which stays null until some request has sent "showDetails".
        request.setAttribute("showDetails", request.getSession().getAttribute(SHOW_DETAILS_KEY));

        WikiContext context = new WikiContextImpl(new WikiEngine(), this.getProjectPath(), path
                .getItemName());
        context.setLinkVerifier(new SfLinkVerifier(getSessionKey(), wikiPage));

        // The comparison result starts out as an empty container
        request.setAttribute("wikiPage", wikiPage);
        // Marks "compare" as the selected action, and the translated page is only the empty
        // container that the comparison result is placed into.
        request.setAttribute("selectAction", "compare");
        request
                .setAttribute(
                        "translatedPage",
                        "<div class='ItemDetailContainerCell'  name='comparisonResult' id='comparisonResult'></div>");
        // "firstVersion" is the page loaded from "version" and "secondVersion" the one from
        // "wikiPageNewVersion"; the editable text is taken from the second.
        request.setAttribute("firstVersion", firstVersion);
        request.setAttribute("secondVersion", secondVersionPage);
        request.setAttribute("editablePage", secondVersionPage);

        request.setAttribute("editPermission", hasEditPermission);

        // Counts are looked up by the id of the first loaded version.
        ObjectUtil.setAttachmentAndAssociationCounts(request, wikiPage.getId());

        // Only fills in an empty tab when nothing earlier in the request has chosen one.
        if (request.getAttribute("selectedTab") == null) {
            request.setAttribute("selectedTab", "");
        }

        String boxHeight = (String) request.getSession().getAttribute(TEXT_AREA_HEIGHT_KEY);
        if (boxHeight == null) {
            boxHeight = Integer.toString(DEFAULT_TEXT_AREA_HEIGHT);
        }
        request.setAttribute("editBoxHeight", boxHeight);
        // The edit form on the compare page posts to the page-editing action.
        request.setAttribute("formAction", "editPage");

        request.setAttribute("pageName", path.getItemName());
        // The page source shown for editing is the first version's source.
        request.setAttribute("pageSource", firstVersion);

        // TreeMap keeps the query parameters in key order; here it holds only "objid", the page
        // guid.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("objid", wikipageKey.getGuid());
        // Builds the add-attachment URL for this page in a form usable from JavaScript, under
        // "/sf", "/wiki" and "/do/addAttachment".
        String objIDString = UiUtil.generateUrlForJavascript("/sf", "/wiki", "/do/addAttachment", null,
                params);
        request.setAttribute("objIDString", objIDString);

        return mapping.findForward("comparePage");
    }
}
