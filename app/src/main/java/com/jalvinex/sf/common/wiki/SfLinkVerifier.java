/*
 * Checks whether wiki pages and attachments referenced from one page exist, by asking the wiki
 * service under the caller's session. The constructor fetches the existing referenced page names
 * once, and linkExists answers from that set alone. attachmentExists fetches each page's
 * attachment list on first use and caches it for later calls. Permission failures from the service
 * are rethrown as unchecked system exceptions.
 */
package com.jalvinex.sf.common.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Class used to check if links to wiki pages exist.
 * 
 * 
 */
public class SfLinkVerifier implements LinkVerifier
{
    /**
     * Empty set when the page has no id, so every linkExists call then returns false.
     */
    private Collection mExistingPageNames;

    private UserSessionKey mSessionKey;

    private ProjectKey mProjectKey;

    /**
     * Page name (first path segment) to that page's attachment collection; entries are never
     * removed, so the map grows with each distinct page name asked about.
     */
    private Map mLoadedAttachmentPage = new HashMap();

    public SfLinkVerifier(UserSessionKey sessionKey, WikiPageDO wikiPageData)
    {
        mSessionKey = sessionKey;
        mProjectKey = wikiPageData.getProjectId();
        if (wikiPageData.getId() != null)
        {
            try
            {
                mExistingPageNames = ServiceUtil.getWikiService()
                        .getReferencedExistingPageNames(wikiPageData.key(), new UserSessionKey[]{sessionKey});
            }
            catch (PermissionDeniedException e)
            {
                throw new SfSystemException(e);
            }
        }
        else
        {
            mExistingPageNames = new HashSet();
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    public boolean linkExists(WikiContext wikiContext, String linkName)
    {
        return mExistingPageNames.contains(linkName);
    }

    /**
     * CTF checks to see if an attachment exists.
     * 
     * @param attachmentLink identifier of the attachment link
     * @return <code>true</code> if the link exists, <code>false</code> if it does not.
     */
    public boolean attachmentExists(String attachmentLink)
    {
        String[] parts = attachmentLink.split("/");

        // With no project key every attachment reports missing. For "Home/pic.png" the split gives
        // ["Home", "pic.png"], so the page looked up is "Home".
        if (mProjectKey != null && parts.length > 0)
        {
            String pageName = parts[0];

            if (!mLoadedAttachmentPage.containsKey(pageName))
            {
                Collection attachments = null;
                try
                {

                    attachments = ServiceUtil.getWikiService().getAllPageAttachments(mProjectKey, pageName,
                            new UserSessionKey[]{mSessionKey});

                }
                catch (PermissionDeniedException e)
                {
                    throw new SfSystemException(e);
                }
                // Cached so later links to the same page skip the service call.
                mLoadedAttachmentPage.put(pageName, attachments);
            }
            // check if attachment exists
            Collection pageAttachments = (Collection) mLoadedAttachmentPage.get(pageName);
            // The whole link string, not just the part after the slash, must be in the collection,
            // e.g. "Home/pic.png" itself.
            return pageAttachments.contains(attachmentLink);
        }
        return false;
    }
}
