/*
 * Removes artifact assignments and team memberships in response to asynchronous user, project
 * membership and team events. When a user is marked removed or deleted, all of that user's
 * artifacts are unassigned and team memberships are removed with no project given. A project
 * membership event does the same limited to that project. Deleting a team clears the artifacts
 * assigned to the team. All of this runs inside a system user transaction that is cleared in
 * finally.
 */
package com.galroto.ctf.tracker.listeners;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.TeamKey;

public class UnassignArtifactEventListener implements AsynchronousEvent2Listener {

	private static final Logger smLogger = Logger
			.getLogger(UnassignArtifactEventListener.class);

	public void notifyAsynchronousEvent(SfKey id, Event2 event)
			throws SfApplicationException {

		Event oldEvent = event.getOldEvent();

		// The transaction is created before the event type is checked, so even events that need no
		// work open a system transaction and clear it.
		TransactionUtil.createSystemUserTransaction();
		try {
			TrackerService trackerService = ServiceUtil.getTrackerService();
			TeamService teamService = ServiceUtil.getTeamService();
			if (oldEvent instanceof UserEvent) {

				UserEvent userEvent = (UserEvent) oldEvent;
				// If  user  status is changed to removed or  if the user is deleted
				UserDO userDO = (UserDO) userEvent.getUpdateDO();
				// The status is read from the update object before the operation is checked, so
				// the update object must be non-null even for a delete.
				if (userDO.getStatus().equals(UserStatus.REMOVED)
						|| oldEvent.getEventOperation().equals("delete")) {

					// unassign all artifacts assigned to this user and remove team memberships
					userDO = (UserDO) userEvent.getOriginalDO();
					// The username is taken from the original object, the user's state before this
					// change.
					String username = userDO.getUsername();

					trackerService.unassignArtifactsFor(username);
					teamService.removeTeamMembership(username, null);
				}
			} else if (oldEvent instanceof ProjectMembershipEvent) {
				// No operation is checked here: every project membership event that reaches this
				// listener unassigns the user's artifacts in that project and removes memberships
				// for the project's guid.
				ProjectMembershipEvent projectMembershipEvent = (ProjectMembershipEvent) oldEvent;
				// unassign all artifacts of the project assigned to this user and remove team memberships
				String username = projectMembershipEvent.getUsername();
				ProjectKey projectKey = projectMembershipEvent.getProjectKey();
				trackerService.unassignArtifactsFor(username, projectKey);
				teamService.removeTeamMembership(username, projectKey.getGuid());
			} else if (oldEvent instanceof TeamEvent) {
				TeamEvent teamEvent = (TeamEvent) oldEvent;
				// The team id is read from the update object, which must therefore be present for
				// a delete as well.
				TeamDO teamDO = (TeamDO) teamEvent.getUpdateDO();
				if (oldEvent.getEventOperation().equals("delete")) {
					// clear all the artifacts assigned to this team
					TeamKey teamId = (TeamKey) teamDO.getId();
					trackerService.unassignArtifactsForTeam(teamId);
				}

			}
		} finally {
			// Runs even when unassignment throws, so the system user transaction never outlives
			// this event.
			TransactionUtil.clearTransactionContext();
		}

	}

}
