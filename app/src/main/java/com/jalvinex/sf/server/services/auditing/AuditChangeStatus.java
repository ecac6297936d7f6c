package com.jalvinex.sf.server.services.auditing;

/**
 * How the changes of an audit entry came about. The entry stores the int value
 * (audit_entry.change_status); the audit trail queries leave out DERIVED (4) and SET_RANK (5).
 */
public enum AuditChangeStatus {

    /** Values set directly by the user. */
    SET(0),

    /** Changes waiting for approval. */
    PENDING(1),

    /** Changes applied after approval. */
    APPROVED(2),

    /** Changes that were rejected. */
    REJECTED(3),

    /** Values derived from changes to other objects (e.g. roll-ups). */
    DERIVED(4),

    /** Rank changes. */
    SET_RANK(5);

    private final int mValue;

    private AuditChangeStatus(int value) {
        mValue = value;
    }

    /**
     * @return the value stored with the audit entry
     */
    public int getValue() {
        return mValue;
    }

    /**
     * @param value a stored value
     * @return the status with that value, or null if there is none
     */
    public static AuditChangeStatus forValue(int value) {
        for (AuditChangeStatus status : values()) {
            if (status.mValue == value) {
                return status;
            }
        }
        return null;
    }
}
