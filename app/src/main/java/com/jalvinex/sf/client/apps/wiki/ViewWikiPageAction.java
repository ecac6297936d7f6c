/*
 * Prepares and forwards to the view of a single wiki page at the version the request asks for. The
 * shared WikiAction helpers load the page and fill in version and details attributes. This class
 * adds edit and delete permission flags, attachment and association counts, the attachment URL and
 * the referrer page name for wiki rendering. Any edit-form attributes still on the request are
 * removed before it forwards to "viewPage".
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Displays a wiki page.
 */
public class ViewWikiPageAction extends WikiAction {

    protected ActionForward protectedExecuteWikiAction(ActionMapping actionMapping, ActionForm actionForm,
                                                    HttpServletRequest request, HttpServletResponse response,
                                                    ItemPath itemPath) throws NoSuchObjectException {
        populateShowDetailsParam(request);
        // The version read from the request decides which revision getWikiPage loads.
        int wikiPageVersion = populateWikiPageVersions(request);
        WikiPageDO wikiPage = getWikiPage(request, getItemPath(), wikiPageVersion);
        setActionPageTitle(request, wikiPage);
        populateEditPermission(request, wikiPage);
        populateDeletePermission(request, wikiPage);
        // "-1" marks that this request is a view and not an edit that creates a new version.
        request.setAttribute("wikiPageNewVersion", "-1");
        ObjectUtil.setAttachmentAndAssociationCounts(request, wikiPage.getId());

        // Set the referrer page name
        String referrerPageName  =  wikiPage.getName();
        // Records the page being viewed as the referrer in the wiki context before the view
        // renders it.
        GalroToWikiContext.setReferrerPageName(referrerPageName);
        // pre-select a compare-radiobutton
        request.setAttribute("selectAction", "compare");

        // Remove the edit request attributes
        request.removeAttribute("changenote");
        // Removes the change note and edited text left by an edit request, so they do not reach
        // the view page.
        request.removeAttribute("_editedtext");
        populateAttachmentURL(request,(WikiPageKey)getItemKey());
        return actionMapping.findForward("viewPage");
    }

    /**
     * Edit permission on the page is required; for "$ProjectHome", project admin permission is
     * also required, so a page editor without admin gets false.
     */
    private void populateEditPermission(HttpServletRequest request, WikiPageDO wikiPage) {
        boolean isProjectHomePage = "$ProjectHome".equals(wikiPage.getName());
        boolean hasEditPermission = AccessControl.hasPermission(request, WikiPageType.CATEGORY_EDIT.EDIT,
                getItemPath());
        if (hasEditPermission && isProjectHomePage) {
            // Only users that have project admin permission can edit the ProjectHome page.
            hasEditPermission =
                    AccessControl.hasPermission(request, ProjectType.CATEGORY_ADMIN.ADMIN, getProjectPath());
        }
        request.setAttribute("editPermission", hasEditPermission);
    }

    /**
     * "HomePage" and "$ProjectHome" can never be deleted; any other page needs delete permission
     * on the page itself.
     */
    private void populateDeletePermission(HttpServletRequest request, WikiPageDO wikiPage) {
        boolean isProjectHomePage = "$ProjectHome".equals(wikiPage.getName());
        boolean isHomePage = "HomePage".equals(wikiPage.getName());
        boolean hasDeletePermission = !isHomePage && !isProjectHomePage;
        if (hasDeletePermission) {
            hasDeletePermission =
                    AccessControl.hasPermission(request, WikiPageType.CATEGORY_DELETE.DELETE, getItemPath());
        }
        request.setAttribute("deletePermission", hasDeletePermission);
    }
}
