/*
 * Enriches each row of a document list for one folder. It marks rows the current user monitors,
 * fills file name, MIME type and size from stored-file records, decides whether the row may be
 * downloaded, and replaces the stored version status key with its display string. The constructor
 * loads the monitored document ids and stored-file records for the folder once through a
 * CDI-provided DAO, so rows are matched in memory. The super-user and force-unlock permission
 * checks run only on the first row and are cached in fields for the rest.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.dataobject.storedfile.StoredFileData;
import com.galroto.tf.server.apps.document.dao.DefaultDocumentVersionDAO;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.docman.DocumentRow;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

public class DocumentListPostProcessor extends AbstractPostProcessor
{
    private UserKey mUserId;
    /**
     * Ids of documents in the folder that the current user monitors, compared with each row's id
     * as a string.
     */
    private List<String> mMonitDocKeys = new ArrayList();
    private List<StoredFileData> mFileStorageFields;
    /**
     * Maps a document version GUID to a three-element array of file name, MIME type and file size
     * as text; protectedProcessRow reads it back by those positions.
     */
    private Map mStoredFileMap;
    private boolean mIsSuperUser = false;
    private boolean mIsDocAdmin = false;
    /**
     * Guards the one-time permission lookup so later rows reuse mIsSuperUser and mIsDocAdmin
     * instead of calling the services again.
     */
    private boolean mIsPermCheckDone = false;

     public DocumentListPostProcessor(DocumentFolderKey folderId) {
         User userData = ServiceUtil.getAuthenticationService().getCurrentUserPOJO(new UserSessionKey[0]);
         mUserId = new UserKey(userData.getId());
         ServiceUtil.getDocumentService();
         // The DAO is obtained from the CDI container; the finally block destroys it, so the
         // instance is released even if one of the queries throws.
         Instance<DefaultDocumentVersionDAO> instance
                 = CDI.current().select(DefaultDocumentVersionDAO.class);
         DefaultDocumentVersionDAO defaultDocumentVersionDAO
                 = instance.get();
         try {
         mMonitDocKeys = defaultDocumentVersionDAO.findByUserIdAndFolderId(this.mUserId.getGuid(), folderId.getGuid());
         mFileStorageFields=defaultDocumentVersionDAO.findStoredFilesbyFolderId(folderId.getGuid());
         } finally {
             instance.destroy(defaultDocumentVersionDAO);
         }
         mStoredFileMap= new HashMap();
         // One entry per stored-file record keyed by version id; if two records share a version
         // id, the later one overwrites the earlier.
         for ( Iterator storedFileIterator = mFileStorageFields.iterator(); storedFileIterator.hasNext(); ) {
             StoredFileData dvd = (StoredFileData)storedFileIterator.next();
             String documentId = dvd.getDocumentVersionId();
             String fileName=dvd.getFileName();
             Long fileSize=dvd.getFileSize();
             String mimeType=dvd.getMimeType();
             mStoredFileMap.put(documentId,new String[]{fileName,mimeType,fileSize.toString()});
         }
    }

    public boolean protectedProcessRow(DataRow dataRow) {
        DocumentRow documentRow = (DocumentRow)dataRow;
        if (this.mMonitDocKeys.contains(documentRow.getId().toString())) {
            documentRow.setMonitoringUserId(this.mUserId);
        }
        if(mStoredFileMap.containsKey(documentRow.getVersionId().getGuid())){
        	String[] values=(String[])mStoredFileMap.get(documentRow.getVersionId().getGuid());
	        documentRow.setFileName(values[0]);
	        documentRow.setMimeType(values[1]);
	        // The size was stored as a string in the array and is parsed back to a Long here.
	        documentRow.setFileSize(Long.valueOf(values[2]));
        }
        
        // Permissions are checked once, on the first row
        if (!this.mIsPermCheckDone) {
            this.mIsSuperUser = ServiceUtil.getAuthenticationService().getCurrentUser().getIsSuperUser();
            if (!this.mIsSuperUser) {
                // The force-unlock permission is evaluated against the first row's item path and
                // reused for every later row; a super user skips the call, leaving mIsDocAdmin
                // false.
                ItemPath itemPath = documentRow.getItemPath();
                this.mIsDocAdmin = ServiceUtil.getAccessControlService().hasPermission(itemPath.getProjectPath(), DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK, itemPath, new UserSessionKey[0]);
            }

            this.mIsPermCheckDone = true;
        }

        // Download is blocked only when every condition holds. For example, for a non-super user
        // on a row locked by someone else with download restricted, the row stays downloadable if
        // force unlock is allowed and the user is a document admin. It is blocked if either of
        // those last two is false.
        boolean isDownloadRestricted = !this.mIsSuperUser && documentRow.getLockedBy() != null && documentRow.getDownloadRestricted() && !documentRow.getLockedBy().equals(this.mUserId) && (!documentRow.getAllowForceUnlock() || !this.mIsDocAdmin);
        documentRow.setCanDownload(!isDownloadRestricted);

        try {
            // The version status column arrives as a field value id and is replaced by that
            // value's display string; a missing value becomes an unchecked SfSystemException
            // rather than a skipped row.
            String version = ServiceUtil.getFieldService().getFieldValueString(new FieldValueKey(documentRow.getVersionStatus()), new UserSessionKey[0]);
            documentRow.setVersionStatus(version);
            return true;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
}
