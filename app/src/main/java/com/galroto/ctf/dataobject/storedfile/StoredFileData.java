package com.galroto.ctf.dataobject.storedfile;

import java.io.Serializable;

/**
 * The stored file of a document version, as read by the document version queries.
 */
public class StoredFileData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String documentVersionId;
    private String mimeType;
    /**
     * The file size in bytes; boxed as the query returns it.
     */
    private Long fileSize;
    private String fileName;

    public StoredFileData(String documentVersionId, String mimeType, Long fileSize, String fileName) {
        this.documentVersionId = documentVersionId;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
        this.fileName = fileName;
    }

    public String getDocumentVersionId() {
        return documentVersionId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getFileName() {
        return fileName;
    }
}
