package com.jalvinex.sf.common.wiki.jspwiki;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.ecyrd.jspwiki.NoRequiredPropertyException;
import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.ecyrd.jspwiki.providers.WikiAttachmentProvider;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * JSPWiki attachment provider backed by CTF.  Attachments of a page are
 * listed through the CTF attachment service and cached on the WikiPage
 * under the "ATTACHMENT_LIST" attribute; attachment data is read from
 * the CTF file storage.
 */
public class GalroToWikiAttachmentProvider implements WikiAttachmentProvider {


	private Properties mProperties;
	private WikiEngine mWikiEngine;
	
	/**
	 * Removes the attachment specified by att from the page's cached attachment list.
	 */
	public void deleteAttachment(Attachment att) throws ProviderException {
		// Only the list cached on the page is changed; nothing is deleted in CTF. Every cached
		// entry equal to att is removed, so later lookups no longer find it.
		WikiPage page = mWikiEngine.getPage(att.getParentName());
		ArrayList<Attachment> attachmentList = 
			(page.getAttribute("ATTACHMENT_LIST") != null) ?
               (ArrayList)page.getAttribute("ATTACHMENT_LIST") : null;		
		if (attachmentList != null)
		{
			Iterator<Attachment> iterator = attachmentList.iterator();
			while (iterator.hasNext())
			{
				Attachment existingAttch = iterator.next();
				if (existingAttch.equals(att))
				{
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Deleting a specific version of an attachment is not supported;
	 * it throws a ProviderException.
	 */
	public void deleteVersion(Attachment att) throws ProviderException {
		throw new ProviderException("Deleting a version of the attachment not implemented. Use CTF's layer instead.");
	}

	public Collection findAttachments(QueryItem[] query) {
		//Attachment search is not supported.
		return new ArrayList(0);
	}

	public InputStream getAttachmentData(Attachment att)
			throws ProviderException, IOException {
		RawFileStorage fileStorage =
			ClientSideFileStorageFactory.getFileStorage(GalroToWikiContext.getSessionKey());
		// RAW_FILE_ID must hold a GuidKey set on the attachment. The caller owns the returned
		// stream and must close it.
		File attachmentData = fileStorage.fetchStoredFile((GuidKey) (att.getAttribute("RAW_FILE_ID")));
		return new FileInputStream(attachmentData);
	}

	public Attachment getAttachmentInfo(WikiPage page, String name, int version) throws ProviderException {
		ArrayList<Attachment> attachmentList = 
			(page.getAttribute("ATTACHMENT_LIST") != null) ? 
					(ArrayList)page.getAttribute("ATTACHMENT_LIST") : null;
        //If attachment information is not found within WikiPage object, then it's obtained
        //by querying listAttachments method.		
		if (attachmentList == null)
		{
			// This sets ATTACHMENT_LIST only when a CTF page is found, so the list can still be
			// null afterwards.
			listAttachments(page);
            //The attachment list is set on the Wiki page in listAttachments method above.
			attachmentList = (ArrayList)page.getAttribute("ATTACHMENT_LIST");
			if (attachmentList == null) {
				attachmentList = new ArrayList();
			}
		}
		for (Attachment attachment : attachmentList) {
			// The match is by file name only, so version is ignored and the first hit wins.
			if (attachment.getFileName().equals(name))
				return attachment;
		}
		
		return null;
	}

	public List getVersionHistory(Attachment att) {
		//Multiple versions are not supported.
		return null;
	}

	public List listAllChanged(Date timestamp) throws ProviderException {
		//Not supported; always an empty list.
		return new ArrayList();
	}

	public Collection listAttachments(WikiPage page) throws ProviderException {
		// A cached list is returned as a copy, so callers cannot change the cache through it. On a
		// fresh load, however, the returned list is the same object that gets cached.
		ArrayList<Attachment> attachmentList =
		    page.getAttribute("ATTACHMENT_LIST") != null ?
			new ArrayList<Attachment>((ArrayList)page.getAttribute("ATTACHMENT_LIST")) : null;
		
		if (attachmentList == null)
		{
			//Get the WikiPageDO, and get attachment that belongs to that
			//WikiPageDO from CTF
			WikiPageDO ctfWikiPage = GalroToWikiHelper.getCTFWikiPage(page);
			if (ctfWikiPage != null)
			{
                UserSessionKey sessionKey = GalroToWikiContext.getSessionKey();
	    		AttachmentService attachmentService = ServiceUtil.getAttachmentService();
                                
	    		//Get attachments from the specified WikiPageDO
	    		List<AttachmentData> attachments =
	    			attachmentService.listAttachments(ctfWikiPage.getId(), false,
                                new UserSessionKey[] {sessionKey});
	    		
	    		attachmentList = new ArrayList<Attachment>();
				for (AttachmentData row : attachments)
				{
					Attachment attachment = 
						GalroToWikiHelper.translateCTFWikiAttachmentToJSPWikiAttachment(mWikiEngine, page, row);
					attachmentList.add(attachment);
				}	
				// Only found pages are cached. When no CTF page exists, the empty result is
				// rebuilt on every call.
				page.setAttribute("ATTACHMENT_LIST", attachmentList);
			}
			else
			{
				// No CTF wiki page was found.
				attachmentList = new ArrayList<Attachment>();
			}					
		}
		
		return attachmentList;
	}

	public void moveAttachmentsForPage(String oldParent, String newParent) throws ProviderException {
		throw new ProviderException("Not implemented");
	}

	/**
	 * Storing attachment data is not supported by this provider;
	 * it throws a ProviderException.
	 */
	public void putAttachmentData(Attachment att, InputStream data)
			throws ProviderException, IOException {
		throw new ProviderException("Not implemented. Use CTF's implementation.");
	}

	/**
	 * Gets the WikiAttachmentProvider information that's implemented in
	 * CTF.
	 */
	public String getProviderInfo() {
		return "GalroTo Wiki Attachment Provider";
	}

	/**
	 * Stores the wiki engine and its properties.
	 */
	public void initialize(WikiEngine engine, Properties properties)
			throws NoRequiredPropertyException, IOException {
		this.mWikiEngine = engine;
		this.mProperties = properties;
	}

}
