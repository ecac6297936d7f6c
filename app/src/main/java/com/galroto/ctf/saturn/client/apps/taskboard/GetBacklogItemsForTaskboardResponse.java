/*
 * Result of GetBacklogItemsForTaskboard. The response type says which outcome occurred, while
 * items and the task tracker id are filled only on Success. The early exit for a missing
 * preference or an empty folder path leaves all three null.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import java.util.List;

public class GetBacklogItemsForTaskboardResponse {
    private List<BacklogItem> mItems;
    private String mTaskTrackerId;
    private GetBacklogItemsForTaskboardResponseType mResponseType;

    public GetBacklogItemsForTaskboardResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(GetBacklogItemsForTaskboardResponseType responseType) {
        mResponseType = responseType;
    }

    public List<BacklogItem> getItems() {
        return mItems;
    }

    public void setItems(List<BacklogItem> items) {
        mItems = items;
    }

    public String getTaskTrackerId() {
        return mTaskTrackerId;
    }

    public void setTaskTrackerId(String taskTrackerId) {
        mTaskTrackerId = taskTrackerId;
    }
}
