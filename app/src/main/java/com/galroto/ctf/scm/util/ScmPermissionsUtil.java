package com.galroto.ctf.scm.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides whether a user may view or commit a path of a repository, from the permissions by path
 * ("type:path" rows) a {@link ScmPermissionsCallback} supplies. The permission of a path is that of
 * the most specific row naming the path or one of its ancestors; a path no row covers cannot be
 * accessed. The permissions are kept per user, system and repository until {@link #clearCache()}.
 */
public final class ScmPermissionsUtil {

    private static final ScmPermissionsUtil INSTANCE = new ScmPermissionsUtil();

    /** The permission types, weakest first. */
    private static final String[] TYPES = { "none", "view", "commit" };

    /** Suffix of an access type that is granted if any part of the path may be accessed. */
    private static final String ANY_SUFFIX = "-any";

    /** The permission rows by user, system and repository. */
    private final Map<String, String[]> mCache = new ConcurrentHashMap<String, String[]>();

    private ScmPermissionsUtil() {
    }

    public static ScmPermissionsUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @param username the user
     * @param systemId the id of the SCM system
     * @param path the repository name followed by the path within it, e.g. "proj/trunk/a.txt";
     *        the repository name alone stands for the whole repository
     * @param accessType "view" or "commit" for the path itself; "view-any" or "commit-any" if
     *        that access to the path or any path below it suffices
     * @param callback supplies the permissions when they are not cached
     * @return true if the user has the access
     */
    public boolean hasPermission(String username, String systemId, String path, String accessType,
            ScmPermissionsCallback callback) {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        int separator = trimmed.indexOf('/');
        String repositoryName = separator < 0 ? trimmed : trimmed.substring(0, separator);
        String repositoryPath = normalize(separator < 0 ? "/" : trimmed.substring(separator));

        boolean any = accessType.endsWith(ANY_SUFFIX);
        int required = typeIndex(any ? accessType.substring(0, accessType.length() - ANY_SUFFIX.length()) : accessType);
        if (required < 0) {
            throw new IllegalArgumentException("Unknown access type: " + accessType);
        }

        String[] perms = getPermissions(username, systemId, repositoryName, callback);
        String bestPath = null;
        int bestType = -1;
        for (String row : perms) {
            int index = row.indexOf(':');
            if (index < 0) {
                continue;
            }
            int type = typeIndex(row.substring(0, index));
            String rowPath = normalize(row.substring(index + 1));
            if (covers(rowPath, repositoryPath)) {
                if (bestPath == null || rowPath.length() > bestPath.length()) {
                    bestPath = rowPath;
                    bestType = type;
                }
            } else if (any && type >= required && covers(repositoryPath, rowPath)) {
                // a path below grants the access
                return true;
            }
        }
        return bestType >= required;
    }

    /**
     * Forgets all permissions, e.g. after roles or their paths changed.
     */
    public void clearCache() {
        mCache.clear();
    }

    private String[] getPermissions(String username, String systemId, String repositoryName,
            ScmPermissionsCallback callback) {
        String key = username + '\n' + systemId + '\n' + repositoryName;
        String[] perms = mCache.get(key);
        if (perms == null) {
            perms = callback.retrieveScmPermissions(username, systemId, repositoryName);
            if (perms == null) {
                perms = new String[0];
            }
            mCache.put(key, perms);
        }
        return perms;
    }

    private static int typeIndex(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true if the ancestor path is the path or one of its ancestors
     */
    private static boolean covers(String ancestor, String path) {
        return ancestor.equals("/") || ancestor.equals(path) || path.startsWith(ancestor + "/");
    }

    /**
     * @return the path starting with "/" and, unless it is the root, without a trailing "/"
     */
    private static String normalize(String path) {
        String normalized = path.trim();
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
