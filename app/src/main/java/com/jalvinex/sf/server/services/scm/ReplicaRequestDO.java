/*
 * Holds one request to register a replica server: the server's name, host, description and a
 * comment, the external system it is for together with that system's title, and the creator's
 * username and full name. Every member is a plain getter or setter with no checks, so any field
 * may be null or empty. The key and other shared data come from ObjectDO.
 */
package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;

/**
 * Data object of a request to register a replica server for an external system.
 */
public class ReplicaRequestDO extends ObjectDO {

    private static final long serialVersionUID = -4443846690576995329L;

    private String mName;

    private String mHost;

    private String mDescription;

    private String mComment;

    /**
     * The external system is kept as a typed key, unlike ReplicaRequestRow, which holds it as a
     * string.
     */
    private ExternalSystemKey mSystemId;

    private String mSystemTitle;

    /**
     * The username and the full name are separate fields, so setting one never updates the other.
     */
    private String mCreatedByUsername;

    private String mCreatedByFullName;

    public String getName() {
        return mName;
    }

    /**
     * The name is stored exactly as given; nothing here checks it for null, blanks or duplicates.
     */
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

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public ExternalSystemKey getSystemId() {
        return mSystemId;
    }

    public void setSystemId(ExternalSystemKey systemId) {
        mSystemId = systemId;
    }

    public String getSystemTitle() {
        return mSystemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        mSystemTitle = systemTitle;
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
}
