package com.jalvinex.sf.common.access;

import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ObjectType.OperationCategory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operation clusters: named groups of operations that roles are given as a whole, such as
 * "tracker_view" or "project_admin".
 * <p>
 * A standard cluster is named "&lt;area&gt;_&lt;category&gt;" and holds the operations of that
 * category of the object types of the area (for example "tracker_edit": the "edit" operations
 * of trackers and artifacts). Besides the operation categories of the types, a cluster name can
 * end with "participate" (the "create" and "edit" operations), "commit" (the "use" operations),
 * "private_view" and "private_participate" (the view, create and edit operations on private
 * objects); the plain "view" and "participate" clusters leave the private operations out.
 * An "admin" cluster lets its holder work in the whole area: it holds the "view", "info",
 * "create", "edit" and "admin" operations, the private ones too (the founder of a project is
 * given the areas' "admin" and "delete" clusters alone); deleting is a cluster of its own.
 * "project_admin" also holds every operation on the project's roles. Approving the changes
 * that others make ("administerChange") is administration: it belongs to the "admin" cluster of
 * the area, not to the category "edit" that it is defined in.
 * A site-wide cluster is a standard cluster named with the prefix "sitewide_" (for example
 * "sitewide_project_group_admin": the administration of project groups in every project).
 * Other clusters, such as those of integrated applications, are added with
 * {@link #addCluster(String, Operation[])}.
 */
public final class OperationClusterUtil {

    private static final String TYPE_PACKAGE = "com.jalvinex.sf.server.types.";

    private static final String SITEWIDE_PREFIX = "sitewide_";

    /** Area of a cluster name to the names of the object types of the area. */
    private static final Map<String, String[]> AREAS = new HashMap<String, String[]>();

    /** Areas whose clusters administer the site rather than a project. */
    private static final Set<String> SITE_AREAS = new HashSet<String>(Arrays.asList("user", "group", "role",
            "systools", "integration", "category", "projectgroup", "project_group", "datamart"));

    static {
        AREAS.put("project", new String[] { "Project" });
        AREAS.put("tracker", new String[] { "TrackerAppFolder", "Tracker", "Artifact" });
        AREAS.put("planning", new String[] { "PlanningAppFolder", "PlanningFolder" });
        AREAS.put("docman", new String[] { "DocumentAppFolder", "DocumentFolder", "Document" });
        AREAS.put("taskmgr", new String[] { "TaskAppFolder", "TaskGroup", "Task" });
        AREAS.put("discussion", new String[] { "DiscussionAppFolder", "Forum", "Topic", "Post" });
        AREAS.put("frs", new String[] { "FrsAppFolder", "Package", "Release", "FrsFile" });
        AREAS.put("scm", new String[] { "ScmAppFolder", "Repository", "Commit" });
        AREAS.put("wiki", new String[] { "WikiAppFolder", "WikiPage" });
        AREAS.put("page", new String[] { "PageAppFolder", "Page" });
        AREAS.put("news", new String[] { "NewsAppFolder", "NewsPost" });
        AREAS.put("team", new String[] { "Team" });
        AREAS.put("reports", new String[] { "Report" });
        AREAS.put("pkgmgmt_pkg", new String[] { "ApplPackage" });
        AREAS.put("pkgmgmt_env", new String[] { "Environment" });
        AREAS.put("application", new String[] { "Application" });
        AREAS.put("pkgmgmt_appln", new String[] { "Application" });
        AREAS.put("user", new String[] { "User" });
        AREAS.put("group", new String[] { "Group" });
        AREAS.put("role", new String[] { "Role" });
        AREAS.put("systools", new String[] { "SysTools" });
        AREAS.put("integration", new String[] { "Integration" });
        AREAS.put("category", new String[] { "Category" });
        AREAS.put("projectgroup", new String[] { "ProjectGroup" });
        AREAS.put("project_group", new String[] { "ProjectGroup" });
        AREAS.put("datamart", new String[] { "DatamartAppFolder" });
    }

    /** Clusters known so far, by name. */
    private static final Map<String, Operation[]> smClusters = new ConcurrentHashMap<String, Operation[]>();

    private OperationClusterUtil() {
    }

    /**
     * Adds or replaces a cluster.
     *
     * @param clusterName the cluster name
     * @param operations its operations
     */
    public static void addCluster(String clusterName, Operation[] operations) {
        smClusters.put(clusterName, operations.clone());
    }

    /**
     * @param clusterName a cluster name
     * @return the operations of the cluster
     * @throws NoSuchOperationClusterException if there is no such cluster
     */
    public static Operation[] getClusterOperations(String clusterName) throws NoSuchOperationClusterException {
        if (clusterName == null) {
            throw new NoSuchOperationClusterException(clusterName);
        }
        Operation[] operations = smClusters.get(clusterName);
        if (operations == null) {
            operations = buildStandardCluster(clusterName);
            if (operations == null) {
                throw new NoSuchOperationClusterException(clusterName);
            }
            smClusters.put(clusterName, operations);
        }
        return operations.clone();
    }

    /**
     * @param clusterName a cluster name
     * @return true if the cluster administers the site (users, groups, roles, site tools,
     *         integrations, categories, project groups, reports data) rather than a project
     */
    public static boolean isSiteAdministrationCluster(String clusterName) {
        String area = getArea(clusterName);
        return area != null && SITE_AREAS.contains(area);
    }

    /**
     * @return the longest area the cluster name starts with (followed by "_"), or null
     */
    private static String getArea(String clusterName) {
        String area = null;
        if (clusterName != null) {
            clusterName = withoutSitewidePrefix(clusterName);
            for (String candidate : AREAS.keySet()) {
                if (clusterName.startsWith(candidate + "_") && (area == null || candidate.length() > area.length())) {
                    area = candidate;
                }
            }
        }
        return area;
    }

    private static String withoutSitewidePrefix(String clusterName) {
        return clusterName.startsWith(SITEWIDE_PREFIX) ? clusterName.substring(SITEWIDE_PREFIX.length()) : clusterName;
    }

    private static Operation[] buildStandardCluster(String clusterName) {
        String area = getArea(clusterName);
        if (area == null) {
            return null;
        }
        String suffix = withoutSitewidePrefix(clusterName).substring(area.length() + 1).toLowerCase(Locale.ENGLISH);
        boolean privateOnly = suffix.startsWith("private_");
        String kind = privateOnly ? suffix.substring("private_".length()) : suffix;
        // "<area>_<type>_<kind>" (e.g. "docman_folder_delete") keeps to the area's types named so
        String typeSuffix = kind.indexOf('_') > 0 ? kind.substring(0, kind.indexOf('_')) : "";
        kind = kind.substring(typeSuffix.isEmpty() ? 0 : typeSuffix.length() + 1);

        Set<String> categories = new HashSet<String>();
        if ("participate".equals(kind)) {
            categories.add("create");
            categories.add("edit");
        } else if ("commit".equals(kind)) {
            categories.add("use");
        } else if ("admin".equals(kind)) {
            categories.addAll(Arrays.asList("view", "info", "create", "edit", "admin"));
        } else {
            categories.add(kind);
        }
        boolean privateSplit = privateOnly || "participate".equals(kind) || "view".equals(kind);

        Set<Operation> operations = new LinkedHashSet<Operation>();
        for (String typeName : AREAS.get(area)) {
            if (!typeName.toLowerCase(Locale.ENGLISH).endsWith(typeSuffix)) {
                continue;
            }
            for (Operation operation : getOperations(typeName)) {
                String category = "administerChange".equals(operation.getName()) ? "admin"
                        : operation.getCategoryName().toLowerCase(Locale.ENGLISH);
                if (!categories.contains(category)) {
                    continue;
                }
                boolean isPrivate = operation.getName().toLowerCase(Locale.ENGLISH).contains("private");
                if (privateSplit && isPrivate != privateOnly) {
                    continue;
                }
                operations.add(operation);
            }
        }
        if ("project_admin".equals(withoutSitewidePrefix(clusterName))) {
            operations.addAll(getOperations("Role"));
        }
        // a kind the area's types do not define (e.g. "team_delete") is a cluster without operations
        return operations.toArray(new Operation[operations.size()]);
    }

    /**
     * @return the operations the type class XType defines in its CATEGORY_* constants
     */
    private static List<Operation> getOperations(String typeName) {
        Class<?> typeClass;
        try {
            typeClass = Class.forName(TYPE_PACKAGE + typeName + "Type", true, OperationClusterUtil.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return Collections.emptyList();
        }
        List<Operation> operations = new ArrayList<Operation>();
        for (Field categoryField : typeClass.getFields()) {
            if (!Modifier.isStatic(categoryField.getModifiers())
                    || !OperationCategory.class.isAssignableFrom(categoryField.getType())) {
                continue;
            }
            try {
                Object category = categoryField.get(null);
                for (Field operationField : category.getClass().getFields()) {
                    if (Operation.class.isAssignableFrom(operationField.getType())) {
                        operations.add((Operation) operationField.get(category));
                    }
                }
            } catch (IllegalAccessException e) {
                // not a readable category
            }
        }
        return operations;
    }
}
