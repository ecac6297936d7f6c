/*
 * Carries the fields of one request to create a repository, with plain getters and setters that do
 * no checks, so any field may be null. Most values come in pairs of an identifier and its text:
 * project path and project title, system key and system title, creator username and full name.
 * Setting one of a pair never updates the other, so callers must fill both.
 */
package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Data object of a request to create a repository.
 */
public class RepositoryRequestDO extends ObjectDO {

    /**
     * Java serialization refuses a stream whose serialVersionUID differs from this value, so
     * change it only when the serialized form stops being compatible.
     */
    private static final long serialVersionUID = 2741265611314255945L;

    /**
     * The title of the request, kept apart from mName, which the getter documents as the
     * repository's directory name.
     */
    private String mTitle;

    private String mName;

    private String mDescription;

    private String mComment;

    private ProjectPath mProjectPath;

    private String mProjectTitle;

    /**
     * Identifies the system by key; mSystemTitle is set separately and is not derived from it.
     */
    private ExternalSystemKey mSystemId;

    private String mSystemTitle;

    /**
     * The username identifies the creator; mCreatedByFullName is stored alongside it and is never
     * looked up from it here.
     */
    private String mCreatedByUsername;

    private String mCreatedByFullName;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the directory name of the repository
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the directory name of the repository
     */
    public void setName(String name) {
        mName = name;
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

    public ProjectPath getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(ProjectPath projectPath) {
        mProjectPath = projectPath;
    }

    public String getProjectTitle() {
        return mProjectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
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
