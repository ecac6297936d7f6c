package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;

import java.util.Date;

/**
 * Row of a {@link ReplicableScmExternalSystemList}: an SCM external system whose repositories
 * replica servers can copy.
 */
public class ReplicableScmExternalSystemRow extends CustomDataRow {

    private static final long serialVersionUID = 4248171681841285770L;

    private ExternalSystemKey mId;

    private String mTitle;

    private String mDescription;

    private String mAdapterName;

    private boolean mRequiresApproval;

    private Date mDateCreated;

    private String mCreatedBy;

    private String mLastModifiedBy;

    private Date mDateLastModified;

    private boolean mIsSvnEdge;

    private String mScmUrl;

    private String mScmViewerUrl;

    public ExternalSystemKey getId() {
        return mId;
    }

    public void setId(ExternalSystemKey id) {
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

    public String getAdapterName() {
        return mAdapterName;
    }

    public void setAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    /**
     * @return true if new replicas of the system must be approved
     */
    public boolean getRequiresApproval() {
        return mRequiresApproval;
    }

    /**
     * @param requiresApproval true if new replicas of the system must be approved
     */
    public void setRequiresApproval(boolean requiresApproval) {
        mRequiresApproval = requiresApproval;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public String getLastModifiedBy() {
        return mLastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        mLastModifiedBy = lastModifiedBy;
    }

    public Date getDateLastModified() {
        return mDateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }

    /**
     * @return true if the system is a Subversion edge server
     */
    public boolean getIsSvnEdge() {
        return mIsSvnEdge;
    }

    /**
     * @param isSvnEdge true if the system is a Subversion edge server
     */
    public void setIsSvnEdge(boolean isSvnEdge) {
        mIsSvnEdge = isSvnEdge;
    }

    public String getScmUrl() {
        return mScmUrl;
    }

    public void setScmUrl(String scmUrl) {
        mScmUrl = scmUrl;
    }

    public String getScmViewerUrl() {
        return mScmViewerUrl;
    }

    public void setScmViewerUrl(String scmViewerUrl) {
        mScmViewerUrl = scmViewerUrl;
    }
}
