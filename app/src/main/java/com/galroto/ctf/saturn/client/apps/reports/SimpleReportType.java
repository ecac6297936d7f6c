/*
 * Carries a report type's display fields through plain setters and getters, with identity resting
 * on the id alone so that instances can serve as keys of hash-based sets and maps.
 */
package com.galroto.ctf.saturn.client.apps.reports;

/**
 * The display data of a report type: id, title, image URL and description. Two report types
 * with the same id are equal.
 */
public class SimpleReportType {

    private String mId;

    private String mTitle;

    private String mImageUrl;

    private String mDescription;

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

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Title, image URL and description play no part; a null argument fails the instanceof test and
     * gives false, and a subclass instance with the same id counts as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SimpleReportType)) {
            return false;
        }
        String otherId = ((SimpleReportType) obj).mId;
        return (mId == null) ? otherId == null : mId.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, and changing the id of an element already in a
        // hash set leaves it unfindable.
        return (mId == null) ? 0 : mId.hashCode();
    }
}
