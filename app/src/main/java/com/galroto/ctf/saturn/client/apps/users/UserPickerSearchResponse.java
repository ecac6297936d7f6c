/*
 * Carries the result of a user picker search back to the client, with the configuration flags held
 * as the strings true or false. On INTERNAL_ERROR the command returns a fresh instance, so every
 * field except the response type keeps its default.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.jalvinex.sf.server.services.user.UserList;

public class UserPickerSearchResponse {

    /**
     * "true" or "false"
     */
    private String mMultiple;
    /**
     * "true" or "false"
     */
    private String mAutoSubmit;
    /**
     * Form id
     */
    private String mFormId;
    /**
     * Element name
     */
    private String mElementName;
    /**
     * Every return path of the search command sets it, so clients can read it before any other
     * field.
     */
    private UserPickerSearchResponseType mResponseType;
    private String mReturnTo;
    /**
     * "true" or "false"
     */
    private String mIsAdd;
    /**
     * True only when the nobody option is allowed and the nobody user's ID is among the selected
     * IDs.
     */
    private boolean mNobodyIsSelected;
    /**
     * GUID of the nobody user, filled in once a configuration is found, unless the response is
     * later replaced on INTERNAL_ERROR.
     */
    private String mNobodyUserId;
    /**
     * Users whose IDs were already selected; null when there is no selection.
     */
    private UserList mSelectedUsers;
    /**
     * GUID of the resolved object, set only when a search term and an object ID were both given.
     */
    private String mObjectId;
    /**
     * One page of search matches; null when there was no search term or no match.
     */
    private UserList mUserList;
    /**
     * "true" or "false"
     */
    private String mShowNobody;

    /**
     * Set to true when a request completes without exception, and left false otherwise.
     */
    private boolean mPrePopulateForm;

    /**
     * Total number of matches before paging; 0 when there were none.
     */
    private int mUserListSize;

    public void setMultiple(String multiple) {
        mMultiple = multiple;
    }

    public String getMultiple() {
        return mMultiple;
    }

    public void setAutoSubmit(String autoSubmit) {
        mAutoSubmit = autoSubmit;
    }

    public String getAutoSubmit() {
        return mAutoSubmit;
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public String getFormId() {
        return mFormId;
    }

    public void setElementName(String elementName) {
        mElementName = elementName;
    }

    public String getElementName() {
        return mElementName;
    }

    /**
     * Response type can be {@link UserPickerSearchResponseType#ERROR},
     * {@link UserPickerSearchResponseType#USER_NOT_AUTHENTICATED},
     * {@link UserPickerSearchResponseType#INTERNAL_ERROR} or
     * {@link UserPickerSearchResponseType#SUCCESS}
     */
    public void setResponseType(UserPickerSearchResponseType responseType) {
        this.mResponseType = responseType;
    }

    public UserPickerSearchResponseType getResponseType() {
        return mResponseType;
    }

    public void setReturnTo(String returnTo) {
        mReturnTo = returnTo;
    }

    public String getReturnTo() {
        return mReturnTo;
    }

    public void setIsAdd(String isAdd) {
        mIsAdd = isAdd;
    }

    public String getIsAdd() {
        return mIsAdd;
    }

    public void setNobodyIsSelected(boolean nobodyIsSelected) {
        mNobodyIsSelected = nobodyIsSelected;
    }

    public boolean getNobodyIsSelected() {
        return mNobodyIsSelected;
    }

    public void setNobodyUserId(String nobodyUserId) {
        mNobodyUserId = nobodyUserId;
    }

    public String getNobodyUserId() {
        return mNobodyUserId;
    }

    public void setSelectedUsers(UserList selectedUsers) {
        mSelectedUsers = selectedUsers;
    }

    public UserList getSelectedUsers() {
        return mSelectedUsers;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setUserList(UserList userList) {
        mUserList = userList;
    }

    public UserList getUserList() {
        return mUserList;
    }

    public void setShowNobody(String showNobody) {
        mShowNobody = showNobody;
    }

    public String getShowNobody() {
        return mShowNobody;
    }

    public void setPrePopulateForm(boolean prePopulateForm) {
        mPrePopulateForm = prePopulateForm;
    }

    public boolean getPrePopulateForm() {
        return mPrePopulateForm;
    }

  public int getUserListSize() {
    return mUserListSize;
  }

  public void setUserListSize(int userListSize) {
    this.mUserListSize = userListSize;
  }
}
