package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.relationships.ArtifactAssignmentRelationship;
import com.jalvinex.sf.server.services.core.CustomDataList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of artifacts, one {@link ArtifactRow} per artifact.
 * <p>
 * The list normally holds all rows of its query. A list that holds one page of a result that the
 * database paginated is marked with {@link #setDatabasePaginated(boolean)} and knows the number
 * of rows of the whole result ({@link #setTotalCount(int)}).
 *
 * @param <T> the row class
 */
public class ArtifactList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 5113364519380727613L;

    private boolean mDatabasePaginated;

    private int mTotalCount;

    /**
     * The query of the list: the columns of {@link ArtifactRow} (all selected), and the members
     * "deleted" and "folderDeleted" (the deleted flags of the artifact and its tracker) for the
     * callers' conditions.
     *
     * @param artifact the artifact table
     * @return the query
     */
    public static Query getBaseQuery(ArtifactFields artifact) {
        Query query = new Query("artifact list");
        for (FieldElement column : addColumns(query, artifact).values()) {
            query.addSelect(column);
        }
        addConditionMembers(query, artifact);
        return query;
    }

    /**
     * Adds the members of the columns of {@link ArtifactRow} that come from the database.
     *
     * @param query the query
     * @param artifact the artifact table
     * @return the members by alias, in column order
     */
    static Map<String, FieldElement> addColumns(Query query, ArtifactFields artifact) {
        ItemFields item = artifact.extensionItem();
        FolderFields folder = item.folder();
        ProjectFields project = folder.project();
        UserFields assignee = artifact.relationshipUser(ArtifactAssignmentRelationship.getRelationship().getName());
        Map<String, FieldElement> columns = new LinkedHashMap<String, FieldElement>();
        add(columns, query, artifact.id(), "id");
        add(columns, query, item.title(), "title");
        add(columns, query, item.name(), "name");
        add(columns, query, item.version(), "version");
        add(columns, query, artifact.description(), "description");
        add(columns, query, artifact.priority(), "priority");
        add(columns, query, artifact.status().value(), "status");
        add(columns, query, artifact.status().id(), "statusId");
        add(columns, query, artifact.status().valueClass(), "statusClass");
        add(columns, query, artifact.category().value(), "category");
        add(columns, query, artifact.customer().value(), "customer");
        add(columns, query, artifact.group().value(), "artifactGroup");
        add(columns, query, artifact.estimatedEffort(), "estimatedEffort");
        add(columns, query, artifact.actualEffort(), "actualEffort");
        add(columns, query, artifact.remainingEffort(), "remainingEffort");
        add(columns, query, artifact.points(), "points");
        add(columns, query, artifact.autosumming(), "autosumming");
        add(columns, query, artifact.autoSummingPoints(), "autoSummingPoints");
        add(columns, query, artifact.closeDate(), "closeDate");
        add(columns, query, assignee.username(), "assignedToUsername");
        add(columns, query, assignee.fullName(), "assignedToFullname");
        add(columns, query, item.createdBy().username(), "submittedByUsername");
        add(columns, query, item.createdBy().fullName(), "submittedByFullname");
        add(columns, query, item.dateCreated(), "submittedDate");
        add(columns, query, item.dateLastModified(), "lastModifiedDate");
        add(columns, query, folder.id(), "folderId");
        add(columns, query, folder.title(), "folderTitle");
        add(columns, query, folder.path(), "folderPathString");
        add(columns, query, project.id(), "projectId");
        add(columns, query, project.title(), "projectTitle");
        add(columns, query, project.path(), "projectPathString");
        add(columns, query, item.planningFolder().id(), "planningFolderId");
        add(columns, query, item.team(), "teamId");
        return columns;
    }

    /**
     * Adds the members that only conditions use: "deleted" and "folderDeleted".
     *
     * @param query the query
     * @param artifact the artifact table
     */
    static void addConditionMembers(Query query, ArtifactFields artifact) {
        ItemFields item = artifact.extensionItem();
        query.addMember(item.deleted(), "deleted");
        query.addMember(item.folder().deleted(), "folderDeleted");
    }

    private static void add(Map<String, FieldElement> columns, Query query, String fieldPath, String alias) {
        columns.put(alias, query.addMember(fieldPath, alias));
    }

    /**
     * @param databasePaginated true if the list holds one page of a result that the database
     *        paginated, so that it is shown as it is
     */
    public void setDatabasePaginated(boolean databasePaginated) {
        mDatabasePaginated = databasePaginated;
    }

    @Override
    public boolean isDatabasePaginated() {
        return mDatabasePaginated || super.isDatabasePaginated();
    }

    /**
     * @param totalCount the number of rows of the whole result of a database paginated list
     */
    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    /**
     * @return the number of rows of the whole result for a database paginated list, else the number
     *         of rows of the list
     */
    @Override
    public int getTotalCount() {
        return mDatabasePaginated ? mTotalCount : super.getTotalCount();
    }
}
