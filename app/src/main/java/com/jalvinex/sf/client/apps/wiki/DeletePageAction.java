/*
 * Deletes the current wiki page on a submitted request, refusing the two home pages. It loads the
 * page through the wiki service, reporting a permission failure as a missing page, and checks the
 * page name against "$ProjectHome" and "HomePage". It sets the project path and session key on the
 * JSPWiki context holder, then removes the page from the JSPWiki engine first and from the wiki
 * service second. Afterwards it forwards to the HomePage in the same folder; a refused delete
 * returns to the page itself, and a request that was not submitted gets a 405 message.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.wiki.service.WikiService;
import com.ecyrd.jspwiki.InternalWikiException;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Deletes a wiki page, unless it is one of the home pages.
 *
 * 
 */
public class DeletePageAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException {

        // If the form is not submitted, don't allow the delete
        if (this.isSubmitted()) {
            WikiService wikiService = ServiceUtil.getWikiService();
            ItemPath path = getItemPath();
            WikiPageKey wikipageKey = (WikiPageKey) getCoreService().getItemKey(path,
                    new UserSessionKey[] { getSessionKey() });

            WikiPageDO wikiPage = null;
            try {
                // A permission failure becomes NoSuchObjectException, so a page the user may not
                // read looks the same as one that does not exist.
                wikiPage = wikiService.getWikiPageData(wikipageKey, new UserSessionKey[] { getSessionKey() });
            } catch (PermissionDeniedException e) {
                throw new NoSuchObjectException(wikipageKey.getGuid());
            }

            // Exact name matches decide protection; both home pages are refused in the same way.
            boolean isProjectHomePage = "$ProjectHome".equals(wikiPage.getName());
            boolean isHomePage = "HomePage".equals(wikiPage.getName());

            ProjectPath projectPath = getProjectPath();
            // Set the context used by JSPWiki
            GalroToWikiContext.setProjectPath(projectPath);
            GalroToWikiContext.setSessionKey(getSessionKey());

            if (!isProjectHomePage && !isHomePage) {
                WikiEngine wikiEngine = WikiEngine.getInstance(getServlet().getServletConfig());
                try {
                    // The engine delete runs first; if it throws, the service delete is skipped,
                    // and a ProviderException surfaces as an unchecked RuntimeException.
                    wikiEngine.deletePage(wikiPage.getName());
                    wikiService.deleteWikiPage(wikipageKey, new UserSessionKey[] { getSessionKey() });
                } catch (ProviderException e) {
                    throw new RuntimeException(e);
                } catch (InternalWikiException e) {
                    throw e;
                } catch (PermissionDeniedException e) {
                    // Raised by the service delete, which runs after the engine delete has already
                    // finished.
                    throw new NoSuchObjectException(wikipageKey.getGuid());
                }

                SessionMessages.addSessionMessage(request, "deletePage.success");
                // After deletion the user goes to the "HomePage" item in the deleted page's
                // folder.
                ItemPath homePage = new ItemPath(wikiPage.getPath().getFolderPath(), "HomePage");
                return this.findForward(mapping, homePage, "view");
            } else {
                SessionMessages.addSessionMessage(request, "deletePage.cannotDeleteHomePages.error");
                return this.findForward(mapping, wikiPage.getPath(), "view");
            }
        } else {
            SessionMessages.addSessionMessage(request, "common", "error.405.message");
            // No item path is given, so this uses the one-argument forward with only the forward
            // name.
            return this.findForward(mapping, "view");
        }
    }
}
