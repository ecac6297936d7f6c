package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.requestapproval.RequestDO;

/**
 * Event indicative of operations on requests that wait for approval: a request is created,
 * approved, rejected or deleted.
 */
public class RequestApprovalEvent extends ObjectEvent {

    private static final long serialVersionUID = 8842617063715934427L;

    /**
     * Event category of request events.
     */
    public static final String REQUEST_CATEGORY = "object.Request";

    /**
     * Event operation for an approved request.
     */
    public static final String APPROVE = "approve";

    /**
     * Event operation for a rejected request.
     */
    public static final String REJECT = "reject";

    private RequestApprovalEvent(String eventOperation, RequestDO originalDO, RequestDO updateDO) {
        super(REQUEST_CATEGORY, eventOperation, originalDO, updateDO);
    }

    /**
     * Sends the event for a new request.
     *
     * @param requestDO the new request
     */
    public static void notifyCreateRequest(RequestDO requestDO) {
        new RequestApprovalEvent(CREATE, requestDO, requestDO).notifyEvent();
    }

    /**
     * Sends the event for an approved request.
     *
     * @param originalDO the request before it was approved
     * @param updateDO the approved request
     */
    public static void notifyApproveRequest(RequestDO originalDO, RequestDO updateDO) {
        new RequestApprovalEvent(APPROVE, originalDO, updateDO).notifyEvent();
    }

    /**
     * Sends the event for a rejected request.
     *
     * @param originalDO the request before it was rejected
     * @param updateDO the rejected request
     */
    public static void notifyRejectRequest(RequestDO originalDO, RequestDO updateDO) {
        new RequestApprovalEvent(REJECT, originalDO, updateDO).notifyEvent();
    }

    /**
     * Sends the event for a deleted request.
     *
     * @param requestDO the deleted request
     */
    public static void notifyDeleteRequest(RequestDO requestDO) {
        new RequestApprovalEvent(DELETE, requestDO, requestDO).notifyEvent();
    }
}
