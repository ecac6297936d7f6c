package com.galroto.ctf.saturn.client.apps.reports;

/**
 * The display data of a report category: id and title. Two categories with the same id are
 * equal.
 */
public class SimpleReportCategory {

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SimpleReportCategory)) {
            return false;
        }
        String otherId = ((SimpleReportCategory) obj).mId;
        return (mId == null) ? otherId == null : mId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return (mId == null) ? 0 : mId.hashCode();
    }
}
