package com.jalvinex.sf.common.filestorage;

import com.galroto.ctf.base.GuidGenerator;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * A file handed out to a user under an id of its own, kept in the file object cache under the
 * user's name. The status says which file the key names:
 * <ul>
 * <li>{@link #STATUS_UPLOADING}: a temporary file that is being written in chunks;</li>
 * <li>{@link #STATUS_UPLOADED}: a complete temporary file that can be stored;</li>
 * <li>{@link #STATUS_STORED}: a stored file, readable by users allowed the view operation on the
 * object it belongs to.</li>
 * </ul>
 */
public class FileObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A temporary file that is being uploaded in chunks. */
    private static final int STATUS_UPLOADING = 1;

    /** A complete temporary file. */
    private static final int STATUS_UPLOADED = 2;

    /** A stored file. */
    private static final int STATUS_STORED = 3;

    private final String mId;
    private final GuidKey mFileKey;
    private int mStatus;
    private String mObjectId;
    private Operation mViewOperation;

    /**
     * Creates a file object with a new id.
     *
     * @param fileKey the key of the temporary or stored file
     * @param status the status, one of the STATUS_ values
     */
    public FileObject(GuidKey fileKey, int status) {
        mId = GuidGenerator.newGuid();
        mFileKey = fileKey;
        mStatus = status;
    }

    /**
     * @return the id the file object is handed out under
     */
    public String getId() {
        return mId;
    }

    /**
     * @return the key of the temporary or stored file
     */
    public GuidKey getFileKey() {
        return mFileKey;
    }

    /**
     * @return the status, one of the STATUS_ values
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * @return the id of the object the file belongs to, null if none
     */
    public String getObjectId() {
        return mObjectId;
    }

    /**
     * @param objectId the id of the object the file belongs to
     */
    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    /**
     * @return the operation that allows reading the file
     */
    public Operation getViewOperation() {
        return mViewOperation;
    }

    /**
     * @param viewOperation the operation that allows reading the file
     */
    public void setViewOperation(Operation viewOperation) {
        mViewOperation = viewOperation;
    }

    /**
     * Appends a chunk to a file that is being uploaded.
     *
     * @param username the user the file object belongs to
     * @param data the chunk
     * @throws IOException if the upload has ended or the temporary file cannot be written
     */
    public void appendData(String username, byte[] data) throws IOException {
        if (mStatus != STATUS_UPLOADING) {
            throw new IOException("Upload of file " + mId + " of user " + username + " has ended");
        }
        Files.write(getFile().toPath(), data, StandardOpenOption.APPEND);
    }

    /**
     * Ends a chunked upload; the temporary file is then complete.
     *
     * @throws IOException if the temporary file does not exist
     */
    public void endUpload() throws IOException {
        getFile();
        mStatus = STATUS_UPLOADED;
    }

    /**
     * Reads part of the file.
     *
     * @param username the user the file object belongs to
     * @param offset the position of the first byte to read
     * @param length the maximum number of bytes to read
     * @return the bytes read, fewer than length at the end of the file
     * @throws IOException if the file does not exist or cannot be read
     */
    public byte[] readData(String username, long offset, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(getFile())) {
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    return new byte[0];
                }
                skipped += n;
            }
            byte[] buffer = new byte[8192];
            int remaining = length;
            while (remaining > 0) {
                int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                remaining -= n;
            }
        }
        return out.toByteArray();
    }

    /**
     * @param username the user the file object belongs to
     * @return the file's size in bytes
     * @throws IOException if the file does not exist
     */
    public Long getSize(String username) throws IOException {
        return getFile().length();
    }

    /**
     * @return the stored file for a stored file object, the temporary file otherwise
     */
    private File getFile() throws IOException {
        RawFileStorage fileStorage = ServiceUtil.getFileStorageService().getRawFileStorage(new UserSessionKey[0]);
        return mStatus == STATUS_STORED ? fileStorage.fetchStoredFile(mFileKey) : fileStorage.fetchTempFile(mFileKey);
    }
}
