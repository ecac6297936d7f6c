/*
 * Builds, loads and updates taskboard preference entities through the JPA base repository, looking
 * a preference up by project id with the named query findByTaskboardPreferenceProjectId. create
 * assembles a preference with its backlog and status child rows and hands the whole graph to
 * newJPAObject. Both finders run the same query, and one passes the result through detachJPAObject
 * before returning it. Updates go through updateJPAObject, and a separate named query counts
 * taskboards for a project.
 */
package com.galroto.ctf.ejb.taskboard.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.taskboard.jpa.JPATaskboardBacklogPreference;
import com.galroto.ctf.server.taskboard.jpa.JPATaskboardPreference;
import com.galroto.ctf.server.taskboard.jpa.JPATaskboardStatusPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class JPATaskboardPreferenceRepository extends JPARepository implements
		TaskboardPreferenceRepository {

	private static final Logger smLogger = Logger
			.getLogger(JPATaskboardPreferenceRepository.class);

	@Override
	public TaskboardPreference create(String projectId, String taskTrackerId,
			String taskEffortField,
			Map<String, String> backlogTrackerDetail,
			List<String> taskboardStatuses) {

		// A null backlogTrackerDetail or taskboardStatuses throws NullPointerException in the
		// loops below; empty ones give a preference with no child rows.
		JPATaskboardPreference taskboardPreference = new JPATaskboardPreference();
		Set<JPATaskboardBacklogPreference> taskboardBacklogPreferences = new HashSet<JPATaskboardBacklogPreference>();
		List<JPATaskboardStatusPreference> taskboardStatusPreferences = new ArrayList<JPATaskboardStatusPreference>();
		taskboardPreference.setProjectId(projectId);

		taskboardPreference.setTaskTrackerId(taskTrackerId);
		taskboardPreference.setTaskEffortField(taskEffortField);

		// Each map key becomes one backlog row, with the key as tracker id and the value as size
		// field, so {T1=F1, T2=F2} gives two rows; each child is pointed at the parent here and
		// the parent gets the set afterwards, so both sides of the link are set.
		for (Map.Entry<String, String> backlogTracker : backlogTrackerDetail
				.entrySet()) {
			String backlogTrackerId = backlogTracker.getKey();
			String backlogTrackerSizing = backlogTracker.getValue();
			JPATaskboardBacklogPreference taskboardBacklogPreference = new JPATaskboardBacklogPreference();

			taskboardBacklogPreference.setBacklogTrackerId(backlogTrackerId);
			taskboardBacklogPreference.setBacklogSizeField(backlogTrackerSizing);
			taskboardBacklogPreference.setTaskboardPreference(taskboardPreference);

			taskboardBacklogPreferences.add(taskboardBacklogPreference);
		}

		// Statuses keep the caller's list order, and a repeated status gives a repeated row.
		for (String taskboardStatus : taskboardStatuses) {
			JPATaskboardStatusPreference taskboardStatusPreference = new JPATaskboardStatusPreference();
			taskboardStatusPreference.setTaskStatus(taskboardStatus);
			taskboardStatusPreferences.add(taskboardStatusPreference);
			taskboardStatusPreference.setTaskboardPreference(taskboardPreference);
		}

		taskboardPreference
				.setTaskboardBacklogPreferences(taskboardBacklogPreferences);
		taskboardPreference
				.setTaskboardStatusPreferences(taskboardStatusPreferences);

		newJPAObject(taskboardPreference);
		return taskboardPreference;
	}

	@Override
	public TaskboardPreference findTaskboardPreferenceByProjectId(
			String projectId) {
		TypedQuery<JPATaskboardPreference> query = getEntityManager()
				.createNamedQuery("findByTaskboardPreferenceProjectId",
						JPATaskboardPreference.class);
		query.setParameter("projectId", projectId);

		TaskboardPreference taskboardPreference;
		try {
			// getSingleResult throws NoResultException when nothing matches, which is handled
			// below, and NonUniqueResultException when several rows match, which reaches the
			// caller.
			taskboardPreference = query.getSingleResult();
			return taskboardPreference;
		} catch (NoResultException e) {
			smLogger.warn("No matching taskboard-preference found for projectId:"
					+ projectId);
			return null;
		}
	}

	@Override
	public TaskboardPreference findTaskboardPreferenceByProjectIdDetached(String projectId) {
		TypedQuery<JPATaskboardPreference> query = getEntityManager()
				.createNamedQuery("findByTaskboardPreferenceProjectId",
						JPATaskboardPreference.class);
		query.setParameter("projectId", projectId);

		try {
			JPATaskboardPreference taskboardPreference = query.getSingleResult();
			// This call is the only difference from findTaskboardPreferenceByProjectId; the
			// service uses this variant when it prunes stale fields and statuses from the returned
			// object.
			detachJPAObject(taskboardPreference);
			return taskboardPreference;
		} catch (NoResultException e) {
			smLogger.warn("No matching taskboard-preference found for projectId:"
					+ projectId);
			return null;
		}
	}

	@Override
	public void setTaskboardPreference(TaskboardPreference taskboardPreference) {
		// Because of the cast, any TaskboardPreference that is not a JPATaskboardPreference throws
		// ClassCastException.
		updateJPAObject((JPATaskboardPreference) taskboardPreference);
	}

	@Override
	public int getTaskBoardCount(String projectId) {
		Number count=null;
		// The count is read as Number so any numeric result type works; intValue narrows it to an
		// int.
		count=(Number)getEntityManager().createNamedQuery("findTaskBoardCountByProjectId").setParameter("projectId", projectId).getSingleResult();
		return count.intValue();
	}
}
