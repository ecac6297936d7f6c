package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;

/**
 * Event indicative of object operations on tracker units (the units of effort fields).
 */
public class TrackerUnitEvent extends ObjectEvent {

    private static final long serialVersionUID = 2696175628477073204L;

    /**
     * Event category of tracker unit events.
     */
    public static final String TRACKER_UNIT_CATEGORY = "TrackerUnit";

    private TrackerUnitEvent(String eventOperation, TrackerUnitDO originalDO, TrackerUnitDO updateDO) {
        super(TRACKER_UNIT_CATEGORY, eventOperation, originalDO, updateDO);
    }

    private static void notifyTrackerUnitEvent(String eventOperation, TrackerUnitDO originalDO, TrackerUnitDO updateDO,
            boolean projectDeleteContext) {
        TrackerUnitEvent event = new TrackerUnitEvent(eventOperation, originalDO, updateDO);
        // The flag is set before notifyEvent so that listeners see it.
        event.setProjectDeleteContext(projectDeleteContext);
        event.notifyEvent();
    }

    /**
     * Sends the event for a new unit.
     *
     * @param data the new unit
     */
    public static void notifyCreate(TrackerUnitDO data) {
        notifyTrackerUnitEvent(CREATE, data, data, false);
    }

    /**
     * Sends the event for a changed unit (operation "update").
     *
     * @param originalDO the unit before the change
     * @param updateDO the unit after the change
     */
    public static void notifyModify(TrackerUnitDO originalDO, TrackerUnitDO updateDO) {
        notifyTrackerUnitEvent(UPDATE, originalDO, updateDO, false);
    }

    /**
     * Sends the event for a deleted unit.
     *
     * @param data the deleted unit
     */
    public static void notifyDelete(TrackerUnitDO data) {
        notifyTrackerUnitEvent(DELETE, data, data, false);
    }

    /**
     * Sends the event for a deleted unit.
     *
     * @param data the deleted unit
     * @param projectDeleteContext true if the unit is deleted as part of a project delete
     */
    public static void notifyDelete(TrackerUnitDO data, boolean projectDeleteContext) {
        notifyTrackerUnitEvent(DELETE, data, data, projectDeleteContext);
    }

}
