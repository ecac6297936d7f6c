package com.jalvinex.sf.server.integration.scm.subversionadapter;

import com.galroto.ctf.base.text.StringUtil;

/**
 * Utilities for the Subversion Adapter.
 */
public class SubversionAdapterUtil {

    private SubversionAdapterUtil() {
        // do nothing
    }

    /**
     * Returns the URL path to the SCM viewer (appears after the application context path); this includes
     * the path to the file/directory, as well as the version to display.
     */
    public static String getInternalScmViewerPath(String folderPath, String file, String version, boolean showDiff) {
        // The first two "/"-separated segments fill the placeholders, and String.format ignores
        // any extra ones. For example, "projects.p1/scm.repo" gives
        // "/ctf/code/projects.p1/svn/scm.repo".
        String path = String.format("/ctf/code/%s/svn/%s", (Object[]) folderPath.split("/"));

        // If showDiff, display the history or commit, else the actual file or directory.
        if (showDiff) {
            // With no version, the diff view falls back to the head history.
            if (StringUtil.isEmpty(version)) {
                return path + "/history/head";
            } else {
                return  path + "/commits/" + version;
            }

        } else {
            // An empty file or one ending in "/" is shown as a tree. One trailing slash is dropped
            // below, e.g. "trunk/src/" gives "/tree/head/trunk/src".
            String treefile = (!StringUtil.isEmpty(file) && !file.endsWith("/")) ? "/file/" : "/tree/";
            path = path + treefile + (StringUtil.isEmpty(version) ? "head" : version);

            if (!StringUtil.isEmpty(file)) {
                path = path + "/" + (file.endsWith("/") ? file.substring(0, file.length() - 1) : file);
            }
            return path;
        }
    }
}
