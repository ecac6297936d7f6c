/*
 * Loads the requested wiki page version and forwards to the "previewPage" view. Before forwarding
 * it places the page, the comment-required flag and the attachment URL on the request. No edited
 * text is read or saved here.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ItemPath;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows a preview of a wiki page.
 */
public class PreviewWikiPageAction extends WikiAction {

    /**
     * {@inheritDoc}
     *
     * @see WikiAction#protectedExecuteWikiAction
     */
    @Override
    protected ActionForward protectedExecuteWikiAction(ActionMapping actionMapping, ActionForm actionForm,
                                                       HttpServletRequest request, HttpServletResponse response, ItemPath itemPath)
        throws NoSuchObjectException {

        // Same version lookup as the edit action, so the preview shows the revision the editor
        // would load.
        int wikiPageVersion = populateWikiPageVersions(request);
        // Get the wiki page
        WikiPageDO wikiPage = getWikiPage(request, getItemPath(), wikiPageVersion);

        // Store the wiki page on the request.
        request.setAttribute("wikiPage", wikiPage);

        populateRequireComment(request);
        populateAttachmentURL(request, wikiPage.key());

        return actionMapping.findForward("previewPage");
    }
}
