/*
 * Holds one SCM external system as a list row: its key, title, description, adapter name and
 * category, approval flag, and who created and last changed it and when. The accessors only store
 * and return values, with no checks or defaults.
 */
package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;

import java.util.Date;

/**
 * Row of a {@link ScmExternalSystemList}: one SCM external system.
 */
public class ScmExternalSystemRow extends CustomDataRow {

    /**
     * Java serialization refuses a stream whose serialVersionUID differs from this value, so
     * change it only when the serialized form stops being compatible.
     */
    private static final long serialVersionUID = 699480302960264109L;

    private ExternalSystemKey mId;

    private String mTitle;

    private String mDescription;

    private String mAdapterName;

    private String mAdapterCategory;

    /**
     * This is a boxed Boolean, so it has three states: an unset row returns null rather than
     * false. Unboxing it directly, as in if (row.getRequiresApproval()), then throws
     * NullPointerException, while Boolean.TRUE.equals(row.getRequiresApproval()) treats null as
     * false.
     */
    private Boolean mRequiresApproval;

    /**
     * The setter keeps the caller's Date object rather than a copy, and the getter hands out that
     * same object, so mutating it changes this row; mDateLastModified behaves the same way.
     */
    private Date mDateCreated;

    private String mCreatedBy;

    private String mLastModifiedBy;

    private Date mDateLastModified;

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

    public String getAdapterCategory() {
        return mAdapterCategory;
    }

    public void setAdapterCategory(String adapterCategory) {
        mAdapterCategory = adapterCategory;
    }

    /**
     * @return true if requests on the system must be approved
     */
    public Boolean getRequiresApproval() {
        return mRequiresApproval;
    }

    /**
     * @param requiresApproval true if requests on the system must be approved
     */
    public void setRequiresApproval(Boolean requiresApproval) {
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
}
