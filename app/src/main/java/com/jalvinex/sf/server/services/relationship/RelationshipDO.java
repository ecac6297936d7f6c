package com.jalvinex.sf.server.services.relationship;

import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * Data object of a relationship between two objects, from its origin to its target.
 */
public class RelationshipDO extends ObjectDO {

    private static final long serialVersionUID = -7174936298317864774L;

    private ObjectKey mOriginKey;

    private ObjectKey mTargetKey;

    private Relationship mRelationType;

    private String mForwardDescription;

    private String mBackDescription;

    /**
     * @return the origin
     */
    public ObjectKey getOriginKey() {
        return mOriginKey;
    }

    /**
     * @param originKey the origin
     */
    public void setOriginKey(ObjectKey originKey) {
        mOriginKey = originKey;
    }

    /**
     * @return the target
     */
    public ObjectKey getTargetKey() {
        return mTargetKey;
    }

    /**
     * @param targetKey the target
     */
    public void setTargetKey(ObjectKey targetKey) {
        mTargetKey = targetKey;
    }

    /**
     * @return the type of the relationship
     */
    public Relationship getRelationType() {
        return mRelationType;
    }

    /**
     * @param relationType the type of the relationship
     */
    public void setRelationType(Relationship relationType) {
        mRelationType = relationType;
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
}
