/*
 * Stores an incoming mail message as a tree of MimePart rows linked to a post, and reads those
 * rows back as MimePartDO objects. archiveAttachments walks the message depth first: each part
 * gets a row before its children so they can point to its id, the first part that qualifies as
 * primary is marked as the message body, and other leaf parts are saved as files and attached to
 * the post, except children whose filename fails the upload check. Attachment files are matched by
 * decoded filename against the stored files the caller passes in, and are otherwise streamed into
 * raw file storage. Headers are kept as one newline-separated string and parsed back for lookups
 * by name.
 */
package com.galroto.ctf.discussion.ejb.impl;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.discussion.model.MimePart;
import com.galroto.ctf.discussion.repo.MimePartRepository;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.FilenameUtil;
import com.jalvinex.sf.server.apps.discussion.ListMimePartsQuery;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.discussion.MimePartDO;
import com.jalvinex.sf.server.services.discussion.MimePartList;
import com.jalvinex.sf.server.services.discussion.MimePartRow;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.MimePartKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.persistence.NoResultException;

@Dependent
public class MimePartHelperBean extends DiscussionHelperBean {
    @Inject
    MimePartRepository mimeRepo;

    @EJB
    FileStorageService fileStorageService;

    @EJB
    AttachmentService attachmentService;

    @Inject
    private Logger smLogger;
    /**
     * One instance is shared by all recursive archivePart calls for a message, so once a primary
     * part is found no later part can become primary.
     */
    class ArchivePartState {
        private boolean mPrimaryFound = false;

        boolean isPrimaryFound() {
            return mPrimaryFound;
        }

        void setPrimaryFound(boolean primaryFound) {
            mPrimaryFound = primaryFound;
        }
    }

    /**
     * Any failure, checked or not, is logged with the post key and rethrown as SfSystemException,
     * so the declared NoSuchObjectException never leaves this method.
     */
    public MimePartDO createMimePart(MimePartKey parentMimeKey, PostKey postKey,
            boolean isMultipart, boolean isPrimary, String header,
            String mimeType, StoredFileKey fileKey) throws NoSuchObjectException {
        try {
            MimePart mimePartLocal = mimeRepo.create(parentMimeKey, postKey, isMultipart,
                    isPrimary, header, mimeType, fileKey);
            return getMimePartData(mimePartLocal);
        } catch (Exception e) {
            smLogger.error("Error creating Mime Part for post: " + postKey);
            throw new SfSystemException(e);
        }

    }

    /**
     * Builds a data object from the row, turning each stored guid into a typed key only after the
     * object it refers to has been loaded.
     */
    public MimePartDO getMimePartData(MimePart mimePartLocal) {
        MimePartDO mimePartDO = new MimePartDO();

        mimePartDO.setId(new MimePartKey(mimePartLocal.getId()));
        // The parent's full data object is built recursively just to read its id, so every
        // ancestor up the chain is loaded, along with its post, before this part is returned.
        if (mimePartLocal.getParentMimeId() != null) {
            MimePartKey parentKey = new MimePartKey(
                    mimePartLocal.getParentMimeId());

            MimePartDO parentDO;
            try {
                parentDO = getMimePartData(getMimePartLocal(parentKey));
                mimePartDO.setParentMimeId(parentDO.getId());
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }

        }

        PostKey postKey = new PostKey(mimePartLocal.getPostId());
        try {
            // The post is loaded to obtain its key, and a missing post ends in SfSystemException.
            PostDO postDO = getPostData(postKey);
            mimePartDO.setPostId(postDO.key());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        mimePartDO.setHeader(mimePartLocal.getHeader());
        mimePartDO.setIsMultipart(mimePartLocal.getIsMultipart());
        mimePartDO.setIsPrimary(mimePartLocal.getIsPrimary());
        mimePartDO.setMimeType(mimePartLocal.getMimeType());

        // The file key is taken from the loaded stored file, so an id with no stored file fails
        // here instead of producing a key.
        if (mimePartLocal.getFileId() != null) {
            StoredFileKey storedFileKey = new StoredFileKey(
                    mimePartLocal.getFileId());
            try {
                StoredFileDO storedFileData = fileStorageService
                        .getStoredFileData(storedFileKey);
                mimePartDO.setStoredFileId(storedFileData.getId());
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }

        return mimePartDO;
    }

    private MimePart getMimePartLocal(MimePartKey mPartKey)
            throws NoSuchObjectException {
        try {
            return mimeRepo.find(mPartKey.getGuid());
        } catch (NoResultException e) {
            throw new NoSuchObjectException(mPartKey.getGuid());
        }
    }

    /**
     * Copies the data object onto the existing MimePart row; a null parent or stored-file id
     * leaves the row's current value, and the post id must be set.
     */
    public void setMimePartData(MimePartDO mimePartDO)
            throws NoSuchObjectException {
        MimePart mimePartLocal = null;
        try {
            // A missing row becomes SfSystemException, so the declared NoSuchObjectException does
            // not come from this lookup.
            mimePartLocal = getMimePartLocal(mimePartDO.getId());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        if (mimePartDO.getParentMimeId() != null) {
            mimePartLocal.setParentMimeId(mimePartDO.getParentMimeId()
                    .getGuid());
        }

        mimePartLocal.setPostId(mimePartDO.getPostId().getGuid());

        mimePartLocal.setHeader(mimePartDO.getHeader());
        mimePartLocal.setIsMultipart(mimePartDO.getIsMultipart());
        mimePartLocal.setIsPrimary(mimePartDO.getIsPrimary());
        mimePartLocal.setMimeType(mimePartDO.getMimeType());

        if (mimePartDO.getStoredFileId() != null) {
            mimePartLocal.setFileId(mimePartDO.getStoredFileId().getGuid());
        }

    }

    /**
     * The top-level call starts with no parent and a fresh primary-part state, and mail and I/O
     * errors are wrapped in SfSystemException.
     */
    public void archiveAttachments(MimeMessage mimeMessage, PostKey postKey, StoredFileDO[] attachmentFiles)
            throws NoSuchObjectException {
        try {
            archivePart(mimeMessage, postKey, new ArchivePartState(), null, attachmentFiles);
        } catch (MessagingException e) {
            throw new SfSystemException(e);
        } catch (IOException e) {
            throw new SfSystemException(e);
        }

    }

    private void archivePart(Part part, PostKey postKey, ArchivePartState state, MimePartKey parentMimeKey, StoredFileDO[] attachmentFiles)
            throws NoSuchObjectException, MessagingException, IOException {
        postKey.getGuid();
        StoredFileKey fileKey = null;

        boolean isMultipart = false;
        boolean isPrimary = false;
        String headers = "";
        String contentType = "";

        // The stored header string keeps the full Content-Type line with its parameters; only the
        // mimeType value is trimmed below.
        headers = serializeMailHeaders(getHeaders(part));
        contentType = part.getContentType();

        // strip any parameters from the content type
        if (contentType.indexOf(';') > 0) {
            contentType = contentType.substring(0, contentType.indexOf(';'));
        }

        // Parts are visited in document order, so the first qualifying part wins and later
        // plain-text parts are treated as attachments.
        if (!state.isPrimaryFound()) {

            if (isPrimary(part)) {
                isPrimary = true;
                state.setPrimaryFound(true);
            }
        }

        // The row is created before the content is examined so that children can record its id as
        // their parent and the attachment name can use it; isMultipart and the file key are
        // written later by setMimePartData.
        MimePartDO mimePartDO = createMimePart(parentMimeKey, postKey,
                isMultipart, isPrimary, headers, contentType, fileKey);
        mimePartDO.setParentMimeId(parentMimeKey);
        mimePartDO.setPostId(postKey);
        mimePartDO.setHeader(headers);
        mimePartDO.setIsPrimary(isPrimary);
        mimePartDO.setMimeType(contentType);

        // Children are archived recursively with this part's id as parent, sharing the same state
        // object and attachment list.
        if (part.getContentType().toLowerCase().startsWith("multipart/")) {
            mimePartDO.setIsMultipart(true);
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                Part bodyPart = mp.getBodyPart(i);
                try {
                    // A child whose filename fails the upload check is not archived at all, and
                    // the loop continues with the next child.
                    if (!StringUtil.isEmpty(bodyPart.getFileName())) {
                        FilenameUtil.checkValidFiletoUpload(bodyPart
                                .getFileName());
                    }
                    archivePart(bodyPart, postKey, state,
                            mimePartDO.getId(), attachmentFiles);
                } catch (InvalidFileUploadException e) {
                    // don't store the invalid file attachment
                }

            }
        }

        // Only leaf parts that are not the primary body are stored as attachment files; the
        // primary part and multipart containers keep a null file key.
        if (!mimePartDO.getIsMultipart() && !mimePartDO.getIsPrimary()) {
            // Save the file.
            AttachmentDO attchDO = createAttachment(part, postKey,
                    mimePartDO.getId().getGuid(), contentType, attachmentFiles);
            if (attchDO != null) {
                fileKey = attchDO.getStoredFileId();
            }

        }

        mimePartDO.setStoredFileId(fileKey);
        // Writes the final flags and file key back onto the row created above.
        setMimePartData(mimePartDO);
    }

    public List getHeaders(Part part) throws MessagingException {
        // Collects the headers in the order getAllHeaders returns them.
        List headers = new ArrayList();
        Enumeration e = part.getAllHeaders();
        while (e.hasMoreElements()) {
            headers.add((Header) e.nextElement());
        }
        return headers;
    }

    /**
     * Each header becomes one "Name: value" line ended by a newline, and a null list gives an
     * empty string; deserializeMailHeaders reads this format back.
     */
    private String serializeMailHeaders(List mailHeaders) {
        String result = new String();

        if (mailHeaders != null) {
            Header header = null;
            for (Iterator itr = mailHeaders.iterator(); itr.hasNext();) {
                header = (Header) itr.next();
                result += header.getName() + ": " + header.getValue() + '\n';
            }
        }

        return result;
    }

    /*
     * From MIME header string to the list of javax.mail.Header
     */
    public List deserializeMailHeaders(String mailHeaderStr) {
        // StringTokenizer drops empty tokens, so blank lines never reach the loop.
        StringTokenizer st = new StringTokenizer(mailHeaderStr, "\n", false);
        List headers = new ArrayList();
        String name = null;
        String value = null;

        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            // A line starting with whitespace continues the previous header's value; otherwise the
            // previous header is complete and is added before this line is parsed.
            if (Character.isWhitespace(line.charAt(0))) {
                value += line;
                continue;
            } else if (name != null && value != null) {
                headers.add(new Header(name, value));
            }
            // Everything before the first colon is the name and the rest the value, both trimmed:
            // "Subject: hi" gives name Subject and value hi.
            int ix = line.indexOf(':');
            name = line.substring(0, ix).trim();
            value = line.substring(ix + 1).trim();
        }

        // The last header has no following line to flush it, so it is added after the loop.
        if (name != null && value != null) {
            headers.add(new Header(name, value));
        }

        return headers;
    }

    /**
     * Determine if the given part is the "primary" (non-attachment) part. The
     * message itself is primary unless it is multipart; any other part is
     * primary if it is text/plain and its disposition is neither attachment
     * nor inline.
     */
    private boolean isPrimary(Part part) throws MessagingException {
        boolean isPrimary = false;
        // Lowercasing makes the prefix checks case-insensitive, so TEXT/PLAIN also qualifies.
        String contentType = part.getContentType().toLowerCase();
        if (part instanceof MimeMessage) {
            isPrimary = !(contentType.startsWith("multipart/"));
        } else {
            boolean isPlainText = contentType.startsWith("text/plain");
            String disposition = part.getDisposition();
            isPrimary = isPlainText
                    && (disposition == null
                            || !disposition.equalsIgnoreCase("attachment") && !disposition
                                    .equalsIgnoreCase("inline"));
        }
        return isPrimary;
    }

    private AttachmentDO createAttachment(Part part, PostKey postKey, String mimePartId, String contentType, StoredFileDO[] attachmentFiles)
            throws MessagingException, IOException {
        StoredFileDO fileData = null;
        // Only parts with a filename can be matched against the caller's stored files.
        if (part.getFileName() != null) {
            String fileName = null;
            // A filename made of several encoded words joined without space, such as
            // =?UTF-8?Q?a?==?UTF-8?Q?b?=, is split at each joint and every word rebuilt with its
            // delimiters before decoding, giving ab here; other names go through decodeText.
            if (part.getFileName().matches("^.+\\?==\\?.+$") ) {
                String[] encodeTitle = part.getFileName().split("\\?==\\?");
                String decodeStr = "";
                
                for(int j = 0; j < encodeTitle.length; j++){
                    if(j == 0){
                        decodeStr +=MimeUtility.decodeWord(encodeTitle[j] + "?=");
                    }else if(j == encodeTitle.length-1 ){
                        decodeStr +=MimeUtility.decodeWord("=?" + encodeTitle[j]);
                    }else{
                        decodeStr +=MimeUtility.decodeWord("=?" + encodeTitle[j] + "?=");
                    }
                }
                fileName = decodeStr;
            } else {
                fileName = MimeUtility.decodeText(part.getFileName());
            }
            boolean found = false;
            // With unique names the first entry whose name matches is used; when the array repeats
            // a filename, an entry is taken only if its raw file does not resolve to a stored file
            // key.
            boolean duplicateFilenames = doesMultipleAttachmentsHasSameFilename(attachmentFiles);
            if ( attachmentFiles != null ) {
                for(int i=0;i<attachmentFiles.length && !found; i++) {
                    StoredFileDO sfDO = attachmentFiles[i];
                    if (fileName.equals(sfDO.getFileName()) && (!duplicateFilenames || (duplicateFilenames && !checkStoredFileExists(sfDO)))) {
                        fileData = sfDO;
                        found = true;
                    }
                }
            }
        }
        // Parts without a filename, and names with no match, are streamed into storage under the
        // name sf-attachment- followed by the MIME part id.
        if ((part.getFileName() == null) || (fileData == null)) {
            fileData = getStoredFileData(part, "sf-attachment-" + mimePartId, contentType);
        }
        if (fileData == null) {
            return null;
        } else {
            return attachmentService.createAttachment(postKey, fileData);
        }
    }
    
    /**
     * Reports whether any filename occurs twice in the array; a null array counts as having no
     * duplicates.
     */
    private boolean doesMultipleAttachmentsHasSameFilename(StoredFileDO[] attachmentFiles) {
        if (attachmentFiles == null) {
            return false;
        }
        Set<String> attachmentFilenames = new HashSet<String>();
        for (StoredFileDO storedFileDO : attachmentFiles) {
            if ( !attachmentFilenames.add(storedFileDO.getFileName()) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A stored file exists when its raw file id resolves to a stored file key, and
     * NoSuchObjectException means it does not.
     */
    private boolean checkStoredFileExists(StoredFileDO storedFileDO) {
        try {
            fileStorageService.getStoredFileKey(storedFileDO.getRawFileId());
            return true;
        } catch (NoSuchObjectException nex) {
            return false;
        }
    }

    /**
     * Streams the part's content, with transfer encoding decoded, into raw storage and describes
     * it with the given name and type, reading the size back from storage; the input stream is
     * closed even when storing fails.
     */
    private StoredFileDO getStoredFileData(Part part, String fileName, String contentType) throws MessagingException, IOException {
        StoredFileDO fileData = null;
        RawFileStorage fileStorage = fileStorageService.getRawFileStorage();

        InputStream in = part.getInputStream();
        try {
            GuidKey fileKey = fileStorage.storeInputStream(in);
            fileData = new StoredFileDO();
            fileData.setRawFileId(fileKey);
            fileData.setFileName(fileName);
            fileData.setMimeType(contentType);
            fileData.setFileSize(fileStorage.getFileSize(fileKey));
        } finally {
            in.close();
        }

        return fileData;
    }

    public MimePartList listMimeParts(ObjectKey objectId) {
        // call query
        return ListMimePartsQuery.execute(objectId);
    }

    /**
     * Each row listed for the object is loaded and removed in list order, and a row that cannot be
     * found stops the loop with SfSystemException.
     */
    public void deleteMimeParts(ObjectKey objectId) {
        MimePartList mimeParts = listMimeParts(objectId);
        MimePart mimePartLocal = null;
        MimePartRow row = null;
        for (Iterator i = mimeParts.iterator(); i.hasNext();) {
            row = (MimePartRow) i.next();

            try {
                mimePartLocal = getMimePartLocal(row.getId());
                mimeRepo.remove(mimePartLocal);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }

        }
    }

    /**
     * Get mime header value
     * 
     * @param name Header name
     * @param objectKey key of the object whose headers are read
     * @return Header value
     */
    public String getHeaderValue(String name, ObjectKey objectKey) {
        // Reads the stored header string through the query, parses it, and returns the first
        // header whose name matches ignoring case, or an empty string when none does.
        String strHeader = ListMimePartsQuery.getHeader(objectKey);
        List<javax.mail.Header> headers = deserializeMailHeaders(strHeader);
        for (javax.mail.Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h.getValue();
            }
        }
        return "";
    }
}
