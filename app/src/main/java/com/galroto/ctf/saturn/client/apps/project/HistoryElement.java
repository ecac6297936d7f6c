package com.galroto.ctf.saturn.client.apps.project;

/**
 * One object in the user's edited or viewed history: its id and the title shown for it.
 */
public class HistoryElement {

    private String mId;

    private String mTitle;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
