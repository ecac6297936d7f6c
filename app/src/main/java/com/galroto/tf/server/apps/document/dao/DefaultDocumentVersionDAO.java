/*
 * Creates, looks up and soft-deletes document versions. create numbers a new version either 1 or
 * one above the document's highest number, registers any uploaded file with file storage and
 * persists the version. The finders use a criteria query, JPQL, named queries or native SQL; the
 * JPQL strings take the entity name from getEntityClass, set by the constructor.
 * deleteDocumentVersions flags versions deleted and removes their stored files.
 */
package com.galroto.tf.server.apps.document.dao;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.dataobject.storedfile.StoredFileData;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.document.domain.Document;
import com.galroto.tf.server.apps.document.domain.DocumentVersion;
import com.galroto.tf.server.apps.document.domain.DocumentVersion_;
import com.google.common.base.Preconditions;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

/**
 * Default DAO for {@link DocumentVersion} class
 *
 *
 */
@Dependent
public class DefaultDocumentVersionDAO extends BaseDAO<String, DocumentVersion> {

    final protected String className = this.getClass().getName();

    public DefaultDocumentVersionDAO() {
        super(DocumentVersion.class);
    }

    /**
     * A non-initial version gets the maximum number over all the document's versions plus one; the
     * max query ignores the deleted flag, so with versions 1, 2 and 3, where 3 is deleted, the
     * next number is 4.
     */
    public DocumentVersion create(Document document, String versionComment, String mimeType, String filename, GuidKey fileKey,
                                  long fileSize, String storeFileURL, String status,
                                  boolean isInitialVersion) {
        DocumentVersion documentVersion = new DocumentVersion(versionComment, status, storeFileURL);
        assert ((documentVersion != null)) : "DocumentVersion to create can't be null";
        int versionNumber;
        if (isInitialVersion) {
            versionNumber = 1;
        } else {
            versionNumber = findMaxDocumentVersion(document);
            versionNumber++;
        }
        documentVersion.setVersionNumber(versionNumber);
        // Without a file key the version has no stored file id; an already existing stored-file
        // record aborts creation with SfSystemException.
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
        // Same initial versionDeletedBy value as for a document's first version;
        // deleteDocumentVersions replaces it when a current user exists.
        documentVersion.setVersionDeletedBy(
                ServiceUtil.getUserService().getNobodyUserPOJO(new UserSessionKey[0]).getSurrogateId());
        documentVersion = super.create(documentVersion);
        return documentVersion;
    }

    /**
     * Rejects a null document or version 0 with IllegalArgumentException before querying; the
     * match is on document and number only, so a soft-deleted version is still returned.
     */
    public DocumentVersion findDocumentVersion(Document document, int version) throws NoSuchObjectException {

        Preconditions.checkArgument(document != null, "Document to create can't be null");
        Preconditions.checkArgument(version != 0, "Version must be greater than 0");
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<DocumentVersion> criteria = cb.createQuery(DocumentVersion.class);
        Root<DocumentVersion> docVersion = criteria.from(DocumentVersion.class);
        criteria.select(docVersion).where(cb.and(
        cb.equal(docVersion.get(DocumentVersion_.document), document),
        cb.equal(docVersion.get(DocumentVersion_.versionNumber), version)));
        DocumentVersion versionObj;
        try {
            // An empty result becomes NoSuchObjectException below, naming the version number and
            // document id.
            versionObj = entityManager.createQuery(criteria).getSingleResult();
        } catch (NoResultException e) {
            versionObj = null;
        }
        if (versionObj == null) {
            throw new NoSuchObjectException("No document version for id " + version + " in document " + document.getId());
        }
        return versionObj;
    }

    /**
     * Yields the highest versionNumber among all rows for the document, deleted or not.
     */
    private Integer findMaxDocumentVersion(Document document) {
        Query query = entityManager.createQuery("SELECT max(o.versionNumber) FROM " + getEntityClass().getSimpleName() + " o " +
                                                     "WHERE o.document = :document");
        query.setParameter("document", document);
        return (Integer) query.getSingleResult();
    }

    /**
     * Unlike findDocumentVersion, this excludes soft-deleted versions.
     */
    public Collection<DocumentVersion> findDocumentVersions(Document document) {
        Query query = entityManager.createQuery("SELECT o FROM " + getEntityClass().getSimpleName() + " o " +
                                                     "WHERE o.document = :document and o.isVersionDeleted = FALSE ");
        query.setParameter("document", document);
        return query.getResultList();
    }

    /**
     * The result can be shorter than the list: asking for 1, 2 and 5, where 2 is deleted and 5
     * does not exist, returns only version 1.
     */
    public Collection<DocumentVersion> findDocumentVersions(Document document, List<Integer> versions) {
        Query query = entityManager.createQuery("SELECT o FROM " + getEntityClass().getSimpleName() + " o " +
                                                     "WHERE o.document = :document and o.versionNumber IN :versionNumber and o.isVersionDeleted = FALSE");
        query.setParameter("document", document);
        query.setParameter("versionNumber", versions);
        return query.getResultList();
    }



    /**
     * Returns strings, not entities; includeDeleted is bound to the named query's deleted
     * parameter.
     */
    public Collection<String> findDocumentIdsByStatus(String fieldId, String fieldValue, boolean includeDeleted) {
        TypedQuery<String> query = getEntityManager().createNamedQuery("DocumentVersion.findByStatus", String.class);
        query.setParameter("fieldId", fieldId);
        query.setParameter("fieldValue", fieldValue);
        query.setParameter("deleted", includeDeleted);
        return query.getResultList();
    }

    public List<String> findByUserIdAndFolderId(String userId, String folderId) {
    	Query query = getEntityManager().createNamedQuery("DocumentVersion.findByUserIdAndFolderId");
        query.setParameter("userId", userId);
        query.setParameter("folderId", folderId);
        return query.getResultList();
    }

    /**
     * Native SQL links a version to its stored file and, through the document and its item row, to
     * the folder; the column aliases must match the DocumentVersion.findByFolderIdResult mapping
     * that builds StoredFileData. Versions without a stored file drop out of the inner join, and
     * deleted versions are not filtered.
     */
    public List<StoredFileData> findStoredFilesbyFolderId(String folderId) {
        String queryString = " select document_version.id as documentVersionId, " +
                "        stored_file.mime_type as mimeType, " +
                "        stored_file.file_size as fileSize, " +
                "        stored_file.file_name as fileName " +
                " from   stored_file stored_file, " +
                "        item item, " +
                "        document document, " +
                "        document_version document_version " +
                " where  document_version.document_id = document.id and " +
                "        document.id = item.id and " +
                "        item.folder_id = :folderId and " +
                "        document_version.stored_file_id = stored_file.id";

        Query query = getEntityManager().createNativeQuery(queryString, "DocumentVersion.findByFolderIdResult");
        query.setParameter("folderId", folderId);
        return query.getResultList();
    }

    /**
     * Flags each version deleted with the current date and, when a current user exists, that user,
     * then deletes its stored file. Versions already flagged are processed again. A missing file
     * raises SfSystemException after that version was flagged, leaving later versions untouched.
     */
    public void deleteDocumentVersions(Collection<DocumentVersion> versionsToBeDeleted) {

        FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
        try {
            User deletedBy = createdByUserPOJO();
            for (DocumentVersion documentVersion : versionsToBeDeleted) {
                documentVersion.setDateVersionDeleted(getCurrentDate());
                documentVersion.setIsVersionDeleted(true);
                if (deletedBy != null) {
                    documentVersion.setVersionDeletedBy(deletedBy.getSurrogateId());
                }
                if (documentVersion.getStoredFileId() != null) {
                        fileStorageService.deleteFile(new StoredFileKey(documentVersion.getStoredFileId()),
                                new UserSessionKey[0]);
                }

            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    public void postCreate() {

    }
}
