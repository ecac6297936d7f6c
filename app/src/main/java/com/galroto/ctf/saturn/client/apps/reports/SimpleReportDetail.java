/*
 * Carries the listing metadata of one saved report (identity, title, description, type, category,
 * project path, creator, modifier and access level) with creation and modification timestamps. It
 * is a plain mutable bean: setters store values as given, getters return them, and every field is
 * null until set.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.Date;

public class SimpleReportDetail {

    /**
     * The surrogate id is held as a String, whereas UpdateReportRequest carries it as an int, so
     * code moving between the two must convert it.
     */
    private String mSurrogateId;
    private String mTitle;
    private String mDescription;
    private String mType;
    private String mCategory;
    private String mProjectPath;
    /**
     * Creator is kept as mCreatedBy and modifier as mModifiedById; both are plain strings with no
     * format enforced here.
     */
    private String mCreatedBy;
    /**
     * Date objects are mutable and are stored and returned by reference, so a caller changing a
     * returned Date changes this object's value.
     */
    private Date mDateCreated;
    private String mModifiedById;
    private Date mDateModified;
    private String mAccessLevel;

    public String getSurrogateId() {
        return mSurrogateId;
    }

    public void setSurrogateId(final String surrogateId) {
        mSurrogateId = surrogateId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(final String description) {
        mDescription = description;
    }

    public String getType() {
        return mType;
    }

    public void setType(final String type) {
        mType = type;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(final String category) {
        mCategory = category;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(final String projectPath) {
        mProjectPath = projectPath;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(final String createdBy) {
        mCreatedBy = createdBy;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(final Date dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getModifiedById() {
        return mModifiedById;
    }

    public void setModifiedById(final String modifiedById) {
        mModifiedById = modifiedById;
    }

    public Date getDateModified() {
        return mDateModified;
    }

    public void setDateModified(final Date dateModified) {
        mDateModified = dateModified;
    }

    public String getAccessLevel() {
        return mAccessLevel;
    }

    public void setAccessLevel(final String accessLevel) {
        mAccessLevel = accessLevel;
    }

}
