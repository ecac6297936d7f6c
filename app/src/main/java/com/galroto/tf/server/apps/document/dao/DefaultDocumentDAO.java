/*
 * Persists documents together with their first version and keeps the two linked in both
 * directions. The public create builds the Document and may lock it to the current user. It then
 * builds version 1, which registers any uploaded file with the file storage service, and persists
 * both through create(Document, DocumentVersion). Last, it attaches the document to its folder as
 * an item extension through the core service. Deleting soft-flags versions and removes their
 * files, and the rest pages through a folder's documents or nulls the indexed fields.
 */
package com.galroto.tf.server.apps.document.dao;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.document.domain.Document;
import com.galroto.tf.server.apps.document.domain.DocumentVersion;
import com.jalvinex.sf.server.common.DataSource;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

/**
 * Default DAO for {@link Document} objects
 *
 */
@Dependent
public class DefaultDocumentDAO extends BaseDAO<String, Document> {

    protected final String className = getClass().getName();

    public DefaultDocumentDAO() {
        // The entity class goes to BaseDAO; because the one-argument create is rejected below,
        // this class persists documents only through the super.create call inside create(Document,
        // DocumentVersion).
        super(Document.class);
    }

    public Document create(Folder folderPath, String title, String description, String versionComment, Locale locale,
                           String mimeType, String fileName, GuidKey fileKey, long fileSize,
                           String fileUrl, String status, boolean createLocked, boolean isDownloadRestricted, boolean allowForceUnlock) {

        Document document = new Document(title, description, locale);
        assert (document != null) : "Document to create can't be null";
        // A lock is recorded only when createLocked is true; if no creating user is found, the
        // lock field is set to null, so the document still ends up unlocked.
        if (createLocked) {
            User createdBy = createdByUserPOJO();
            document.setLockedBy(createdBy == null ? null : createdBy.getId());
        }
        document.setDownloadRestricted(isDownloadRestricted);
        document.setAllowForceUnlock(allowForceUnlock);

        // fileKey may be null, in which case the version carries no stored file id.
        DocumentVersion documentVersion = createDocumentVersion(document, versionComment, mimeType, fileName, fileKey, fileSize,
                                                                fileUrl, status);
        // Rebinds document to the instance returned by the persisting create, so the folder
        // registration and the return value use that instance.
        document = create(document, documentVersion);
        // Runs after persisting because the item extension is keyed by the document id; it places
        // the document in folderPath under title.
        postCreate(document, folderPath, title);
        // Oracle needs the pending changes flushed right away
        String dbType = DataSource.getDatabaseType();
        // Any other database type skips this flush.
        if ("Oracle".equals(dbType)) {
            getEntityManager().flush();
        }
        return document;
    }

    /**
     * Builds the first version without persisting it; the caller persists it together with the
     * document, and the number is always 1.
     */
    private DocumentVersion createDocumentVersion(Document document, String versionComment, String mimeType, String filename,
                                                  GuidKey fileKey, long fileSize, String fileUrl, String status) {
        DocumentVersion documentVersion = new DocumentVersion(versionComment, status, fileUrl);
        /*
         * Create a new version whenever the doc gets created.
         */
        documentVersion.setVersionNumber(1);
        // With a file key, a stored-file record is created in file storage and its GUID kept on
        // the version; if the record already exists, the checked exception is rethrown unchecked
        // as SfSystemException, which aborts document creation.
        if (fileKey != null) {
            try {
                FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
                StoredFileDO storedFileData = fileStorageService.createStoredFile(fileKey, filename, mimeType,
                        fileSize, new UserSessionKey[0]);
                documentVersion.setStoredFileId(storedFileData.getId().getGuid());
            } catch (ObjectAlreadyExistsException e) {
                throw new SfSystemException(e);
            }

        }

        documentVersion.setDocument(document);
        User createdBy = createdByUserPOJO();
        documentVersion.setVersionCreatedBy(createdBy == null ? null : createdBy.getId());
        // Fills versionDeletedBy with the surrogate id of the user from getNobodyUserPOJO, so the
        // field holds a value before any deletion; deleteStoredFiles overwrites it when a deleting
        // user is known.
        documentVersion.setVersionDeletedBy(
                ServiceUtil.getUserService().getNobodyUserPOJO(new UserSessionKey[0]).getSurrogateId());
        return documentVersion;
    }

    /**
     * Wires the version both ways and points both current and latest at it before persisting, so a
     * fresh document has one version that is both current and latest.
     */
    public Document create(Document document, DocumentVersion documentVersion) {
        assert (document != null) : "Document to create can't be null";
        assert (documentVersion != null) : "DocumentVersion to create can't be null";
        documentVersion.setDocument(document);
        document.setCurrentVersion(documentVersion);
        document.setLatestVersion(documentVersion);
        document = super.create(document);
        return document;
    }

    private void postCreate() {

    }

    /**
     * A Document object cannot be created without a DocumentVersion object;
     * use create(Document, DocumentVersion) instead.
     */
    @Override
    public Document create(Document document) {
        throw new UnsupportedOperationException("Method unsupported for DefaultDocumentDAO");
    }

    /**
     * Needs the persisted document, because DocumentKey is built from its id.
     */
    private void postCreate(Document document, Folder folder, String title) {
        CoreService coreService = ServiceUtil.getCoreService();
        coreService.createItemExtension(new DocumentKey(document.getId()), folder, title);
    }

    /**
     * Moves both the current and the latest pointer to documentVersion together; this method
     * cannot change just one of them.
     */
    public void update(Document document, DocumentVersion documentVersion) {
        assert (document != null) : "Document to create can't be null";
        assert (documentVersion != null) : "DocumentVersion to create can't be null";
        document.setCurrentVersion(documentVersion);
        document.setLatestVersion(documentVersion);
        documentVersion.setDocument(document);
        super.update(document);
    }

    /**
     * Soft-deletes every version and removes its stored file. Versions already flagged deleted are
     * skipped entirely, so repeat calls neither delete files twice nor overwrite the first
     * deletion date. The file goes before the flag is set: if storage reports it missing,
     * SfSystemException stops the loop, leaving that version and later ones unflagged while
     * earlier ones stay flagged.
     */
    public void deleteStoredFiles(Document document) {
        // first get the Document Versions
        Collection<DocumentVersion> versions = document.getDocumentVersions();
        FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
        User deletedBy = createdByUserPOJO();
        for (DocumentVersion documentVersion : versions) {
            try {
                if (documentVersion.getStoredFileId() != null && !documentVersion.getIsVersionDeleted()) {
                    fileStorageService.deleteFile(new StoredFileKey(documentVersion.getStoredFileId()),
                            new UserSessionKey[0]);
                }
                if (!documentVersion.getIsVersionDeleted()) {
                    documentVersion.setDateVersionDeleted(getCurrentDate());
                    documentVersion.setIsVersionDeleted(true);
                    // With no current user, versionDeletedBy keeps the value set at creation.
                    if (deletedBy != null) {
                        documentVersion.setVersionDeletedBy(deletedBy.getSurrogateId());
                    }
                }
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }

    }

    /**
     * Paging applies after the named query's filter: offset 20 with max 10 yields at most the 21st
     * to 30th matches, in the order the query defines; the raw Collection holds Document
     * instances.
     */
    public Collection findDocsbyPath(String projectPath, String folderPath, int offset, int max) {
        TypedQuery<Document> query = getEntityManager().createNamedQuery("Document.findDocumentsInFolder", Document.class);
        query.setParameter("projectPath", projectPath);
        query.setParameter("folderPath", folderPath);
        return query.setFirstResult(offset).setMaxResults(max).getResultList();
    }

    /**
     * Clears all flex field references of the document.
     * @param doc the document whose flex fields are cleared
     */

    public void clearFlexFields(Document doc) {
        // Covers three groups of thirty setters, indexes 0 to 29 in each; call order does not
        // matter since every call writes null, and any new indexed field needs its own line here.
        doc.setText2(null);
        doc.setText1(null);
        doc.setText3(null);
        doc.setText4(null);
        doc.setText5(null);
        doc.setText6(null);
        doc.setText0(null);
        doc.setText7(null);
        doc.setText8(null);
        doc.setText9(null);
        doc.setText10(null);
        doc.setText11(null);
        doc.setText12(null);
        doc.setText13(null);
        doc.setText14(null);
        doc.setText15(null);
        doc.setText16(null);
        doc.setText17(null);
        doc.setText18(null);
        doc.setText19(null);
        doc.setText20(null);
        doc.setText21(null);
        doc.setText22(null);
        doc.setText23(null);
        doc.setText24(null);
        doc.setText25(null);
        doc.setText26(null);
        doc.setText27(null);
        doc.setText28(null);
        doc.setText29(null);

        doc.setFv0(null);
        doc.setFv1(null);
        doc.setFv2(null);
        doc.setFv3(null);
        doc.setFv4(null);
        doc.setFv5(null);
        doc.setFv6(null);
        doc.setFv7(null);
        doc.setFv8(null);
        doc.setFv9(null);
        doc.setFv10(null);
        doc.setFv11(null);
        doc.setFv12(null);
        doc.setFv13(null);
        doc.setFv14(null);
        doc.setFv15(null);
        doc.setFv16(null);
        doc.setFv17(null);
        doc.setFv18(null);
        doc.setFv19(null);
        doc.setFv20(null);
        doc.setFv21(null);
        doc.setFv22(null);
        doc.setFv23(null);
        doc.setFv24(null);
        doc.setFv25(null);
        doc.setFv26(null);
        doc.setFv27(null);
        doc.setFv28(null);
        doc.setFv29(null);

        doc.setD0(null);
        doc.setD1(null);
        doc.setD2(null);
        doc.setD3(null);
        doc.setD4(null);
        doc.setD5(null);
        doc.setD6(null);
        doc.setD7(null);
        doc.setD8(null);
        doc.setD9(null);
        doc.setD10(null);
        doc.setD11(null);
        doc.setD12(null);
        doc.setD13(null);
        doc.setD14(null);
        doc.setD15(null);
        doc.setD16(null);
        doc.setD17(null);
        doc.setD18(null);
        doc.setD19(null);
        doc.setD20(null);
        doc.setD21(null);
        doc.setD22(null);
        doc.setD23(null);
        doc.setD24(null);
        doc.setD25(null);
        doc.setD26(null);
        doc.setD27(null);
        doc.setD28(null);
        doc.setD29(null);
    }
}
