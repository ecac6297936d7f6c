package com.galroto.ctf.saturn.client.apps.taskboard;

/**
 * A status column of a taskboard: the id of the status field value and its text.
 */
public class TaskboardStatus {

    private String mId;

    private String mDesc;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * @return the status text
     */
    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }
}
