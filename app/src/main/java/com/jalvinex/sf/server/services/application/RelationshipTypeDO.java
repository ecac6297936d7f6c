package com.jalvinex.sf.server.services.application;

import com.jalvinex.sf.server.common.relationship.Cardinality;
import com.jalvinex.sf.server.types.ObjectType;

import java.io.Serializable;

/**
 * Data object of a relationship type, as the application descriptors declare it: the types of the
 * objects on each side (null where any object may be linked), the permissions needed to see and to
 * change a link on each side, the cardinality and whether links can be changed.
 */
public class RelationshipTypeDO implements Serializable {

    private static final long serialVersionUID = -4880937271062066128L;

    private String mName;
    private ObjectType mOriginType;
    private String mOriginViewPermission;
    private String mOriginModifyPermission;
    private ObjectType mTargetType;
    private String mTargetViewPermission;
    private String mTargetModifyPermission;
    private Cardinality mCardinality;
    private boolean mMutable;

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the type of the origin objects, or null for any type
     */
    public ObjectType getOriginType() {
        return mOriginType;
    }

    public void setOriginType(ObjectType originType) {
        mOriginType = originType;
    }

    public void setOriginViewPermission(String originViewPermission) {
        mOriginViewPermission = originViewPermission;
    }

    public void setOriginModifyPermission(String originModifyPermission) {
        mOriginModifyPermission = originModifyPermission;
    }

    /**
     * @return the type of the target objects, or null for any type
     */
    public ObjectType getTargetType() {
        return mTargetType;
    }

    public void setTargetType(ObjectType targetType) {
        mTargetType = targetType;
    }

    public void setTargetViewPermission(String targetViewPermission) {
        mTargetViewPermission = targetViewPermission;
    }

    public void setTargetModifyPermission(String targetModifyPermission) {
        mTargetModifyPermission = targetModifyPermission;
    }

    public Cardinality getCardinality() {
        return mCardinality;
    }

    public void setCardinality(Cardinality cardinality) {
        mCardinality = cardinality;
    }

    public void setMutable(boolean mutable) {
        mMutable = mutable;
    }

    @Override
    public String toString() {
        return mName + " (" + mOriginType + " [" + mOriginViewPermission + ", " + mOriginModifyPermission + "] -> "
            + mTargetType + " [" + mTargetViewPermission + ", " + mTargetModifyPermission + "], " + mCardinality
            + (mMutable ? ", mutable)" : ")");
    }
}
