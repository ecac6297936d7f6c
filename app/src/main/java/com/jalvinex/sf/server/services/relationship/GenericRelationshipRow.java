package com.jalvinex.sf.server.services.relationship;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.RelationshipKey;

import java.util.Date;

/**
 * A row of a {@link GenericRelationshipList}: an association of an object with another.
 */
public class GenericRelationshipRow extends CustomDataRow {

    private static final long serialVersionUID = 8787020375174995474L;

    private RelationshipKey mId;

    private ObjectKey mOriginId;

    private String mOriginTitle;

    private int mOriginVersion;

    private ObjectKey mTargetId;

    private String mTargetTitle;

    private int mTargetVersion;

    private String mTargetTypeId;

    private String mForwardDescription;

    private String mBackDescription;

    private String mCreatedBy;

    private String mCreatorFullName;

    private Date mDateCreated;

    private Date mDateLastModified;

    /**
     * @return the relationship
     */
    public RelationshipKey getId() {
        return mId;
    }

    /**
     * @param id the relationship
     */
    public void setId(RelationshipKey id) {
        mId = id;
    }

    /**
     * @return the origin
     */
    public ObjectKey getOriginId() {
        return mOriginId;
    }

    /**
     * @param originId the origin
     */
    public void setOriginId(ObjectKey originId) {
        mOriginId = originId;
    }

    /**
     * @return the title of the origin
     */
    public String getOriginTitle() {
        return mOriginTitle;
    }

    /**
     * @param originTitle the title of the origin
     */
    public void setOriginTitle(String originTitle) {
        mOriginTitle = originTitle;
    }

    /**
     * @return the version of the origin
     */
    public int getOriginVersion() {
        return mOriginVersion;
    }

    /**
     * @param originVersion the version of the origin
     */
    public void setOriginVersion(int originVersion) {
        mOriginVersion = originVersion;
    }

    /**
     * @return the target
     */
    public ObjectKey getTargetId() {
        return mTargetId;
    }

    /**
     * @param targetId the target
     */
    public void setTargetId(ObjectKey targetId) {
        mTargetId = targetId;
    }

    /**
     * @return the title of the target
     */
    public String getTargetTitle() {
        return mTargetTitle;
    }

    /**
     * @param targetTitle the title of the target
     */
    public void setTargetTitle(String targetTitle) {
        mTargetTitle = targetTitle;
    }

    /**
     * @return the version of the target
     */
    public int getTargetVersion() {
        return mTargetVersion;
    }

    /**
     * @param targetVersion the version of the target
     */
    public void setTargetVersion(int targetVersion) {
        mTargetVersion = targetVersion;
    }

    /**
     * @return the type of the target
     */
    public String getTargetTypeId() {
        return mTargetTypeId;
    }

    /**
     * @param targetTypeId the type of the target
     */
    public void setTargetTypeId(String targetTypeId) {
        mTargetTypeId = targetTypeId;
    }

    /**
     * @return the description from the origin
     */
    public String getForwardDescription() {
        return mForwardDescription;
    }

    /**
     * @param forwardDescription the description from the origin
     */
    public void setForwardDescription(String forwardDescription) {
        mForwardDescription = forwardDescription;
    }

    /**
     * @return the description from the target
     */
    public String getBackDescription() {
        return mBackDescription;
    }

    /**
     * @param backDescription the description from the target
     */
    public void setBackDescription(String backDescription) {
        mBackDescription = backDescription;
    }

    /**
     * @return who created the relationship
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    /**
     * @param createdBy who created the relationship
     */
    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    /**
     * @return the full name of who created it
     */
    public String getCreatorFullName() {
        return mCreatorFullName;
    }

    /**
     * @param creatorFullName the full name of who created it
     */
    public void setCreatorFullName(String creatorFullName) {
        mCreatorFullName = creatorFullName;
    }

    /**
     * @return when it was created
     */
    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * @param dateCreated when it was created
     */
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return when it was changed last
     */
    public Date getDateLastModified() {
        return mDateLastModified;
    }

    /**
     * @param dateLastModified when it was changed last
     */
    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }
}
