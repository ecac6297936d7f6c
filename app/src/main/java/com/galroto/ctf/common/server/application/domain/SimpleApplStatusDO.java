package com.galroto.ctf.common.server.application.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * The data of an application status, as the services hand it out.
 */
public class SimpleApplStatusDO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mTitle;
    private String mDescription;
    private String mProjectId;
    private int mVersion;
    private String mCreatedBy;
    private Date mCreatedDate;
    private String mLastModifiedBy;
    private Date mLastModifiedDate;

    /**
     * An empty status, filled through the setters.
     */
    public SimpleApplStatusDO() {
    }

    /**
     * A status as the query findApplStatusesByProjectId selects it.
     */
    public SimpleApplStatusDO(String id, String title, String description, String projectId, int version,
            String createdBy, Date createdDate, String lastModifiedBy, Date lastModifiedDate) {
        mId = id;
        mTitle = title;
        mDescription = description;
        mProjectId = projectId;
        mVersion = version;
        mCreatedBy = createdBy;
        mCreatedDate = createdDate;
        mLastModifiedBy = lastModifiedBy;
        mLastModifiedDate = lastModifiedDate;
    }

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

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the id of the project the status belongs to
     */
    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * @return the id of the user who created the status
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    /**
     * @return the id of the user who changed the status last
     */
    public String getLastModifiedBy() {
        return mLastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        mLastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }
}
