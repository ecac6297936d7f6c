package com.jalvinex.sf.server.common.dao;

import java.util.List;

/**
 * Checks of the roles used across the project hierarchy. A project's ancestors are the
 * ancestor_project rows of the project other than project groups ('pgroup'); a role is used in a
 * project when a user (role_user) or a group (role_group) holds it there. Deleted roles do not
 * count. Each query returns one row whose ROLES_COUNT (and ROLES_COUNT_string) holds the answer.
 */
public interface RBACQueries {

    /**
     * @param projectId a project
     * @return the number of roles created in the project's ancestors that are used in the project
     *         or in one of its descendants
     */
    @Query(postgresSql = "SELECT COUNT(*) AS roles_count FROM role r"
            + " WHERE r.is_deleted = false"
            + " AND r.created_in_project IN (SELECT a.ancestor_project_id FROM ancestor_project a"
            + "  WHERE a.project_id = ? AND a.parent_type <> 'pgroup')"
            + " AND (EXISTS (SELECT 1 FROM role_user ru WHERE ru.role_id = r.id"
            + "   AND (ru.project_id = ? OR ru.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "    WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup')))"
            + "  OR EXISTS (SELECT 1 FROM role_group rg WHERE rg.role_id = r.id"
            + "   AND (rg.project_id = ? OR rg.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "    WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup'))))",
            oracleSql = "SELECT COUNT(*) AS roles_count FROM role r"
            + " WHERE r.is_deleted = 0"
            + " AND r.created_in_project IN (SELECT a.ancestor_project_id FROM ancestor_project a"
            + "  WHERE a.project_id = ? AND a.parent_type <> 'pgroup')"
            + " AND (EXISTS (SELECT 1 FROM role_user ru WHERE ru.role_id = r.id"
            + "   AND (ru.project_id = ? OR ru.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "    WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup')))"
            + "  OR EXISTS (SELECT 1 FROM role_group rg WHERE rg.role_id = r.id"
            + "   AND (rg.project_id = ? OR rg.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "    WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup'))))",
            param = "projectId,projectId,projectId,projectId,projectId", input = "projectId")
    List isParentRolesUsedByMeOrMyChildren(String projectId);

    /**
     * @param projectId a project
     * @param newParentProjectId the project that is to become its parent
     * @return 1 if every role created in the project's ancestors and used in the project or its
     *         descendants is created in the new parent or one of its ancestors, else 0
     */
    @Query(postgresSql = "SELECT COUNT(*) AS roles_count FROM project p WHERE p.id = ?"
            + " AND NOT EXISTS (SELECT 1 FROM role r"
            + "  WHERE r.is_deleted = false"
            + "  AND r.created_in_project IN (SELECT a.ancestor_project_id FROM ancestor_project a"
            + "   WHERE a.project_id = ? AND a.parent_type <> 'pgroup')"
            + "  AND r.created_in_project <> ?"
            + "  AND r.created_in_project NOT IN (SELECT n.ancestor_project_id FROM ancestor_project n"
            + "   WHERE n.project_id = ? AND n.parent_type <> 'pgroup')"
            + "  AND (EXISTS (SELECT 1 FROM role_user ru WHERE ru.role_id = r.id"
            + "    AND (ru.project_id = ? OR ru.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "     WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup')))"
            + "   OR EXISTS (SELECT 1 FROM role_group rg WHERE rg.role_id = r.id"
            + "    AND (rg.project_id = ? OR rg.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "     WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup')))))",
            oracleSql = "SELECT COUNT(*) AS roles_count FROM project p WHERE p.id = ?"
            + " AND NOT EXISTS (SELECT 1 FROM role r"
            + "  WHERE r.is_deleted = 0"
            + "  AND r.created_in_project IN (SELECT a.ancestor_project_id FROM ancestor_project a"
            + "   WHERE a.project_id = ? AND a.parent_type <> 'pgroup')"
            + "  AND r.created_in_project <> ?"
            + "  AND r.created_in_project NOT IN (SELECT n.ancestor_project_id FROM ancestor_project n"
            + "   WHERE n.project_id = ? AND n.parent_type <> 'pgroup')"
            + "  AND (EXISTS (SELECT 1 FROM role_user ru WHERE ru.role_id = r.id"
            + "    AND (ru.project_id = ? OR ru.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "     WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup')))"
            + "   OR EXISTS (SELECT 1 FROM role_group rg WHERE rg.role_id = r.id"
            + "    AND (rg.project_id = ? OR rg.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "     WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup')))))",
            param = "projectId,projectId,newParentProjectId,newParentProjectId,projectId,projectId,projectId,projectId",
            input = "projectId,newParentProjectId")
    List isParentRolesVisibleWithNewParent(String projectId, String newParentProjectId);

    /**
     * @param projectId a project
     * @return the number of roles created in the project that are used in one of its descendants
     */
    @Query(postgresSql = "SELECT COUNT(*) AS roles_count FROM role r"
            + " WHERE r.is_deleted = false AND r.created_in_project = ?"
            + " AND (EXISTS (SELECT 1 FROM role_user ru WHERE ru.role_id = r.id"
            + "   AND ru.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "    WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup'))"
            + "  OR EXISTS (SELECT 1 FROM role_group rg WHERE rg.role_id = r.id"
            + "   AND rg.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "    WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup')))",
            oracleSql = "SELECT COUNT(*) AS roles_count FROM role r"
            + " WHERE r.is_deleted = 0 AND r.created_in_project = ?"
            + " AND (EXISTS (SELECT 1 FROM role_user ru WHERE ru.role_id = r.id"
            + "   AND ru.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "    WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup'))"
            + "  OR EXISTS (SELECT 1 FROM role_group rg WHERE rg.role_id = r.id"
            + "   AND rg.project_id IN (SELECT d.project_id FROM ancestor_project d"
            + "    WHERE d.ancestor_project_id = ? AND d.parent_type <> 'pgroup')))",
            param = "projectId,projectId,projectId", input = "projectId")
    List isMyRolesUsedInMyChildren(String projectId);
}
