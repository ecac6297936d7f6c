package com.galroto.ctf.saturn.client.apps.users;

/**
 * Request for the users of a named list: "type" names the list (the required or optional
 * reviewers of a document review, or the moderators or trusted users of a forum); the review id,
 * or the project and folder path of the forum, name its owner.
 */
public class GetSelectedUsersRequest {

    private String mType;

    private String mReviewId;

    private String mProjectPath;

    private String mFolderPath;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getReviewId() {
        return mReviewId;
    }

    public void setReviewId(String reviewId) {
        mReviewId = reviewId;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }
}
