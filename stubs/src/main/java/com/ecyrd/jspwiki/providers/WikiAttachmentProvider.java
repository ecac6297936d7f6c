// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.providers;

import com.ecyrd.jspwiki.NoRequiredPropertyException;
import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.attachment.Attachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Store of page attachments. The engine creates the class named by jspwiki.attachmentProvider and
 * calls initialize with the engine's properties before any other method.
 */
public interface WikiAttachmentProvider {

    void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException;

    String getProviderInfo();

    void putAttachmentData(Attachment att, InputStream data) throws ProviderException, IOException;

    /**
     * @return the attachment's content; the caller closes the stream
     */
    InputStream getAttachmentData(Attachment att) throws ProviderException, IOException;

    Collection listAttachments(WikiPage page) throws ProviderException;

    Collection findAttachments(QueryItem[] query);

    List listAllChanged(Date timestamp) throws ProviderException;

    /**
     * @return the attachment of the page with that file name, or null if there is none
     */
    Attachment getAttachmentInfo(WikiPage page, String name, int version) throws ProviderException;

    List getVersionHistory(Attachment att);

    void deleteVersion(Attachment att) throws ProviderException;

    void deleteAttachment(Attachment att) throws ProviderException;

    void moveAttachmentsForPage(String oldParent, String newParent) throws ProviderException;
}
