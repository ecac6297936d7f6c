/*
 * Carries the inputs of one user picker search: the values that locate the picker configuration,
 * the current selection, the search term with its scope, and paging settings. The search command
 * reads it, and it holds no logic of its own.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.main.ProjectData;

public class UserPickerSearchRequest {

    /**
     * Form id
     */
    private String mFormId;
    /**
     * Element name
     */
    private String mElementName;
    /**
     * "all" to return all matches
     */
    private String mWildcard;
    /**
     * Copied into the response only when non-null.
     */
    private String mReturnTo;
    /**
     * "true" or "false"
     */
    private String mIsAdd;
    /**
     * Comma separated list of user ids
     */
    private String mUserIDs;
    /**
     * user id
     */
    private String mFoundSingle;
    /**
     * Search string is string that is used for search
     */
    private String mSearchTerm;
    /**
     * When set and a search term is present, it is resolved to an object key whose path scopes the
     * search; otherwise the project data supplies the path.
     */
    private String mObjectId;
    /**
     * Also decides site-wide search: a project path equal to the projects branch searches all
     * active users.
     */
    private ProjectData mProjectData;
    /**
     * Parsed into an operation for the configuration lookup; empty means no operation.
     */
    private String mOperationScope;
    private long mUserPickerConfigId;
    /**
     * A 1-based page number; zero or negative turns paging off.
     */
    private int mOffset;
    /**
     * Page size; zero or negative also turns paging off. For example, offset 3 with limit 5
     * returns the matches at indices 10 to 14.
     */
    private int mLimit;

    public String getFormId() {
        return mFormId;
    }

    public void setFormId(String formId) {
        this.mFormId = formId;
    }

    public String getElementName() {
        return mElementName;
    }

    public void setElementName(String elementName) {
        this.mElementName = elementName;
    }

    public String getWildcard() {
        return mWildcard;
    }

    public void setWildcard(String wildcard) {
        this.mWildcard = wildcard;
    }

    public String getReturnTo() {
        return mReturnTo;
    }

    public void setReturnTo(String returnTo) {
        this.mReturnTo = returnTo;
    }

    public String getIsAdd() {
        return mIsAdd;
    }

    public void setIsAdd(String isAdd) {
        this.mIsAdd = isAdd;
    }

    public String getUserIDs() {
        return mUserIDs;
    }

    public void setUserIDs(String userIDs) {
        this.mUserIDs = userIDs;
    }

    public String getFoundSingle() {
        return mFoundSingle;
    }

    public void setFoundSingle(String foundSingle) {
        this.mFoundSingle = foundSingle;
    }

    public String getSearchTerm() {
        return mSearchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.mSearchTerm = searchTerm;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        this.mObjectId = objectId;
    }

    public ProjectData getProjectData() {
        return mProjectData;
    }

    public void setProjectData(ProjectData projectData) {
        this.mProjectData = projectData;
    }

    public String getOperationScope() {
        return mOperationScope;
    }

    public void setOperationScope(String operationScope) {
        this.mOperationScope = operationScope;
    }

    public long getUserPickerConfigId() {
        return mUserPickerConfigId;
    }

    public void setUserPickerConfigId(long userPickerConfigId) {
        this.mUserPickerConfigId = userPickerConfigId;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        this.mLimit = limit;
    }
}
