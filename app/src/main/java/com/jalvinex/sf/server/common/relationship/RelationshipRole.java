package com.jalvinex.sf.server.common.relationship;

/**
 * The side a member takes in a relationship: the origin, the target, or either side (ALL).
 */
public enum RelationshipRole {
    ORIGIN,
    TARGET,
    ALL
}
