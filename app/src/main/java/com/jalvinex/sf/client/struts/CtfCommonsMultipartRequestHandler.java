package com.jalvinex.sf.client.struts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.struts.upload.CommonsMultipartRequestHandler;
import org.apache.struts.upload.FormFile;

/**
 * The multipart request handler of the Struts modules. It parses uploads like the Commons
 * FileUpload handler of Struts, but hands the forms {@link CtfCommonsFormFile}s, which also
 * report the size of files of 2 GB and more ({@link CtfCommonsFormFile#getFileSizeInLong()}).
 */
public class CtfCommonsMultipartRequestHandler extends CommonsMultipartRequestHandler {

    /** The uploaded files of the request, by parameter name. */
    private Hashtable mFileElements = new Hashtable();

    /**
     * Parses the request; the uploaded files are kept as {@link CtfCommonsFormFile}s.
     */
    @Override
    public void handleRequest(HttpServletRequest request) throws ServletException {
        mFileElements = new Hashtable();
        super.handleRequest(request);
    }

    /**
     * Keeps an uploaded file of the request under its parameter name.
     */
    @Override
    protected void addFileParameter(FileItem item) {
        mFileElements.put(item.getFieldName(), new CtfCommonsFormFile(item));
    }

    /**
     * @return the uploaded files, by parameter name
     */
    @Override
    public Hashtable getFileElements() {
        return mFileElements;
    }

    /**
     * @return the text parameters and the uploaded files, by parameter name
     */
    @Override
    public Hashtable getAllElements() {
        Hashtable all = new Hashtable(super.getAllElements());
        all.putAll(mFileElements);
        return all;
    }

    /**
     * Deletes the temporary data of the uploaded files.
     */
    @Override
    public void rollback() {
        super.rollback();
        destroyFiles();
    }

    /**
     * Deletes the temporary data of the uploaded files once the request is done.
     */
    @Override
    public void finish() {
        super.finish();
        destroyFiles();
    }

    private void destroyFiles() {
        for (Iterator it = mFileElements.values().iterator(); it.hasNext();) {
            ((FormFile) it.next()).destroy();
        }
    }

    /**
     * An uploaded file, read from the Commons FileUpload item that holds it.
     */
    public static class CtfCommonsFormFile implements FormFile, Serializable {

        private static final long serialVersionUID = -3541245733296183170L;

        private final FileItem mFileItem;

        private String mContentType;

        private String mFileName;

        /**
         * @param fileItem the item holding the file
         */
        public CtfCommonsFormFile(FileItem fileItem) {
            mFileItem = fileItem;
            mContentType = fileItem.getContentType();
            mFileName = getBaseFileName(fileItem.getName());
        }

        public String getContentType() {
            return mContentType;
        }

        public void setContentType(String contentType) {
            mContentType = contentType;
        }

        /**
         * @return the size of the file, or Integer.MAX_VALUE for a file of 2 GB or more (see
         *         {@link #getFileSizeInLong()})
         */
        public int getFileSize() {
            long size = getFileSizeInLong();
            return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
        }

        /**
         * The size comes from the uploaded data; it cannot be set.
         */
        public void setFileSize(int fileSize) {
            throw new UnsupportedOperationException("The size of an uploaded file cannot be changed");
        }

        /**
         * @return the size of the file in bytes
         */
        public long getFileSizeInLong() {
            return mFileItem.getSize();
        }

        /**
         * @return the name of the file without the directories the browser may have sent, or ""
         *         when no file was chosen
         */
        public String getFileName() {
            return mFileName;
        }

        public void setFileName(String fileName) {
            mFileName = fileName;
        }

        public byte[] getFileData() throws FileNotFoundException, IOException {
            return mFileItem.get();
        }

        public InputStream getInputStream() throws FileNotFoundException, IOException {
            return mFileItem.getInputStream();
        }

        /**
         * Deletes the temporary data of the file.
         */
        public void destroy() {
            mFileItem.delete();
        }

        /**
         * @return the last part of a path sent as file name, after the last '/' or '\'; "C:\a\b.txt"
         *         gives "b.txt"
         */
        private static String getBaseFileName(String filePath) {
            if (filePath == null) {
                return "";
            }
            int separator = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
            return separator < 0 ? filePath : filePath.substring(separator + 1);
        }

        /**
         * @return the file name
         */
        @Override
        public String toString() {
            return getFileName();
        }
    }
}
