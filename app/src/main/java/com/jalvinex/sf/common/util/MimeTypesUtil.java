package com.jalvinex.sf.common.util;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps file names to MIME types by their extension.
 */
public final class MimeTypesUtil {

    /** The MIME type of files whose type is not known. */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /** Types the JDK's own table does not know or names differently. */
    private static final Map<String, String> smTypes = new HashMap<String, String>();

    static {
        smTypes.put("csv", "text/csv");
        smTypes.put("json", "application/json");
        smTypes.put("js", "application/javascript");
        smTypes.put("css", "text/css");
        smTypes.put("svg", "image/svg+xml");
        smTypes.put("pdf", "application/pdf");
        smTypes.put("zip", "application/zip");
        smTypes.put("gz", "application/gzip");
        smTypes.put("tar", "application/x-tar");
        smTypes.put("jar", "application/java-archive");
        smTypes.put("doc", "application/msword");
        smTypes.put("xls", "application/vnd.ms-excel");
        smTypes.put("ppt", "application/vnd.ms-powerpoint");
        smTypes.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        smTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        smTypes.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        smTypes.put("md", "text/markdown");
        smTypes.put("log", "text/plain");
    }

    private MimeTypesUtil() {
    }

    /**
     * @param fileName a file name
     * @return the MIME type of its extension, "application/octet-stream" when unknown
     */
    public static String getMappedMimeType(String fileName) {
        if (fileName == null) {
            return DEFAULT_MIME_TYPE;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String type = smTypes.get(fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH));
            if (type != null) {
                return type;
            }
        }
        String type = URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.ENGLISH));
        return (type == null) ? DEFAULT_MIME_TYPE : type;
    }
}
