package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.FolderRow;

/**
 * One row of a {@link TrackerList}: a tracker (a folder row, whose key is a tracker key) with its
 * icon.
 */
public class TrackerRow extends FolderRow {

    private static final long serialVersionUID = 1741413071213345103L;

    private String mIcon;

    /**
     * @return the icon of the tracker
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * @param icon the icon of the tracker
     */
    public void setIcon(String icon) {
        mIcon = icon;
    }
}
