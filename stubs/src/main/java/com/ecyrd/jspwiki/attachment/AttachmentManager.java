// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.attachment;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.ecyrd.jspwiki.providers.WikiAttachmentProvider;
import com.ecyrd.jspwiki.providers.WikiPageProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds, reads and deletes attachments through the engine's attachment provider. An attachment is
 * named "page/file"; a name without "/" belongs to the page of the context it is looked up in.
 */
public class AttachmentManager {

    private final WikiEngine mEngine;
    private final WikiAttachmentProvider mProvider;

    /**
     * @param provider the attachment provider, or null when attachments are not configured
     */
    public AttachmentManager(WikiEngine engine, WikiAttachmentProvider provider) {
        mEngine = engine;
        mProvider = provider;
    }

    /**
     * @param name the full name, "page/file"
     * @return the attachment, or null if there is no such page or attachment
     */
    public Attachment getAttachmentInfo(String name) throws ProviderException {
        return getAttachmentInfo(null, name);
    }

    /**
     * @param name "page/file", or a file name of the context's page
     * @return the attachment, or null if there is no such page or attachment
     */
    public Attachment getAttachmentInfo(WikiContext context, String name) throws ProviderException {
        if (mProvider == null || name == null) {
            return null;
        }
        String parentName;
        String fileName;
        int cut = name.lastIndexOf('/');
        if (cut >= 0) {
            parentName = name.substring(0, cut);
            fileName = name.substring(cut + 1);
        } else if (context != null && context.getPage() != null) {
            parentName = context.getPage().getName();
            fileName = name;
        } else {
            return null;
        }
        WikiPage parent = mEngine.getPage(parentName);
        if (parent == null) {
            return null;
        }
        return mProvider.getAttachmentInfo(parent, fileName, WikiPageProvider.LATEST_VERSION);
    }

    /**
     * @return the attachment's content; the caller closes the stream
     */
    public InputStream getAttachmentStream(Attachment att) throws ProviderException, IOException {
        if (mProvider == null) {
            throw new ProviderException("No attachment provider is configured");
        }
        return mProvider.getAttachmentData(att);
    }

    /**
     * Deletes the attachment; a null attachment (one that was not found) is ignored.
     */
    public void deleteAttachment(Attachment att) throws ProviderException {
        if (att == null) {
            return;
        }
        if (mProvider == null) {
            throw new ProviderException("No attachment provider is configured");
        }
        mProvider.deleteAttachment(att);
    }
}
