/*
 * Carries one recently accessed object as a row: its key and title, each stored and returned
 * exactly as set, with no checks or defaults.
 */
package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * An object a user accessed recently: its id and title.
 */
public class RecentObjectRow extends DataRow {

    private static final long serialVersionUID = 2446812733163393049L;

    /**
     * Stays null until setId is called.
     */
    private ObjectKey mId;
    private String mTitle;

    public ObjectKey getId() {
        return mId;
    }

    public void setId(ObjectKey id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
