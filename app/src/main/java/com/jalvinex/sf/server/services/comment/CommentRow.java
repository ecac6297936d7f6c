package com.jalvinex.sf.server.services.comment;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.CommentKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.Date;

/**
 * Row of a {@link CommentList}: one comment on an object.
 */
public class CommentRow extends CustomDataRow {

    private static final long serialVersionUID = -4103860931458342069L;

    private CommentKey mId;

    private ObjectKey mObjectId;

    private TransactionKey mTransactionId;

    private String mDescription;

    private String mCreatedBy;

    private String mCreatedByFullname;

    private Date mDateCreated;

    public CommentKey getId() {
        return mId;
    }

    public void setId(CommentKey id) {
        mId = id;
    }

    /**
     * @return the object commented on
     */
    public ObjectKey getObjectId() {
        return mObjectId;
    }

    public void setObjectId(ObjectKey objectId) {
        mObjectId = objectId;
    }

    /**
     * @return the transaction the comment was made in
     */
    public TransactionKey getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(TransactionKey transactionId) {
        mTransactionId = transactionId;
    }

    /**
     * @return the text of the comment
     */
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the username of the author
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    /**
     * @return the full name of the author
     */
    public String getCreatedByFullname() {
        return mCreatedByFullname;
    }

    public void setCreatedByFullname(String createdByFullname) {
        mCreatedByFullname = createdByFullname;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }
}
