package com.jalvinex.sf.server.services.changeapproval;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * Data object of a change transaction: a set of changes to an object that waits for approval
 * (status "P") or was approved or rejected.
 */
public class ChangeTransactionDO extends ObjectDO {

    private static final long serialVersionUID = -414074416629064787L;

    private String mStatus;

    private ObjectKey mTargetId;

    private String mChangeComment;

    private String mClosingComment;

    /**
     * @return the key of the change transaction
     */
    @Override
    public ChangeTransactionKey key() {
        return (ChangeTransactionKey) getId();
    }

    /**
     * @return the status of the transaction ("P" while it is pending)
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the transaction ("P" while it is pending)
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the object the changes are for
     */
    public ObjectKey getTargetId() {
        return mTargetId;
    }

    /**
     * @param targetId the object the changes are for
     */
    public void setTargetId(ObjectKey targetId) {
        mTargetId = targetId;
    }

    /**
     * @return the comment made with the changes
     */
    public String getChangeComment() {
        return mChangeComment;
    }

    /**
     * @param changeComment the comment made with the changes
     */
    public void setChangeComment(String changeComment) {
        mChangeComment = changeComment;
    }

    /**
     * @return the comment made when the transaction was closed
     */
    public String getClosingComment() {
        return mClosingComment;
    }

    /**
     * @param closingComment the comment made when the transaction was closed
     */
    public void setClosingComment(String closingComment) {
        mClosingComment = closingComment;
    }

    /** Two data objects of the same transaction are equal (the pending changes are kept by transaction). */
    @Override
    public boolean equals(Object other) {
        return other instanceof ChangeTransactionDO && java.util.Objects.equals(getId(), ((ChangeTransactionDO) other).getId());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(getId());
    }
}
