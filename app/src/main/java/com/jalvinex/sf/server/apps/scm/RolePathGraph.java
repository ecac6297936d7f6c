package com.jalvinex.sf.server.apps.scm;

import com.jalvinex.sf.server.services.access.rbac.RolePathList;
import com.jalvinex.sf.server.services.access.rbac.RolePathRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Combines the repository path permissions a user gets from several sources (the repository-wide
 * access and each of the user's roles) into one list of permissions by path.
 * <p>
 * A permission is a row "type:path", the type being "none", "view" or "commit". Within one source
 * the most specific path decides: a source giving "commit:/" and "none:/secret" gives no access
 * to /secret/a. Across sources the most permissive one wins. The combined rows hold every path any
 * source names, each with the permission the user has there, so the permission of any path is
 * that of its longest listed ancestor (or the path itself).
 */
public class RolePathGraph {

    /** No access to the whole repository. */
    public static final String ROW_NONE = "none:/";

    /** Read access to the whole repository. */
    public static final String ROW_VIEW = "view:/";

    /** Read and write access to the whole repository. */
    public static final String ROW_COMMIT = "commit:/";

    private static final String TYPE_SEPARATOR = ":";

    private static final String PATH_SEPARATOR = "/";

    /** The permission types, weakest first. */
    private static final List<String> TYPES = Arrays.asList("none", "view", "commit");

    /** The rules of each source: by source id, the permission type by path. */
    private final Map<String, Map<String, String>> mSources = new LinkedHashMap<String, Map<String, String>>();

    /**
     * Adds a permission row of a source.
     *
     * @param sourceId the source, e.g. a role id
     * @param row the row "type:path"
     */
    public void addRolePath(String sourceId, String row) {
        int index = row.indexOf(TYPE_SEPARATOR);
        if (index < 0) {
            throw new IllegalArgumentException("Invalid role path: " + row);
        }
        addRolePath(sourceId, row.substring(0, index), row.substring(index + 1));
    }

    /**
     * Adds the role paths of a role.
     *
     * @param roleId the role
     * @param rolePathList its role paths on the repository
     */
    public void addRolePaths(String roleId, RolePathList rolePathList) {
        getSource(roleId);
        if (rolePathList == null) {
            return;
        }
        for (Object item : rolePathList) {
            RolePathRow row = (RolePathRow) item;
            addRolePath(roleId, row.getType(), row.getValue());
        }
    }

    /**
     * Adds permission rows of a source, e.g. rows calculated earlier.
     *
     * @param sourceId the source
     * @param rows the rows "type:path", may be null
     */
    public void addPerms(String sourceId, String[] rows) {
        getSource(sourceId);
        if (rows == null) {
            return;
        }
        for (String row : rows) {
            addRolePath(sourceId, row);
        }
    }

    /**
     * @return the combined permission rows "type:path", sorted by path
     */
    public String[] calculatePerms() {
        TreeSet<String> paths = new TreeSet<String>();
        for (Map<String, String> rules : mSources.values()) {
            paths.addAll(rules.keySet());
        }
        List<String> perms = new ArrayList<String>(paths.size());
        for (String path : paths) {
            int strongest = -1;
            for (Map<String, String> rules : mSources.values()) {
                String type = getEffectiveType(rules, path);
                if (type != null) {
                    strongest = Math.max(strongest, TYPES.indexOf(type));
                }
            }
            // a path no source decides gives no access
            perms.add((strongest < 0 ? TYPES.get(0) : TYPES.get(strongest)) + TYPE_SEPARATOR + path);
        }
        return perms.toArray(new String[perms.size()]);
    }

    private void addRolePath(String sourceId, String type, String path) {
        if (!TYPES.contains(type)) {
            throw new IllegalArgumentException("Invalid role path type: " + type);
        }
        String normalizedPath = normalize(path);
        Map<String, String> rules = getSource(sourceId);
        String current = rules.get(normalizedPath);
        // the same source naming a path twice keeps the stronger permission
        if (current == null || TYPES.indexOf(type) > TYPES.indexOf(current)) {
            rules.put(normalizedPath, type);
        }
    }

    private Map<String, String> getSource(String sourceId) {
        Map<String, String> rules = mSources.get(sourceId);
        if (rules == null) {
            rules = new LinkedHashMap<String, String>();
            mSources.put(sourceId, rules);
        }
        return rules;
    }

    /**
     * @return the type of the source's most specific rule covering the path, null if none covers it
     */
    private static String getEffectiveType(Map<String, String> rules, String path) {
        String bestPath = null;
        for (String rulePath : rules.keySet()) {
            if (covers(rulePath, path) && (bestPath == null || rulePath.length() > bestPath.length())) {
                bestPath = rulePath;
            }
        }
        return bestPath == null ? null : rules.get(bestPath);
    }

    /**
     * @return true if the rule path is the path or one of its ancestors
     */
    private static boolean covers(String rulePath, String path) {
        return rulePath.equals(PATH_SEPARATOR) || rulePath.equals(path) || path.startsWith(rulePath + PATH_SEPARATOR);
    }

    /**
     * @return the path starting with "/" and, unless it is the root, without a trailing "/"
     */
    private static String normalize(String path) {
        String normalized = path == null ? "" : path.trim();
        if (!normalized.startsWith(PATH_SEPARATOR)) {
            normalized = PATH_SEPARATOR + normalized;
        }
        while (normalized.length() > 1 && normalized.endsWith(PATH_SEPARATOR)) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
