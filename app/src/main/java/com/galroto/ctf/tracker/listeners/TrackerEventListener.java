/*
 * Reacts synchronously to events that affect tracker folders. The filter admits field updates and
 * tracker unit deletions. For a field update, notifyEvent passes a change in the points field's
 * disabled flag on to the tracker service. For a tracker unit deleted outside a project deletion,
 * it asks the tracker and planning folder services to move folders that used that unit to a base
 * unit.
 */
package com.galroto.ctf.tracker.listeners;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.FieldEvent;
import com.jalvinex.sf.server.services.event.TrackerUnitEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.TrackerKey;

/**
 * An <code>EventListener</code> implementation that listens for events
 * that matter to the tracker folder
 */
public class TrackerEventListener implements EventListener {

	public void notifyEvent(Event event) throws SfApplicationException {
		TrackerService trackerService = ServiceUtil.getTrackerService();

		// Only the points field is acted on; other field updates pass the filter but do nothing
		// here.
		if (event instanceof FieldEvent) {
			FieldEvent fieldEvent = (FieldEvent) event;
			FieldDO originalDO = (FieldDO) fieldEvent.getOriginalDO();
			FieldDO updateDO = (FieldDO) fieldEvent.getUpdateDO();
			// If the point field is changed from disabled to enabled or vice-a-versa
			if ("points".equals(originalDO.getName())
					&& originalDO.getIsDisabled() != updateDO.getIsDisabled()) {
				// The updated field's folder id is cast to TrackerKey, so the field must belong to
				// a tracker folder or the cast fails.
				ServiceUtil.getTrackerService().setPointsFieldDisableData(
						(TrackerKey) updateDO.getFolderId(),
						updateDO.getIsDisabled());
			}
		} else if (event instanceof TrackerUnitEvent
				&& event.getEventOperation().equals("delete")
				&& !event.isProjectDeleteContext()) {
			// Unit deletions made while a project is being deleted are skipped by the condition
			// above.
			PlanningFolderService planningFolderService = ServiceUtil
					.getPlanningFolderService();
			TrackerUnitEvent trackerUnitEvent = (TrackerUnitEvent) event;
			TrackerUnitDO trackerUnitDO = (TrackerUnitDO) trackerUnitEvent
					.getOriginalDO();
			try {
				// Tracker folders are reset before planning folders. Any exception from either
				// call, checked or not, is rethrown as SfSystemException, so a failure in the
				// tracker step skips the planning step.
				trackerService
						.setTrackerUnitToBaseUnitBasedOnCurrentUnit(trackerUnitDO
								.key());
				planningFolderService
						.setPlanningFolderUnitToBaseUnitBasedOnCurrentUnit(trackerUnitDO
								.key());
			} catch (Exception e) {

				throw new SfSystemException(e);
			}
		}

	}

	public EventFilter getEventFilter() {
		return new TrackerEventFilter();
	}

	static class TrackerEventFilter implements EventFilter {

		/**
		 * Field events pass only on update and tracker unit events only on delete; every other
		 * event is rejected.
		 */
		public boolean filterPass(Event event) throws EventFilterException {

			if (event instanceof FieldEvent) {
				return event.getEventOperation().equals("update");
			} else if (event instanceof TrackerUnitEvent) {
				return event.getEventOperation().equals("delete");
			}
			return false;
		}
	}

}
