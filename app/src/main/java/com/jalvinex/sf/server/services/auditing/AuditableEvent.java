package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;

/**
 * An event that the auditing listener records as an audit entry of an object: the changed
 * properties, the comment and the attachments that came with the change.
 */
public interface AuditableEvent {

    /**
     * @return the id of the object the entry is recorded for
     */
    ObjectKey getObjectId();

    /**
     * @return the operation recorded (e.g. "update")
     */
    String getAuditingOperation();

    /**
     * @return the comment entered with the change, or null
     */
    String getComment();

    /**
     * @return the attachments added with the change, or null
     */
    AttachmentDO[] getAttachments();

    /**
     * @return the changed properties ({@link AuditChange} elements), or null if there are none
     */
    Collection getAuditingChanges();

    /**
     * @return how the changes came about
     */
    AuditChangeStatus getAuditChangeStatus();

    /**
     * @return true if the event concerns an object of a project template
     */
    boolean isEventOnTemplate();
}
