/*
 * Event that carries the details of an SCM pre-commit under a fixed category and operation, with a
 * slot for a pre-commit response. The constructor is private, so notifyCreate is the way to raise
 * one: it wraps the data object and calls the inherited notifyEvent. Both the data object and the
 * response can be replaced through setters after creation.
 */
package com.jalvinex.sf.server.services.scm;

import com.galroto.teamforge.ia.DetailedSCMPreCommitResponse;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.types.SfKey;

/**
 * The event raised with the details of an SCM pre-commit.
 *
 */
public class DetailedSCMPreCommitEvent extends Event 
{

    private static final long serialVersionUID = -3662043762377427167L;
    public static final String DETAILED_SCM_EVENT_PRE_COMMIT_CATEGORY = "detailedSCMPreCommitEvent";
    public static final String DETAILED_SCM_EVENT_PRE_COMMIT_OPERATION = "detailedSCMPreCommit";

    private DetailedSCMPreCommitDO mDetailedSCMPreCommitDO;

    public DetailedSCMPreCommitDO getDetailedSCMPreCommitDO() {
        return mDetailedSCMPreCommitDO;
    }

    public void setDetailedSCMPreCommitDO(DetailedSCMPreCommitDO detailedSCMPreCommitDO) {
        mDetailedSCMPreCommitDO = detailedSCMPreCommitDO;
    }

    private DetailedSCMPreCommitEvent(String operation, DetailedSCMPreCommitDO detailedSCMPreCommitDO) {
        super(DetailedSCMPreCommitEvent.DETAILED_SCM_EVENT_PRE_COMMIT_CATEGORY, operation);
        mDetailedSCMPreCommitDO = detailedSCMPreCommitDO;
    }

    public static void notifyCreate(DetailedSCMPreCommitDO detailedSCMPreCommitDO) {
        DetailedSCMPreCommitEvent detailedSCMPreCommitEvent = new DetailedSCMPreCommitEvent(DetailedSCMPreCommitEvent.DETAILED_SCM_EVENT_PRE_COMMIT_OPERATION,
                detailedSCMPreCommitDO);
        detailedSCMPreCommitEvent.notifyEvent();
    }

    /**
     * Returns null, because this event carries no key.
     */
    @Override
    public SfKey getKey() {
        return null;
    }

    /**
     * Within this class the response is only stored and returned. notifyCreate does not fill it,
     * so it starts as null.
     */
    private DetailedSCMPreCommitResponse mDetailedSCMPreCommitResponse;

    public DetailedSCMPreCommitResponse getDetailedSCMPreCommitResponse() {
        return mDetailedSCMPreCommitResponse;
    }

    public void setDetailedSCMPreCommitResponse(DetailedSCMPreCommitResponse detailedSCMPreCommitResponse) {
        mDetailedSCMPreCommitResponse = detailedSCMPreCommitResponse;
    }

}
