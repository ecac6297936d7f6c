package com.jalvinex.sf.server.common.dao;

import java.util.List;

/**
 * Looks up the ids that replaced the ids of objects of an earlier installation (e.g. "forum12"),
 * kept in the table xid_mapping (old_id, new_id, project_path). Each row of a result holds
 * NEW_ID.
 */
public interface XidQueries {

    /**
     * @param oldId the earlier id or name
     * @param projectPath the path of the project the object now belongs to, e.g. "projects.foo"
     * @return the rows mapping the id within the project
     */
    @Query(sql = "SELECT new_id FROM xid_mapping WHERE old_id = ? AND project_path = ?",
            param = "oldId,projectPath", input = "oldId,projectPath")
    List getNewIdForProject(String oldId, String projectPath);

    /**
     * @param oldId the earlier id or name
     * @return the rows mapping the id outside any project
     */
    @Query(sql = "SELECT new_id FROM xid_mapping WHERE old_id = ? AND project_path IS NULL",
            param = "oldId", input = "oldId")
    List getNewIdWithoutProject(String oldId);
}
