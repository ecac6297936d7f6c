package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.Date;
import java.util.Map;

/**
 * Summaries of a set of objects, by the id asked for. An id the user may not view maps to null;
 * an unknown id is left out.
 */
public class GetObjectSummaryResponse {
    private ReportsResponseType  mResponseType;
    private Map<String, Summary> mResults;

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }

    public Map<String, Summary> getResults() {
        return mResults;
    }

    public void setResults(Map<String, Summary> results) {
        mResults = results;
    }

    /**
     * The summary of one object. Creator, creation date, title, version and path are set only for
     * items and folders.
     */
    public static class Summary {
        private String mId;
        private String mType;
        private String mTypeName;
        private String mTitle;
        private String mIcon;
        private String mStatus;
        private String mStatusClass;
        private Map<String, String> mDetails;
        private String mCreatedBy;
        private Date mDateCreated;
        private int mVersion;
        private String mPath;
        private String mGlobalPlugId;
        private boolean mEditPermission;

        /**
         * @return the object id
         */
        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        /**
         * @return the object type name, e.g. "Artifact"
         */
        public String getType() {
            return mType;
        }

        public void setType(String type) {
            mType = type;
        }

        /**
         * @return the display name of the type: the tracker title for artifacts, the integrated application name for integrated application objects, else the localized type name
         */
        public String getTypeName() {
            return mTypeName;
        }

        public void setTypeName(String typeName) {
            mTypeName = typeName;
        }

        /**
         * @return the title
         */
        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        /**
         * @return the path of the icon
         */
        public String getIcon() {
            return mIcon;
        }

        public void setIcon(String icon) {
            mIcon = icon;
        }

        /**
         * @return the status, for artifacts
         */
        public String getStatus() {
            return mStatus;
        }

        public void setStatus(String status) {
            mStatus = status;
        }

        /**
         * @return the status class, for artifacts
         */
        public String getStatusClass() {
            return mStatusClass;
        }

        public void setStatusClass(String statusClass) {
            mStatusClass = statusClass;
        }

        /**
         * @return the commit data, for commits
         */
        public Map<String, String> getDetails() {
            return mDetails;
        }

        public void setDetails(Map<String, String> details) {
            mDetails = details;
        }

        /**
         * @return the user who created the object
         */
        public String getCreatedBy() {
            return mCreatedBy;
        }

        public void setCreatedBy(String createdBy) {
            mCreatedBy = createdBy;
        }

        /**
         * @return when the object was created
         */
        public Date getDateCreated() {
            return mDateCreated;
        }

        public void setDateCreated(Date dateCreated) {
            mDateCreated = dateCreated;
        }

        /**
         * @return the version
         */
        public int getVersion() {
            return mVersion;
        }

        public void setVersion(int version) {
            mVersion = version;
        }

        /**
         * @return the path
         */
        public String getPath() {
            return mPath;
        }

        public void setPath(String path) {
            mPath = path;
        }

        /**
         * @return the id of the integrated application, for integrated application objects
         */
        public String getGlobalPlugId() {
            return mGlobalPlugId;
        }

        public void setGlobalPlugId(String globalPlugId) {
            mGlobalPlugId = globalPlugId;
        }

        /**
         * @return true if the user may edit the object
         */
        public boolean isEditPermission() {
            return mEditPermission;
        }

        public void setEditPermission(boolean editPermission) {
            mEditPermission = editPermission;
        }
    }
}
