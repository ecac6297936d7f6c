package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.profiler.PageRecord;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileDescriptor;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.activation.MimetypesFileTypeMap;
import javax.mail.internet.MimeUtility;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Response helper.
 * 
 */
public class SfResponseUtil {

    private static Logger smLogger = Logger.getLogger(SfResponseUtil.class);

    private static void setResponseContentType(HttpServletResponse response, String mimeType,
            RawFileStorage fileStorage, GuidKey storageKey) throws IOException {
        // Only the exact type "text/plain" gets a charset, detected from the stored file, for
        // example "text/plain; charset=UTF-8". A type that already carries parameters is sent
        // unchanged.
        if ("text/plain".equals(mimeType)) {
            String encoding = fileStorage.detectFileEncoding(storageKey);
            response.setHeader("Content-Type", mimeType + "; charset=" + encoding);
        } else {
            response.setHeader("Content-Type", mimeType);
        }
    }

    /**
     * Execute the file download as an attachment.
     * 
     * @param request
     *            request object
     * @param response
     *            response object
     * @param mimeType
     *            mime type of the file download
     * @param fileName
     *            Name of the file to Download
     * @param rawFileId
     *            file storage raw file system key
     * 
     * @throws IOException
     *             if there is IO error
     */
    public static void doFileDownload(HttpServletRequest request, HttpServletResponse response, String mimeType,
            String fileName, GuidKey rawFileId) throws IOException {
        SessionManager.getUserSessionKey(request);

        ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
        // The mode is compared ignoring case. "html" forces an attachment only for HTML types,
        // "all" forces one for every file, and any other value lets files open inline.
        String safeMode = configurationDO.getSafeDownloadMode();
        boolean asAttachment = false;
        if ("html".equals(safeMode.toLowerCase())) {
            // Prefix checks also match types with parameters, such as "text/html; charset=UTF-8".
            // A null type stays inline.
            if (mimeType != null && (mimeType.startsWith("text/html") || mimeType.startsWith("application/html")
                    || mimeType.startsWith("text/x-html") || mimeType.startsWith("application/x-html"))) {
                asAttachment = true;
            }
        } else if ("all".equals(safeMode.toLowerCase())) {
            asAttachment = true;
        }
        doFileDownload(request, response, mimeType, fileName, rawFileId, asAttachment);
    }

    /**
     * Execute an file download as an attachment. This file contains an Archive which has multiple files inside it, each
     * of the files is represented by a RawFileDescritor
     * 
     * @param request
     *            request object
     * @param response
     *            response object
     * @param fileName
     *            name of the file for downloading
     * @param fileDescriptors
     *            an array of RawFileDescritor representing the content that will be archived
     * 
     * @throws IOException
     *             input/output exception
     */
    public static void doFileDownload(HttpServletRequest request, HttpServletResponse response, String fileName,
            RawFileDescriptor[] fileDescriptors) throws IOException {

        OutputStream outputStream = response.getOutputStream();
        long startTime = System.currentTimeMillis();
        try {
            response.setContentType("application/zip");
            fileName = encodeFileName(request, fileName);
            // Double quotes become spaces so they cannot end the quoted name early: my"data.zip is
            // sent as my data.zip.
            fileName = fileName.replace('\"', ' ');
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

            RawFileStorage fileStorage = ClientSideFileStorageFactory
                    .getFileStorage(SessionManager.getUserSessionKey(request));
            fileStorage.outputArchive(fileDescriptors, outputStream);

            // Sizes are fetched per file only when debug logging is on. The total is the
            // uncompressed size, not the zip length.
            if (smLogger.isDebugEnabled()) {
                long archiveSize = 0;
                for (int i = 0; i < fileDescriptors.length; i++) {
                    RawFileDescriptor fileDescriptor = fileDescriptors[i];
                    archiveSize += fileStorage.getFileSize(fileDescriptor.getKey());
                }
                smLogger.debug("Download Archive: (" + fileName + ") Uncompressed Size: (" + archiveSize + ")");
            }
            outputStream.flush();
        } finally {
            // Record the download time
            PageRecord currentPage = PageRecord.getPageRecord();
            if (currentPage != null) {
                currentPage.setDownloadDuration(System.currentTimeMillis() - startTime);
            }
        }
    }

    /**
     * Execute an file download as an attachment.
     * 
     * @param request
     *            request object
     * @param response
     *            response object
     * @param mimeType
     *            mime type of the file download
     * @param fileName
     *            Name of the file to download
     * @param rawFileId
     *            file storage raw file system key
     * @param asAttachment
     *            true to download as attachment, so that it will always use browsers' built-in file dialog box, given
     *            the name we specified; if false, the file will be downloaded via browser (which may invoke its
     *            built-in or plug-in viewer)
     * 
     * @throws IOException
     *             if there is IO error
     */
    public static void doFileDownload(HttpServletRequest request, HttpServletResponse response, String mimeType,
            String fileName, GuidKey rawFileId, boolean asAttachment) throws IOException {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);

        // The type is derived from the file name's extension. An unknown extension gives
        // "application/octet-stream".
        if (StringUtil.isEmpty(mimeType)) {
            // derive the MIME type from the file name
            mimeType = new MimetypesFileTypeMap().getContentType(fileName);
        }
        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
        ServletOutputStream out = response.getOutputStream();
        long startTime = System.currentTimeMillis();
        try {
            // Encoding happens before the dot escaping below, so the escaping sees the encoded
            // name.
            fileName = encodeFileName(request, fileName);
            // The size is read once, so Content-Length and the disposition size always agree.
            String fileSize = String.valueOf(fileStorage.getFileSize(rawFileId));
            response.setHeader("Content-Length", fileSize);
            // for MSIE, escape every "." except the one before the extension
            String browser = String.valueOf(request.getHeader("User-Agent")).toUpperCase();
            if (browser.indexOf("MSIE") != -1) {
                // "a.b.c.txt" becomes "a%2eb%2ec.txt". A name whose only dot is its first
                // character, like ".txt", is left unchanged.
                int indexOfLastPeriod = fileName.lastIndexOf('.');
                if (indexOfLastPeriod > 0) {
                    String needFilteringPart = fileName.substring(0, indexOfLastPeriod);
                    fileName = needFilteringPart.replaceAll("\\.", "\\%2e") + fileName.substring(indexOfLastPeriod);
                }
            }
            response.setHeader("Content-Disposition", (asAttachment ? "attachment" : "inline") + "; filename=\""
                    + fileName + "\"; size=" + fileSize);

            setResponseContentType(response, mimeType, fileStorage, rawFileId);

            // All headers must be set before this call, since writing the body may commit the
            // response.
            fileStorage.outputFile(rawFileId, out);

            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Download File: (" + fileName + ") Size: (" + fileSize + ")");
            }
            out.flush();
        } finally {
            // Record the download time
            PageRecord currentPage = PageRecord.getPageRecord();
            if (currentPage != null) {
                currentPage.setDownloadDuration(System.currentTimeMillis() - startTime);
            }
        }
    }

    /**
     * Execute a download of a cached export object.
     * 
     * @param selectedExportType
     *            export type, "excel" or "csv"
     * @param request
     *            request object
     * @param response
     *            response object
     * @param mimeType
     *            mime type of the file download
     * @param fileName
     *            Name of the file to download
     * @param rawFileId
     *            cache key of the exported object
     * @param asAttachment
     *            true to download as attachment, so that it will always use browsers' built-in file dialog box, given
     *            the name we specified; if false, the file will be downloaded via browser (which may invoke its
     *            built-in or plug-in viewer)
     * 
     * @throws IOException
     *             if there is IO error
     */
    public static void doFileDownloadFromCache(String selectedExportType, HttpServletRequest request, HttpServletResponse response,
                                               String mimeType, String fileName, String rawFileId, boolean asAttachment)
            throws IOException {

        if (StringUtil.isEmpty(mimeType)) {
            // derive the MIME type from the file name
            mimeType = new MimetypesFileTypeMap().getContentType(fileName);
        }
        // The cached object must match the export type: a Workbook for "excel", or an object whose
        // toString is the CSV text for "csv". Any other type writes no body but still returns
        // normally.
        Object fileObject = CacheManager.getObject(CacheGroup.DOWNLOAD, request, rawFileId);
        ServletOutputStream out = response.getOutputStream();
        long startTime = System.currentTimeMillis();
        try {
            fileName = encodeFileName(request, fileName);
            // for MSIE, escape every "." except the one before the extension
            String browser = String.valueOf(request.getHeader("User-Agent")).toUpperCase();
            if (browser.indexOf("MSIE") != -1) {
                int indexOfLastPeriod = fileName.lastIndexOf('.');
                if (indexOfLastPeriod > 0) {
                    String needFilteringPart = fileName.substring(0, indexOfLastPeriod);
                    fileName = needFilteringPart.replaceAll("\\.", "\\%2e") + fileName.substring(indexOfLastPeriod);
                }
            }
            // No size parameter here, since the length is known only once the object is written.
            response.setHeader("Content-Disposition", (asAttachment ? "attachment" : "inline") + "; filename=\""
                    + fileName + "\";");

            response.setHeader("Content-Type", mimeType);
            if ("excel".equals(selectedExportType)) {
                Workbook wb = (Workbook)fileObject;
                try {
                    wb.write(out);
                } finally {
                    ((Workbook) fileObject).close();
                }
            } else if ("csv".equals(selectedExportType)) {
                // CSV bytes are always UTF-8. Any charset in the header comes only from the given
                // MIME type.
                out.write(fileObject.toString().getBytes(Charset.forName("UTF-8")));
            }
            out.flush();
        } finally {
            // Record the download time
            PageRecord currentPage = PageRecord.getPageRecord();
            if (currentPage != null) {
                currentPage.setDownloadDuration(System.currentTimeMillis() - startTime);
            }
        }
    }

    /**
     * Only names with multibyte characters are changed. Other names come back as given.
     */
    private static String encodeFileName(HttpServletRequest request, String fileName) throws IOException {
        String browser = String.valueOf(request.getHeader("User-Agent")).toUpperCase();
        if (StringUtil.hasMultibyteCharacter(fileName)) {
            // Microsoft browsers (MSIE, Trident, or Edge on Windows) get each space-separated word
            // URL-encoded and rejoined with spaces, so spaces stay literal instead of becoming
            // "+". "résumé final.pdf" becomes "r%C3%A9sum%C3%A9 final.pdf".
            if (browser.indexOf("MSIE") != -1 || browser.indexOf("TRIDENT") != -1
                    || (browser.indexOf("EDGE") != -1 && browser.indexOf("WINDOWS") != -1)) {
                String[] fileNameWords = fileName.split(" ");
                fileName = "";
                StringBuffer fileNameJoined = new StringBuffer("");
                // URL-encode each space separated word for Microsoft browsers
                for (int i = 0; i < fileNameWords.length; i++) {
                    fileNameJoined.append(URLEncoder.encode(fileNameWords[i], "UTF-8")).append(" ");
                }

                fileName = fileNameJoined.toString();
                // This drops the space appended after the last word. Leading and trailing spaces
                // of the name are lost as well.
                fileName = fileName.trim();
            } else {
                // MIME "B" encoded word for other browsers
                fileName = MimeUtility.encodeWord(StringUtil.changeUnicode(fileName), "UTF-8", "B");
            }
        }
        return fileName;
    }
}
