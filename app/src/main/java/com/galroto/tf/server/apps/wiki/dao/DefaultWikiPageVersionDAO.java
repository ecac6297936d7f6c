/*
 * Persists wiki page versions, numbering each one and registering its content with the file
 * storage service. The single-argument create is the core path: it derives the version number,
 * stamps the creation date, persists the entity and, when a file key is present, creates a stored
 * file named after the page and number and records its id on the version. The many-argument create
 * only assembles a version from its parts and hands it to that method. Lookups query versions by
 * page, optionally by number, and deleteStoredFile removes a version's stored file while
 * tolerating one already gone.
 */
package com.galroto.tf.server.apps.wiki.dao;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.wiki.domain.WikiPage;
import com.galroto.tf.server.apps.wiki.domain.WikiPageVersion;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.StoredFileKey;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.Query;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class DefaultWikiPageVersionDAO extends BaseDAO<String, WikiPageVersion> implements WikiPageVersionDAO {

    public DefaultWikiPageVersionDAO() {
        super(WikiPageVersion.class);
    }

    // Create the wiki page version store the file using the file storage service
    @Override
    public WikiPageVersion create(WikiPageVersion wikiPageVersion) {
        final WikiPage wikiPage = wikiPageVersion.getWikiPage();
        final String wikiPageName = wikiPage.getName();
        final int versionNumber;
        // Numbering rule: an initial version of the page named HomePage that is not a copy gets 0,
        // any other initial version gets 1, and every later version is one above the page's
        // current latest, e.g. latest 3 gives 4.
        if (wikiPageVersion.isInitialVersion()) {
            if ("HomePage".equals(wikiPageName) && !wikiPageVersion.isCopy()) {
                versionNumber = 0;
            } else {
                versionNumber = 1;
            }
        } else {
            // A non-initial version needs a page whose latest version is set; otherwise this
            // throws NullPointerException.
            versionNumber = wikiPage.getLatestVersion().getVersionNumber() + 1;
        }
        wikiPageVersion.setVersionNumber(versionNumber);
        // Overwrites any creation date the caller set, so the recorded date is when this method
        // runs.
        wikiPageVersion.setDateVersionCreated(new java.util.Date());
        // Key and size are read here, but the stored file is created only after the version row is
        // persisted.
        final GuidKey fileKey = wikiPageVersion.getFileKey();
        final long fileSize = wikiPageVersion.getFileSize();
        super.create(wikiPageVersion);
        if (fileKey != null) {
            try {
                final FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
                // The stored file name joins page name and version number, e.g. page Intro at
                // version 2 gives Intro.2, and the content type is fixed as text/plain.
                final String fileName = wikiPageName + "." + versionNumber;
                final StoredFileDO storedFileDO = fileStorageService.createStoredFile(fileKey, fileName, "text/plain",
                        fileSize);
                wikiPageVersion.setStoredFileId(storedFileDO.getId().getGuid());
            } catch (ObjectAlreadyExistsException e) {
                throw new SfSystemException(e);
            }
        }
        return wikiPageVersion;
    }

    @Override
    public WikiPageVersion findByVersion(WikiPage wikiPage, int versionNumber) throws NoSuchObjectException {
        EntityManager entityManager = getEntityManager();
        Class entityClass = getEntityClass();
        // The JPQL entity name is taken from the entity class's simple name rather than written
        // out.
        Query query = entityManager.createQuery("SELECT o FROM " + entityClass.getSimpleName()
                + " o WHERE o.wikiPage = :wikiPage and o.versionNumber = :versionNumber");

        query.setParameter("wikiPage", wikiPage);
        query.setParameter("versionNumber", versionNumber);

        List<WikiPageVersion> result = query.getResultList();
        // Only exactly one match counts: zero matches, or more than one for the same page and
        // number, both end in NoSuchObjectException.
        if (result.size() == 1) {
            return result.get(0);
        }
        throw new NoSuchObjectException("Could not find wiki page version for " + wikiPage.getName()
                + " with version number " + versionNumber);
    }

    @Override
    public Collection<WikiPageVersion> findByWikiPage(WikiPage wikiPage) throws NoSuchObjectException {
        EntityManager entityManager = getEntityManager();
        Class entityClass = getEntityClass();
        Query query = entityManager.createQuery("SELECT o FROM " + entityClass.getSimpleName()
                + " o WHERE o.wikiPage = :wikiPage");

        query.setParameter("wikiPage", wikiPage);

        // When the page has no versions the empty list is returned as is rather than raising an
        // exception.
        List<WikiPageVersion> result = query.getResultList();

        return result;

    }

    @Override
    public WikiPageVersion create(WikiPage wikiPage, String name, String versionComment, GuidKey fileKey,
            String createdByUserId, long fileSize, boolean isInitialVersion, boolean isCopy) {
        WikiPageVersion wikiPageVersion = new WikiPageVersion();
        wikiPageVersion.setVersionComment(versionComment);
        // The key is not checked; a null key makes create persist the version without a stored
        // file.
        wikiPageVersion.setFileKey(fileKey);
        wikiPageVersion.setFileSize(fileSize);
        wikiPageVersion.setIsInitialVersion(isInitialVersion);
        wikiPageVersion.setIsCopy(isCopy);
        wikiPageVersion.setWikiPage(wikiPage);
        wikiPageVersion.setVersionCreatedBy(createdByUserId);

        // Numbering, date stamping and file storage all happen in the single-argument create.
        wikiPageVersion = this.create(wikiPageVersion);
        return wikiPageVersion;
    }

    @Override
    public void deleteStoredFile(WikiPageVersion wikiPageVersion) {
        final String storedFileId = wikiPageVersion.getStoredFileId();
        // A version with no stored file id has nothing to delete.
        if (storedFileId != null) {
            // A file that is already gone raises NoSuchObjectException, which is swallowed so
            // repeated deletes do not fail.
            try {
                final FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
                if (storedFileId != null) {
                    fileStorageService.deleteFile(new StoredFileKey(storedFileId));
                }
            } catch (NoSuchObjectException e) {
                // ignore
            }
        }
    }

}
