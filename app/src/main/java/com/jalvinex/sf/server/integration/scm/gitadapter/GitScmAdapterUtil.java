/*
 * Static helpers that format identifiers for the sync client and build relative code-browser paths
 * for the Git adapter.
 */
package com.jalvinex.sf.server.integration.scm.gitadapter;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.types.ProjectPath;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helper methods for the Git SCM adapter.
 */
public class GitScmAdapterUtil {

    static final String GIT_COMMIT_FILE = "GIT Commit";

    private GitScmAdapterUtil() {

    }

    public static String toProjectRolePair(ProjectPath projectPath, String roleId) {
	// For role "r1", this gives ":r1" without a project, or the project path followed by ":r1".
	String roleChunk = ":" + roleId;
	if (projectPath == null) {
	    return roleChunk;
	} else {
	    return projectPath.toStringProjectPath() + roleChunk;
	}
    }

    public static String encodeUrl(String toEncode) {
	try {
	    // UTF-8 is a standard charset that every Java platform must support, so the null return is
	    // not expected in practice.
	    return URLEncoder.encode(toEncode, StandardCharsets.UTF_8.name());
	} catch (UnsupportedEncodingException e) {
	    return null;
	}
    }

    public static String decode(String toDecode) {
	try {
	    return URLDecoder.decode(toDecode, StandardCharsets.UTF_8.name());
	} catch (UnsupportedEncodingException e) {
	    return null;
	}
    }

    public static String getInternalScmViewerPath(String folderPath, String file, String version, boolean showDiff) {

	// Only the first two path segments are used: "a/b" becomes "/ctf/code/a/git/b". Fewer than two
	// segments throws MissingFormatArgumentException, and any extra segments are ignored.
	String url = String.format("/ctf/code/%s/git/%s", (Object[]) folderPath.split("/"));

	String decodedFile = file == null ? null : GitScmAdapterUtil.decode(file);
	// The commit placeholder is matched only after URL-decoding.
	boolean noOrdinaryFile = GitScmAdapterUtil.GIT_COMMIT_FILE.equals(decodedFile);

	boolean hasVersion = !StringUtil.isEmpty(version);

	if (noOrdinaryFile || showDiff) {
	    url += hasVersion ? "/commits/?treeId=" + version : "/history/";
	} else {
	    // A trailing slash marks a directory: "src/" gives "/tree/src", while "a.txt" gives
	    // "/file/a.txt".
	    String view = StringUtil.isEmpty(file) || file.endsWith("/") ? "/tree" : "/file";
	    url = url + view;
	    boolean hasFile = !StringUtil.isEmpty(file);
	    if (hasFile) {
		url += "/" + (file.endsWith("/") ? file.substring(0, file.length() - 1) : file);
	    }
	    if (hasVersion) {
		url += "?treeId=" + version;
	    }
	}

	return url;
    }

}
