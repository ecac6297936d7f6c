package com.jalvinex.sf.server.integration.scm.cvsadapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers of the CVS adapter.
 */
public final class CvsUtil {

    private CvsUtil() {
    }

    /**
     * The URL of a repository, directory or file of a CVS server in the CVS viewer of the server:
     * a web viewer under the viewer URL of the external system, which selects the repository with
     * its "root" parameter. A file is shown at a revision, or as the differences between a
     * revision and the one before it.
     *
     * @param baseUrl the viewer URL of the external system
     * @param repositoryDirName the directory of the repository
     * @param file the path of a file or directory in the repository, or null for the repository
     * @param version the revision of the file (for example "1.4"), or null for the latest
     * @param showDiff true to show the differences the revision made
     * @return the URL, or null if the external system has no viewer
     */
    public static String scmViewerUrl(String baseUrl, String repositoryDirName, String file, String version,
            boolean showDiff) {
        if (baseUrl == null || baseUrl.trim().length() == 0) {
            return null;
        }
        StringBuilder url = new StringBuilder(trimSlashes(baseUrl.trim(), false));
        appendPath(url, file);
        if (file == null || trimSlashes(file, true).length() == 0 || file.endsWith("/")) {
            url.append('/');
        }
        url.append("?root=").append(repositoryDirName == null ? "" : encode(trimSlashes(repositoryDirName, true)));
        if (version != null && version.length() > 0) {
            String previous = showDiff ? previousRevision(version) : null;
            if (previous != null) {
                url.append("&r1=").append(previous).append("&r2=").append(version);
            } else {
                url.append("&revision=").append(version).append("&view=markup");
            }
        }
        return url.toString();
    }

    /**
     * The revision before a CVS revision: the last number less one ("1.5" gives "1.4"); the first
     * revision of a branch follows the revision the branch was made from ("1.2.2.1" gives "1.2").
     *
     * @param revision a revision
     * @return the revision before it, or null for the first revision ("1.1") or a text that is not
     *         a revision
     */
    static String previousRevision(String revision) {
        String[] numbers = revision.split("\\.");
        if (numbers.length < 2 || numbers.length % 2 != 0) {
            return null;
        }
        int last;
        try {
            for (String number : numbers) {
                Integer.parseInt(number);
            }
            last = Integer.parseInt(numbers[numbers.length - 1]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (last > 1) {
            numbers[numbers.length - 1] = Integer.toString(last - 1);
            return join(numbers, numbers.length);
        }
        return numbers.length > 2 ? join(numbers, numbers.length - 2) : null;
    }

    private static String join(String[] numbers, int count) {
        StringBuilder joined = new StringBuilder(numbers[0]);
        for (int i = 1; i < count; i++) {
            joined.append('.').append(numbers[i]);
        }
        return joined.toString();
    }

    /**
     * Appends the segments of a path, each URL encoded, after a slash.
     */
    private static void appendPath(StringBuilder url, String path) {
        if (path == null) {
            return;
        }
        for (String segment : trimSlashes(path, true).split("/")) {
            if (segment.length() > 0) {
                url.append('/').append(encode(segment));
            }
        }
    }

    private static String trimSlashes(String path, boolean leading) {
        int start = 0;
        int end = path.length();
        while (leading && start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    private static String encode(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
