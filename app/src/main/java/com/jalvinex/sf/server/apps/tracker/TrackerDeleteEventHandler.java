/*
 * Removes references to a tracker from its project's taskboard preference when a synchronous event
 * arrives. The tracker comes from the event's "updated.object" property. Its project id selects
 * the taskboard preference, which is read and written back with the current session's guid as the
 * only key. If that tracker is the task tracker, the task settings are cleared; otherwise the
 * first backlog preference naming it is dropped. A project without a taskboard surfaces as
 * TaskboardNotConfiguredException, which ends the handler with nothing changed.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardBacklogPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.taskboard.service.TaskboardService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.Set;

public class TrackerDeleteEventHandler implements SynchronousEvent2Listener {

	/**
	 * Looked up once per handler instance and used only to fetch the current session key, whose
	 * guid is passed to both taskboard calls.
	 */
	AuthenticationService authService = ServiceUtil.getAuthenticationService();

	/**
	 * When a tracker is deleted, remove the references to its trackerId from
	 * the project's taskboard preferences.
	 */
	public void notifySynchronousEvent(SfKey id, Event2 event)
			throws SfApplicationException {
		TrackerDO trackerDO = (TrackerDO) event.getProperty("updated.object");

		String trackerId = trackerDO.getId().getGuid();
		UserSessionKey sessionKey = (UserSessionKey) this.authService
				.getCurrentSessionKey();
		/*
		 * If a taskboard is configured, clear the task tracker settings or
		 * remove the matching backlog tracker preference.
		 */
		TaskboardService taskboardService = ServiceUtil.getTaskboardService();
		try {
			TaskboardPreference tb = taskboardService
					.getTaskboardPreferenceByProjectId(trackerDO.getProjectId()
							.getGuid(), false, new String[] { sessionKey
							.getGuid() });
			if (tb != null) {
				// An empty or different task tracker id means this tracker can appear here only as
				// a backlog tracker, so the backlog set is searched instead.
				if (StringUtil.isEmpty(tb.getTaskTrackerId())
						|| (!tb.getTaskTrackerId().equals(trackerId))) {
					// is this a backlog tracker?
					Set<? extends TaskboardBacklogPreference> backlogPreferenceList = tb
							.getTaskboardBacklogPreferences();
					for (Iterator iterator = backlogPreferenceList.iterator(); iterator
							.hasNext();) {
						TaskboardBacklogPreference taskboardBacklogPreference = (TaskboardBacklogPreference) iterator
								.next();
						String backlogTrackerId = taskboardBacklogPreference
								.getBacklogTrackerId();
						if (backlogTrackerId.equals(trackerId)) {
							// Removing through the iterator changes the preference's backlog set
							// during the loop, and the break stops after the first match.
							iterator.remove();
							break;
						}
					}

				} else {
					tb.setTaskTrackerId(null);
					tb.setTaskEffortField(null);
					tb.getTaskboardStatusPreferences().clear();

				}
				// The preference is saved in both branches, including when no backlog entry
				// matched.
				taskboardService.setTaskboardPreference(tb, false,
						new String[] { sessionKey.getGuid() });
			}
		} catch (TaskboardNotConfiguredException e) {
			// no taskboard was set up.
		}
	}
}
