/*
 * Struts action that deletes the attachments selected in a list and then redirects back to the
 * page that submitted the list. For each selected key, it reads the attachment record, deletes the
 * record through the attachment service, and then deletes its stored file. When the current item
 * is a wiki page, it first deletes the wiki engine's copy, which is named by page name and file
 * name. The static wiki context is filled before the engine is fetched, so the engine's calls run
 * against this request, project and session.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for removing attachments.
 *
 * @see AbstractAction
 */
public class RemoveAttachmentsAction extends AbstractAction
{
    /**
     * Returns null once the redirect is sent, which tells Struts the response is already complete
     * and no forward should be followed.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, 
                                          ActionForm form, 
                                          HttpServletRequest request, 
                                          HttpServletResponse response)
        throws InvalidUrlException, NoSuchObjectException {

        // An unsubmitted request deletes nothing and goes straight to the redirect below.
        if (isSubmitted())
        {
            String requestURI = request.getRequestURI();
            try {
                // UTF-8 is always supported by Java, so the catch below is never reached in
                // practice; if it were, the raw undecoded URI would be kept.
                requestURI = URLDecoder.decode(requestURI,"UTF-8");
            }
            catch (UnsupportedEncodingException e) {}
            
            GalroToWikiContext.setRequestURI(requestURI);
            AttachmentService attachmentService = ServiceUtil.getAttachmentService();
            // Each selected item is an attachment key string; an empty selection skips both loops
            // and only redirects.
            String[] itemsToRemove = ListSelectUtil.getSelectedItems(request);
            AttachmentDO attachmentData = null;
            // if wiki, then perform removal from the wiki API too
            if (getItemKey() instanceof WikiPageKey)
            {
                GalroToWikiContext.setWikiItemPath(getItemPath());
                GalroToWikiContext.setProjectPath(getProjectPath());            
                GalroToWikiContext.setSessionKey(getSessionKey());
                GalroToWikiContext.setLocale(getLocale(request));
                WikiEngine wiki = WikiEngine.getInstance(getServlet().getServletConfig());
                WikiPageDO wikiDO = null;
                try
                {
                    // The page data is needed only for its name, which prefixes every wiki
                    // attachment name in the loop.
                    wikiDO = ServiceUtil.getWikiService().getWikiPageData(
                                (WikiPageKey)getItemKey(),
                                new UserSessionKey[] {getSessionKey()});
                }
                catch (PermissionDeniedException e)
                {
                    // A user who may not read the page gets the same error as for a missing page,
                    // carrying the page's guid.
                    throw new NoSuchObjectException(((WikiPageKey) getItemKey()).getGuid());
                }
                
                for (int i = 0; i < itemsToRemove.length; i++)
                {
                    // Get the file name from the attachmentService to construct
                    // the Wiki file name
                    AttachmentKey theKey = new AttachmentKey(itemsToRemove[i]);
                    // The record must be read before it is deleted, because its file name and
                    // stored file id are used after the service delete.
                    attachmentData = attachmentService.getAttachmentData(
                        getItemPath(), theKey, new UserSessionKey[] {getSessionKey()});
                    // The wiki engine names an attachment as page name, slash, file name; for
                    // example, page "Home" and file "a.png" give "Home/a.png".
                    String attachmentName = wikiDO.getName() + "/" + attachmentData.getFileName();
                    try
                    {
                        // Order per item: wiki copy, then service record, then stored file. A
                        // ProviderException stops the removal and is reported as a system error.
                        Attachment attachment = wiki.getAttachmentManager().getAttachmentInfo(attachmentName);
                        wiki.getAttachmentManager().deleteAttachment(attachment);
                        attachmentService.deleteAttachment(theKey, new UserSessionKey[] {getSessionKey()});
                        try {
                            // A stored file that is already gone is ignored, so the loop still
                            // goes on to the next item.
                            ServiceUtil.getFileStorageService().deleteFile(
                                    attachmentData.getStoredFileId(),
                                    new UserSessionKey[] {getSessionKey()});
                        }
                        catch (NoSuchObjectException e) {}                        
                    } catch (ProviderException e) {
                        throw new SfSystemException(e);
                    }
                }
            }
            else
            {
                // Non-wiki items skip the wiki engine: the record is read for its stored file id,
                // the record is deleted, and then the stored file is deleted.
                for (int i = 0; i < itemsToRemove.length; i++)
                {
                    AttachmentKey theKey = new AttachmentKey(itemsToRemove[i]);
                    attachmentData = attachmentService.getAttachmentData(
                            getItemPath(), theKey, new UserSessionKey[] {getSessionKey()});                    
                    attachmentService.deleteAttachment(theKey, new UserSessionKey[] {getSessionKey()});
                    try {
                        ServiceUtil.getFileStorageService().deleteFile(
                                attachmentData.getStoredFileId(),
                                new UserSessionKey[] {getSessionKey()});
                    }
                    catch (NoSuchObjectException e) {}
                }
            }
        }
        try
        {
            // The redirect target is the context path plus the submitter's URL, so the user
            // returns to the list they submitted from.
            response.sendRedirect(request.getContextPath() + ListSelectUtil.getSubmitterURL(request));
        }
        catch (IOException e)
        {
            // A failed redirect is rethrown as an unchecked system error because protectedExecute
            // does not declare IOException.
            throw new SfSystemException(e);
        }
        return null;
    }
}
