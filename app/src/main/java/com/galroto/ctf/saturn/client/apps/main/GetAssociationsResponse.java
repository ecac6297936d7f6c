/*
 * Holds the result of an associations lookup as plain data, with no logic of its own. A response
 * carries a ReportsResponseType and a map from string keys to AssociationData. Each
 * AssociationData groups Association entries into generic, parent and child lists and adds the
 * origin object's id, type, version, title and status. Every setter stores the given reference and
 * every getter returns that same reference, so a caller that changes a returned map, list or Date
 * changes this object's state.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Top-level container; both fields stay null until their setters are called, since no constructor
 * sets them.
 */
public class GetAssociationsResponse {
    private ReportsResponseType                mResponseType;
    /**
     * Keyed by string; the key format is not set or checked here, and a map with duplicate-free
     * keys holds at most one AssociationData per key.
     */
    private Map<String, AssociationData>       mResults;

    /**
     * Returns the stored map itself, not a copy, so callers share it with this response.
     */
    public Map<String, AssociationData> getResults() {
        return mResults;
    }

    public void setResults(Map<String, AssociationData> results) {
        mResults = results;
    }

    /**
     * Per-key association data; the three lists are kept apart so parent, child and generic links
     * can be read separately, and any of them may be null if never set.
     */
    public static class AssociationData {
        private List<Association> mGenericAssociations;
        private List<Association> mParentAssociations;
        private List<Association> mChildAssociations;
        /**
         * Defaults to false when unset, so a response that omits it reads as no permission.
         */
        private boolean           mEditPermission;
        /**
         * Stored independently of the three lists; nothing in this class computes it from their
         * sizes or keeps it in sync with them.
         */
        private int               mTotalAssociations;
        /**
         * The origin fields describe the object whose associations are listed, while the
         * Association entries describe the objects it links to.
         */
        private String            originId;
        private String            originType;
        /**
         * A primitive int, so an unset version reads as 0 rather than null.
         */
        private int               originVersion;
        private String            originTitle;
        private String            originStatus;

        public List<Association> getGenericAssociations() {
            return mGenericAssociations;
        }

        public void setGenericAssociations(List<Association> genericAssociations) {
            mGenericAssociations = genericAssociations;
        }

        public List<Association> getParentAssociations() {
            return mParentAssociations;
        }

        public void setParentAssociations(List<Association> parentAssociations) {
            mParentAssociations = parentAssociations;
        }

        public List<Association> getChildAssociations() {
            return mChildAssociations;
        }

        public void setChildAssociations(List<Association> childAssociations) {
            mChildAssociations = childAssociations;
        }

        /**
         * Uses the has prefix instead of get or is, so code that looks accessors up by name must
         * use hasEditPermission.
         */
        public boolean hasEditPermission() {
            return mEditPermission;
        }

        public void setEditPermission(boolean editPermission) {
            mEditPermission = editPermission;
        }

        public int getTotalAssociations() {
            return mTotalAssociations;
        }

        public void setTotalAssociations(int totalAssociations) {
            mTotalAssociations = totalAssociations;
        }

        public String getOriginId() {
            return originId;
        }

        public void setOriginId(String originId) {
            this.originId = originId;
        }

        public String getOriginType() {
            return originType;
        }

        public void setOriginType(String originType) {
            this.originType = originType;
        }

        public int getOriginVersion() {
            return originVersion;
        }

        public void setOriginVersion(int originVersion) {
            this.originVersion = originVersion;
        }

        public String getOriginTitle() {
            return originTitle;
        }

        public void setOriginTitle(String originTitle) {
            this.originTitle = originTitle;
        }

        public String getOriginStatus() {
            return originStatus;
        }

        public void setOriginStatus(String originStatus) {
            this.originStatus = originStatus;
        }
    }

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        this.mResponseType = responseType;
    }

    /**
     * One linked object, with its identity, display text, status, audit data and free-form
     * details.
     */
    public static class Association {
        private String             globalPlugId;
        private String             mId;
        private String             mType;
        private String             mTypeName;
        private int                mVersion;
        /**
         * Kept apart from description, so the text for each direction of the link can differ.
         */
        private String             backDescription;
        private String             description;
        private String             mTitle;
        private String             mStatus;
        private String             statusClass;
        private String             createdBy;
        private String             creatorFullName;
        /**
         * Both dates are mutable Date objects returned and stored by reference, so changing one
         * through a getter changes this Association.
         */
        private Date               dateCreated;
        private Date               dateLastModified;
        private String             icon;
        private Map<String, String> details;

        /**
         * The mId field is exposed as ObjectId rather than Id, and the setter's parameter is named
         * targetId, so lookups must use these accessor names.
         */
        public String getObjectId() {
            return mId;
        }

        public void setObjectId(String targetId) {
            mId = targetId;
        }

        public String getType() {
            return mType;
        }

        public void setType(String targetType) {
            mType = targetType;
        }

        public String getTypeName() {
            return mTypeName;
        }

        public void setTypeName(String targetTypeName) {
            mTypeName = targetTypeName;
        }

        /**
         * A primitive int, so an entry whose version was never set reports 0.
         */
        public int getVersion() {
            return mVersion;
        }

        public void setVersion(int targetVersion) {
            mVersion = targetVersion;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getBackDescription() {
            return backDescription;
        }

        public void setBackDescription(String backDescription) {
            this.backDescription = backDescription;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String targetTitle) {
            mTitle = targetTitle;
        }

        public String getCreatedBy() {
            return createdBy;
        }

        public void setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
        }

        public String getCreatorFullName() {
            return creatorFullName;
        }

        public void setCreatorFullName(String creatorFullName) {
            this.creatorFullName = creatorFullName;
        }

        public Date getDateCreated() {
            return dateCreated;
        }

        public void setDateCreated(Date dateCreated) {
            this.dateCreated = dateCreated;
        }

        public Date getDateLastModified() {
            return dateLastModified;
        }

        public void setDateLastModified(Date dateLastModified) {
            this.dateLastModified = dateLastModified;
        }

        public String getGlobalPlugId() {
            return globalPlugId;
        }

        public void setGlobalPlugId(String globalPlugId) {
            this.globalPlugId = globalPlugId;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getStatus() {
            return mStatus;
        }

        public void setStatus(String targetStatus) {
            mStatus = targetStatus;
        }

        public String getStatusClass() {
            return statusClass;
        }

        public void setStatusClass(String statusClass) {
            this.statusClass = statusClass;
        }

        public Map<String, String> getDetails() {
            return details;
        }

        public void setDetails(Map<String, String> details) {
            this.details = details;
        }
    }
}
