package com.jalvinex.sf.server.services.field;

/**
 * Plain holder for one comment's id, author full name, creation date and text. The date is stored
 * as an already formatted string, so nothing here parses it or applies a time zone.
 */
public class Comment {

    /**
     * The id of the resource
     */
    private String mId;

    /**
     * The fullname of the user who created the comment
     */
    private String mCreatedByFullname;

    /**
     * The string format of the date created
     */
    private String mDateCreated;

    /**
     * The comment text
     */
    private String mDescription;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getCreatedByFullname() {
        return mCreatedByFullname;
    }

    public void setCreatedByFullname(String createdByFullname) {
        mCreatedByFullname = createdByFullname;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(String dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

}
