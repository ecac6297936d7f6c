package com.galroto.ctf.common.server.taskboard.domain;

/**
 * A backlog tracker of a taskboard, with the field holding the size of its items.
 */
public interface TaskboardBacklogPreference {

    /**
     * @return the id of the tracker
     */
    String getBacklogTrackerId();

    /**
     * @return the field holding the size of a backlog item
     */
    String getBacklogSizeField();

    void setBacklogSizeField(String backlogSizeField);

    /**
     * @return the taskboard settings the tracker belongs to
     */
    TaskboardPreference getTaskboardPreference();
}
