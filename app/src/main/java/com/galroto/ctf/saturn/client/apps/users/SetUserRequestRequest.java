/*
 * Mutable input bean for SetUserRequest: request id, target status, a comment passed on both
 * approval and rejection, and a license type used only on approval.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class SetUserRequestRequest {

    /**
     * Read only when the status is Approved.
     */
    private LicenseType mLicenseType;

    private UserRequestStatus mRequestStatus;

    private String mComment;

    /**
     * Wrapped in a RequestKey before reaching the service.
     */
    private String mRequestId;

    public LicenseType getLicenseType() {
        return mLicenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        mLicenseType = licenseType;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public UserRequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public void setRequestStatus(UserRequestStatus requestStatus) {
        mRequestStatus = requestStatus;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }
}
