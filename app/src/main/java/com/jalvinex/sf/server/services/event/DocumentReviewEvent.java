package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;

/**
 * Event indicative of object operations on document reviews. A response to a review is sent as an
 * update that carries the response comment and its attachments.
 */
public class DocumentReviewEvent extends ObjectEvent {

    private static final long serialVersionUID = -3104628520917266305L;

    /**
     * Event category of document review events.
     */
    public static final String DOCUMENT_REVIEW_CATEGORY = "object.DocumentReview";

    private DocumentReviewEvent(String eventOperation, DocumentReviewDO originalDO, DocumentReviewDO updateDO,
            String comment, AttachmentDO[] attachments) {
        super(DOCUMENT_REVIEW_CATEGORY, eventOperation, originalDO, updateDO, comment, attachments,
            AuditChangeStatus.SET);
    }

    /**
     * Sends the event for a new review.
     *
     * @param reviewDO the new review
     */
    public static void notifyCreate(DocumentReviewDO reviewDO) {
        new DocumentReviewEvent(CREATE, reviewDO, reviewDO, null, null).notifyEvent();
    }

    /**
     * Sends the event for an updated review.
     *
     * @param originalDO the review before the change
     * @param updateDO the review after the change
     * @param comment the comment that came with the change; null for none
     * @param attachments the attachments that came with the change; null for none
     */
    public static void notifyUpdate(DocumentReviewDO originalDO, DocumentReviewDO updateDO, String comment,
            AttachmentDO[] attachments) {
        new DocumentReviewEvent(UPDATE, originalDO, updateDO, comment, attachments).notifyEvent();
    }
}
