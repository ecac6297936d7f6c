/*
 * Groups the tasks that share one status, keeping the status id and status text together with the
 * list of SimpleArtifact tasks under that status. The list is stored and returned as given,
 * without copying, so changes the caller makes show through.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;

import java.util.List;

public class TaskItem {

    private String mStatusId;
    private String mStatus;
    private List<SimpleArtifact> mTasks;

    public String getStatusId() {
        return mStatusId;
    }

    public void setStatusId(String statusId) {
        mStatusId = statusId;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public List<SimpleArtifact> getTasks() {
        return mTasks;
    }

    public void setTasks(List<SimpleArtifact> tasks) {
        this.mTasks = tasks;
    }
}
