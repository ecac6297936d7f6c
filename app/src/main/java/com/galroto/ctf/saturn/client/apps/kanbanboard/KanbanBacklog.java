/*
 * Plain holder for the backlog artifacts shown under one kanban status, which is known by both a
 * status id and a status text.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;

import java.util.List;

/**
 * Data Transfer Object holding the backlog items of one kanban status
 */

public class KanbanBacklog {
    private String mStatusId;
    private String mStatus;
    /**
     * Stays unset until the setter runs, so the getter returns null on a fresh object.
     */
    private List<SimpleArtifact> mBacklogItems;

    public String getStatusId() {
        return mStatusId;
    }

    public void setStatusId(String statusId) {
        this.mStatusId = statusId;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public List<SimpleArtifact> getBacklogItems() {
        return mBacklogItems;
    }

    public void setBacklogItems(List<SimpleArtifact> backlogItems) {
        this.mBacklogItems = backlogItems;
    }

}
