/*
 * Carries one pending replica registration request as a list row: its own RequestKey, who made it
 * and when, the replica's name, host and description, the external system with its title, and a
 * comment. Every setter stores its argument exactly as given, with no checks or conversion. Unlike
 * ReplicaRequestDO, this row holds the external system as a plain string and adds a creation date.
 */
package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.RequestKey;

import java.util.Date;

/**
 * Row of a {@link ReplicaRequestList}: a pending request to register a replica server.
 */
public class ReplicaRequestRow extends CustomDataRow {

    private static final long serialVersionUID = -4124809117361300027L;

    /**
     * The id is a RequestKey that is set through setId; the row does not derive it from any other
     * field.
     */
    private RequestKey mId;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    /**
     * The setter stores the Date reference itself and the getter returns that same object, so
     * changing the returned Date changes the row's creation date.
     */
    private Date mCreatedDate;

    private String mName;

    private String mHost;

    private String mDescription;

    /**
     * Held as text rather than as an ExternalSystemKey, so any string is accepted and nothing
     * checks that it names an existing system.
     */
    private String mSystem;

    private String mSystemTitle;

    private String mComment;

    public RequestKey getId() {
        return mId;
    }

    public void setId(RequestKey id) {
        mId = id;
    }

    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }

    public String getCreatedByFullName() {
        return mCreatedByFullName;
    }

    public void setCreatedByFullName(String createdByFullName) {
        mCreatedByFullName = createdByFullName;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the id of the external system
     */
    public String getSystem() {
        return mSystem;
    }

    /**
     * @param system the id of the external system
     */
    public void setSystem(String system) {
        // The id is stored exactly as given, and null is accepted.
        mSystem = system;
    }

    public String getSystemTitle() {
        return mSystemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        mSystemTitle = systemTitle;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }
}
