/*
 * Maps a row of item_rank, which stores a long rank for an item either against a planning folder
 * (pf_id) or, when pf_id is null, against the project alone. The named queries read these rows by
 * item, by item and planning folder, by project ordered by rank, and by folder path joined through
 * the Folder entity.
 */
package com.galroto.ctf.core.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Entity representing the rank of an item for a planning folder
 */
@Entity
@Table(name = "item_rank")
@NamedQueries({
        // The pf_id match uses =, so under SQL null rules a null :planningFolderId matches
        // nothing; rows without a planning folder are reached through findSemiUniversalRank's IS
        // NULL test instead. This query and findRanksByItemAndPf have the same JPQL. In the two
        // path queries, SUBSTRING(f1.path, 1, LENGTH(:minimumAssignedPlanningFolderPath)) =
        // :minimumAssignedPlanningFolderPath is a prefix test: with 'a/b', assigned folder paths
        // 'a/b' and 'a/b/c' both match.
        @NamedQuery(name = "ItemRank.findByItemAndPf", query = "SELECT i FROM ItemRank i WHERE i.itemId = :itemId AND i.planningFolderId =  :planningFolderId"),
        @NamedQuery(name = "ItemRank.findSemiUniversalRank", query = "SELECT i FROM ItemRank i WHERE i.itemId = :itemId AND i.planningFolderId IS NULL AND i.projectId= :projectId"),
        @NamedQuery(name = "ItemRank.findByItem", query = "SELECT i FROM ItemRank i WHERE i.itemId = :itemId"),
        @NamedQuery(name = "ItemRank.findRanksByItemAndPf", query = "SELECT i FROM ItemRank i WHERE i.itemId = :itemId AND i.planningFolderId = :planningFolderId"),
        @NamedQuery(name = "ItemRank.findRanksByProject", query = "SELECT i FROM ItemRank i WHERE i.projectId = :projectId order by i.rank ASC"),
        @NamedQuery(name = "ItemRank.findByPlanningFolderPathAndAssignedPlanningFolderPath", query = "SELECT i FROM ItemRank i, Folder f, Folder f1 WHERE i.planningFolderId = f.id AND f.path = :planningFolderPath AND f.project.id = :projectId AND (SUBSTRING(f1.path, 1, LENGTH(:minimumAssignedPlanningFolderPath)) = :minimumAssignedPlanningFolderPath OR  f1.path = :assignedPlanningFolderPath) AND f1.id = i.assignedPlanningFolderId"),
        @NamedQuery(name = "ItemRank.findSemiUniversalRowsByProjectIdAndAssignedPlanningFolderPath", query = "SELECT i FROM ItemRank i, Folder f1 WHERE i.planningFolderId IS NULL AND i.projectId = :projectId AND (SUBSTRING(f1.path, 1, LENGTH(:minimumAssignedPlanningFolderPath))  = :minimumAssignedPlanningFolderPath OR f1.path = :assignedPlanningFolderPath) AND f1.id = i.assignedPlanningFolderId") })
@SuppressWarnings("serial")
public class ItemRank implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // Ordering key; findRanksByProject sorts on it ascending, lowest first.
    @Column(name = "rank")
    private long rank;
    @Column(name = "item_id")
    private String itemId;
    // A null value marks the project-level row that findSemiUniversalRank and
    // findSemiUniversalRowsByProjectIdAndAssignedPlanningFolderPath select.
    @Column(name = "pf_id")
    private String planningFolderId;
    @Column(name = "project_id")
    private String projectId;
    // Joined to Folder.id in both path queries, whose tests on that folder's path decide which
    // rows they return.
    @Column(name = "assigned_pf_id")
    private String assignedPlanningFolderId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getRank() {
        return rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getPlanningFolderId() {
        return planningFolderId;
    }

    public void setPlanningFolderId(String pfId) {
        this.planningFolderId = pfId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getAssignedPlanningFolderId() {
        return assignedPlanningFolderId;
    }

    public void setAssignedPlanningFolderId(String assignedPfId) {
        this.assignedPlanningFolderId = assignedPfId;
    }
}
