package com.galroto.ctf.statistics.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.statistic.model.TaskStatistic;
import com.galroto.ctf.statistics.TaskStatisticListQuery;
import com.galroto.ctf.statistics.TaskStatisticRequest;
import com.galroto.ctf.statistics.repository.TaskStatisticRepository;
import com.galroto.ctf.statistics.util.StatisticsDateUtil;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.statistics.TaskStatisticFields;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.statistics.TaskStatisticList;
import com.jalvinex.sf.server.services.statistics.TaskStatisticListFilter;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper bean to compute task statistics.
 */
@Dependent
public class TaskStatisticHelperBean {

	@Inject
	private Logger smLogger;

	/**
	 * Values in these maps are TaskStatistic property names that adjustProperty resolves
	 * reflectively, so renaming an entry here or a property on TaskStatistic breaks the other.
	 * Priority keys are the strings "1" to "5" because lookups use String.valueOf(int).
	 */
	private static final Map smStatusPropertyMap;

	private static final Map smPriorityPropertyMap;

	/**
	 * Maps a status name to an inner map from priority string to combined property name. For
	 * example, "OK" with "2" gives "statusOKPriorityHigh".
	 */
	private static final Map smStatusPriorityPropertyMap;

	@Inject
	private TaskStatisticRepository taskStatisticRepository;

	@EJB
	private CoreService coreService;

	static {
		smStatusPropertyMap = new HashMap();
		smPriorityPropertyMap = new HashMap();
		smStatusPriorityPropertyMap = new HashMap();

		smStatusPropertyMap.put("Alert", "statusAlert");
		smStatusPropertyMap.put("Warning", "statusWarning");
		smStatusPropertyMap.put("NotStarted", "statusNotStarted");
		smStatusPropertyMap.put("Complete", "statusComplete");
		smStatusPropertyMap.put("OK", "statusOK");

		smPriorityPropertyMap.put(String.valueOf(1), "priorityHighest");
		smPriorityPropertyMap.put(String.valueOf(2), "priorityHigh");
		smPriorityPropertyMap.put(String.valueOf(3), "priorityMedium");
		smPriorityPropertyMap.put(String.valueOf(4), "priorityLow");
		smPriorityPropertyMap.put(String.valueOf(5), "priorityLowest");

		Map map = new HashMap();
		map.put(String.valueOf(1), "statusAlertPriorityHighest");
		map.put(String.valueOf(2), "statusAlertPriorityHigh");
		map.put(String.valueOf(3), "statusAlertPriorityMedium");
		map.put(String.valueOf(4), "statusAlertPriorityLow");
		map.put(String.valueOf(5), "statusAlertPriorityLowest");
		smStatusPriorityPropertyMap.put("Alert", map);

		map = new HashMap();
		map.put(String.valueOf(1), "statusCompletePriorityHighest");
		map.put(String.valueOf(2), "statusCompletePriorityHigh");
		map.put(String.valueOf(3), "statusCompletePriorityMedium");
		map.put(String.valueOf(4), "statusCompletePriorityLow");
		map.put(String.valueOf(5), "statusCompletePriorityLowest");
		smStatusPriorityPropertyMap.put("Complete", map);

		map = new HashMap();
		map.put(String.valueOf(1), "statusOKPriorityHighest");
		map.put(String.valueOf(2), "statusOKPriorityHigh");
		map.put(String.valueOf(3), "statusOKPriorityMedium");
		map.put(String.valueOf(4), "statusOKPriorityLow");
		map.put(String.valueOf(5), "statusOKPriorityLowest");
		smStatusPriorityPropertyMap.put("OK", map);

		map = new HashMap();
		map.put(String.valueOf(1), "statusNotStartedPriorityHighest");
		map.put(String.valueOf(2), "statusNotStartedPriorityHigh");
		map.put(String.valueOf(3), "statusNotStartedPriorityMedium");
		map.put(String.valueOf(4), "statusNotStartedPriorityLow");
		map.put(String.valueOf(5), "statusNotStartedPriorityLowest");
		smStatusPriorityPropertyMap.put("NotStarted", map);

		map = new HashMap();
		map.put(String.valueOf(1), "statusWarningPriorityHighest");
		map.put(String.valueOf(2), "statusWarningPriorityHigh");
		map.put(String.valueOf(3), "statusWarningPriorityMedium");
		map.put(String.valueOf(4), "statusWarningPriorityLow");
		map.put(String.valueOf(5), "statusWarningPriorityLowest");
		smStatusPriorityPropertyMap.put("Warning", map);
	}

	/**
	 * Takes a task event and determines which task statistic requests should be
	 * created.
	 * 
	 * @param eventOperation
	 *            The type of change to the task: "create", "update",
	 *            "delete" or "move".
	 * @param originalDO
	 *            The unmodified task do (unused for create and delete).
	 * @param updatedDO
	 *            The resulting task do (this cannot be null).
	 * @return A list of task statistic requests to be processed with the
	 *         current task event.
	 */
	public List generateTaskStatisticRequests(String eventOperation,
			TaskDO originalDO, TaskDO updatedDO) {
		List requestList = new ArrayList();
		if ("create".equals(eventOperation)) {
			addCreateRequests(requestList, updatedDO);
		} else if ("update".equals(eventOperation)) {
			addUpdateRequests(requestList, originalDO, updatedDO);
		} else if ("delete".equals(eventOperation)) {
			addDeleteRequests(requestList, updatedDO);
		} else if ("move".equals(eventOperation)) {
			// A move decrements the statistics under the original task's project path and date,
			// then increments under the updated task's path and date.
			addDeleteRequests(requestList, originalDO);
			addCreateRequests(requestList, updatedDO);
		}
		// An unrecognised operation produces an empty list.
		return requestList;
	}

	/**
	 * Generates a list of request objects to be processed for an update task
	 * event. The following list of tasks are carried out in the order below:
	 * first, checks for and increments editing stats, if appropriate; second,
	 * checks for and increments/decrements status/priority stats, if
	 * appropriate.
	 * 
	 * @param requestList
	 *            The request list collection to append to.
	 * @param originalDO
	 *            The original version of the task do (pre-update).
	 * @param updatedDO
	 *            The resulting version of the task do (post-update).
	 */
	private void addUpdateRequests(List requestList, TaskDO originalDO,
			TaskDO updatedDO) {
		String projectPathString = updatedDO.getPath().getProjectPathString();
		Date updateDate = updatedDO.getLastModifiedDate();

		// Compare the date this task was created with the date this is being
		// updated
		Date createdDate = originalDO.getCreatedDate();
		Date lastUpdateDate = originalDO.getLastModifiedDate();
		// "Edited" is counted at most once per statistic period. An update is skipped when the
		// task's previous modification falls in the current period and differs from its creation
		// date, since that earlier edit was already counted.
		if (//If we are in the same stat period AND lastUpdate != created
			StatisticsDateUtil.isSameStatisticPeriod(new Date(),
					originalDO.getLastModifiedDate()) && !(createdDate.equals(lastUpdateDate))
		) {
			// The task was already counted as edited in this period
			if (smLogger.isDebugEnabled()) {
				smLogger
						.debug("The task should have previously been added to the 'Edited' queue");
			}
		} else { // update stats accordingly
			requestList.add(new TaskStatisticRequest(projectPathString,
					updateDate, "edited", 1));
		}

		// The status, priority and combined steps each compare old and new values independently.
		// An update that changes none of them adds only the possible "edited" request.
		requestList.addAll(processTaskStatus(projectPathString, updateDate,
				originalDO.getStatus(), updatedDO.getStatus()));
		requestList.addAll(processTaskPriority(projectPathString, updateDate,
				originalDO.getPriority(), updatedDO.getPriority()));
		requestList.addAll(processTaskStatusPriority(projectPathString,
				 updateDate, originalDO.getStatus(),
				updatedDO.getStatus(), originalDO.getPriority(), updatedDO
						.getPriority()));
	}

	/**
	 * Generates a list of request objects to be processed for a create task
	 * event. The following list of tasks are carried out in the order below:
	 * first, increments the total created stat; second, increments the open
	 * task stats, if the task is not complete; third, increments relevant
	 * status/priority stats.
	 * 
	 * @param requestList
	 *            The request list collection to append to.
	 * @param taskDO
	 *            The resulting version of the task do (post-creation).
	 */
	private void addCreateRequests(List requestList, TaskDO taskDO) {
		String projectPathString = taskDO.getPath().getProjectPathString();
		Date updateDate = taskDO.getLastModifiedDate();
		requestList.add(new TaskStatisticRequest(projectPathString, updateDate,
				"created", 1));
		if (!("Complete".equals(taskDO.getStatus()))) {
			requestList.add(new TaskStatisticRequest(projectPathString,
					updateDate, "open", 1));
		}
		// A null old status and a priority of -1 mark "no previous value", so only increments are
		// produced. Open is handled above because processTaskStatus changes open and closed only
		// when both statuses are present.
		requestList.addAll(processTaskStatus(projectPathString, updateDate,
				null, taskDO.getStatus()));
		requestList.addAll(processTaskPriority(projectPathString, updateDate,
				-1, taskDO.getPriority()));
		requestList.addAll(processTaskStatusPriority(projectPathString,
				updateDate, null, taskDO.getStatus(), -1, taskDO.getPriority()));
	}

	/**
	 * Generates a list of request objects to be processed for a delete task
	 * event. The following list of tasks are carried out in the order below:
	 * first, decrements relevant status/priority/status-priority stats; last,
	 * decrements the open task stat.
	 * 
	 * @param requestList
	 *            The request list collection to append to.
	 * @param taskDO
	 *            The result of the deleted task do (pre-deletion).
	 */
	private void addDeleteRequests(List requestList, TaskDO taskDO) {
		String projectPathString = taskDO.getPath().getProjectPathString();
		Date updateDate = taskDO.getLastModifiedDate();
		// A null new status and a priority of -1 mark "no resulting value", so only decrements are
		// produced for the deleted task's status and priority.
		requestList.addAll(processTaskStatus(projectPathString, updateDate,
				taskDO.getStatus(), null));
		requestList.addAll(processTaskPriority(projectPathString, updateDate,
				taskDO.getPriority(), -1));
		requestList.addAll(processTaskStatusPriority(projectPathString,
				updateDate, taskDO.getStatus(), null, taskDO.getPriority(), -1));
		// Action 2 decrements open on every statistic from the task's last-modified date onward.
		if (!("Complete".equals(taskDO.getStatus()))) {
			requestList.add(new TaskStatisticRequest(projectPathString, updateDate,
					"open", 2));
		}
	}

	/**
	 * Returns the statistic objects of the request's context from the
	 * request's date on, creating missing ones, without adjusting them.
	 * 
	 * @param taskStatisticRequest
	 *            The request DO contains context and date information for the
	 *            given stat.
	 * @return The statistic objects from the request's date on.
	 */
	public Collection processRequestNoAdjustment(
			TaskStatisticRequest taskStatisticRequest) {
		Collection stats = getTaskStatisticsFromDate(taskStatisticRequest
				.getContext(), taskStatisticRequest.getStatDate());
		// getTaskStatisticsFromDate already creates missing rows when it finds none, so this
		// branch only runs if that lookup still comes back empty.
		if (stats.isEmpty()) {
			stats.addAll(createTaskStatisticsToDate(taskStatisticRequest
					.getContext(), taskStatisticRequest.getStatDate()));
		}
		return stats;
	}

	/**
	 * Processes an incoming request to adjust task statistic objects. If the
	 * statistic object for the given period for the given context does not
	 * exist, one is created (as well as any intermediate missing statistic
	 * objects). All statistic objects from the request's date on are adjusted
	 * according to the type of change requested.
	 * 
	 * @param taskStatisticRequest
	 *            The request DO contains context and date information for the
	 *            given stat, as well as the type of change.
	 */
	public void processRequest(TaskStatisticRequest taskStatisticRequest) {
		// Every statistic from the request's date onward is adjusted, not only the one for that
		// date, because later rows were seeded from earlier ones. For example, a task created on
		// the 3rd with rows up to the 5th raises open on the 3rd, 4th and 5th.
		Collection stats = processRequestNoAdjustment(taskStatisticRequest);
		Iterator iterator = stats.iterator();
		while (iterator.hasNext()) {
			TaskStatistic taskStatistic = (TaskStatistic) iterator.next();
			adjustProperty(taskStatistic, taskStatisticRequest);
		}
	}

	/**
	 * Returns the statistics of a project since its creation, narrowed by the
	 * given filters.
	 * 
	 * @param projectKey
	 *            A key used to identify a project.
	 * @param filters
	 *            Additional filters for the statistics (may be null).
	 * @return The list of task statistics.
	 */
	public TaskStatisticList listTaskStatistics(ProjectKey projectKey,
			Filter filters) {
		ProjectDO projectData;
		try {
			projectData = coreService.getProjectData(projectKey,
					new UserSessionKey[] {});
		} catch (NoSuchObjectException e) {
			// A project key that does not resolve is treated as a system error rather than
			// returned to the caller.
			throw new SfSystemException(e);
		}
		// Results are limited to the project's own context and to dates after the floor of the
		// project's creation date. Any caller filters are ANDed on top of these.
		FilterAndCombiner filterCombiner = new FilterAndCombiner();
		filterCombiner.add(StringFilter.newEqualsFilter(
				TaskStatisticListFilter.CONTEXT, projectData.getPath()
						.getProjectPathString()));
		filterCombiner
				.add(DateFilter.newAfterFilter(
						TaskStatisticListFilter.STAT_DATE, StatisticsDateUtil
								.getFloorOfDate(projectData.getCreatedDate())));
		if (filters != null) {
			filterCombiner.add(filters);
		}
		return TaskStatisticListQuery.execute(filterCombiner);
	}

	/**
	 * Computes the set of stat request objects off of given old and new values
	 * for a task's status field. Also moves tasks between the open and closed
	 * statistics when they leave or enter the Complete status.
	 * 
	 * @param context
	 *            The project path string for a given project.
	 * @param statDate
	 *            The date for which the task statistic is recorded.
	 * @param oldStatus
	 *            The pre-change value for a task's status.
	 * @param newStatus
	 *            The post-change value for a task's status.
	 * @return A list of task statistic requests pertaining to the task status
	 *         change.
	 */
	private List processTaskStatus(String context, Date statDate,
			String oldStatus, String newStatus) {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Now processing status stats: Old->" + oldStatus
					+ ", New->" + newStatus);
		}
		List requestList = new ArrayList();
		// Nothing is produced when both statuses are null or when they are equal. A null side
		// means the task did not exist on that side of the change.
		if (!(oldStatus != null && oldStatus.equals(newStatus)) // Ignore equal
																// stati
				&& !(oldStatus == null && newStatus == null)
		) {
			boolean validOldStatus = true;
			boolean validNewStatus = true;
			// A status missing from smStatusPropertyMap is logged and skipped rather than failing.
			// The other side is still processed.
			if (oldStatus == null) {
				validOldStatus = false;
			} else if (smStatusPropertyMap.get(oldStatus) == null) {
				smLogger
						.warn("An invalid status was passed in the old task data object (Status: "
								+ oldStatus + ")");
				validOldStatus = false;
			}
			if (newStatus == null) {
				validNewStatus = false;
			} else if (smStatusPropertyMap.get(newStatus) == null) {
				smLogger
						.warn("An invalid status was passed in the new task data object (Status: "
								+ newStatus + ")");
				validNewStatus = false;
			}
			if (validOldStatus) {
				requestList.add(new TaskStatisticRequest(context, statDate,
						(String) smStatusPropertyMap.get(oldStatus),
						2));
			}
			if (validNewStatus) {
				requestList.add(new TaskStatisticRequest(context, statDate,
						(String) smStatusPropertyMap.get(newStatus),
						1));
			}

			// Move the task between open and closed when Complete is left or entered:
			if ("Complete".equals(oldStatus) && newStatus != null) {
				requestList.add(new TaskStatisticRequest(context, statDate,
						"open", 1));
				requestList.add(new TaskStatisticRequest(context, statDate,
						"closed", 2));
			} else if ("Complete".equals(newStatus) && oldStatus != null) {
				requestList.add(new TaskStatisticRequest(context, statDate,
						"open", 2));
				requestList.add(new TaskStatisticRequest(context, statDate,
						"closed", 1));
			}
		} else {
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Ignoring equal stati");
			}
		}
		return requestList;
	}

	/**
	 * Computes the set of stat request objects off of given old and new values
	 * for a task's priority field.
	 * 
	 * @param context
	 *            The project path string for a given project.
	 * @param statDate
	 *            The date for which the task stats are recorded.
	 * @param oldPriority
	 *            The pre-change value for a task's priority.
	 * @param newPriority
	 *            The post-change value for a task's priority.
	 * @return A list of task statistic requests pertaining to the task priority
	 *         change.
	 */
	private List processTaskPriority(String context, Date statDate,
			int oldPriority, int newPriority) {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Now processing priority stats: Old->" + oldPriority
					+ ", New->" + newPriority);
		}
		List requestList = new ArrayList();
		// This check also covers both sides being -1, which produces no requests.
		if (oldPriority == newPriority) {
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Ignoreing equal priority values");
			}
			return requestList;
		}
		// A negative priority marks a side with no value and is skipped quietly. Only non-negative
		// values outside 1 to 5 are logged as invalid.
		if (oldPriority < 0) {
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Ignoring negative value of old priority");
			}
		} else {
			if (smPriorityPropertyMap.get(String.valueOf(oldPriority)) == null) {
				smLogger
						.warn("Invalid priority was passed in with the old task do (Priority: "
								+ oldPriority + ")");
			} else {
				requestList.add(new TaskStatisticRequest(context, statDate,
						(String) smPriorityPropertyMap.get(String
								.valueOf(oldPriority)),
						2));
			}
		}
		if (newPriority < 0) {
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Ignoring negative value of new priority");
			}
		} else {
			if (smPriorityPropertyMap.get(String.valueOf(newPriority)) == null) {
				smLogger
						.warn("Invalid priority was passed in with the new task do (Priority: "
								+ newPriority + ")");
			} else {
				requestList.add(new TaskStatisticRequest(context, statDate,
						(String) smPriorityPropertyMap.get(String
								.valueOf(newPriority)),
						1));
			}
		}
		return requestList;
	}

	/**
	 * Computes the set of stat request objects off of given old and new values
	 * for a task's status and priority field.
	 * 
	 * @param context
	 *            The project path string for a given project.
	 * @param statDate
	 *            The date for which the task stats are recorded.
	 * @param oldStatus
	 *            The pre-change value for a task's status.
	 * @param newStatus
	 *            The post-change value for a task's status.
	 * @param oldPriority
	 *            The pre-change value for a task's priority.
	 * @param newPriority
	 *            The post-change value for a task's priority.
	 * @return A list of task statistic requests pertaining to the task status
	 *         and priority change.
	 */
	private List processTaskStatusPriority(String context, Date statDate,
			String oldStatus, String newStatus, int oldPriority, int newPriority) {
		List requestList = new ArrayList();
		// Requests are produced when either the status or the priority changed. For example, OK/2
		// to OK/3 decrements statusOKPriorityHigh and increments statusOKPriorityMedium.
		if ((!(oldStatus != null && oldStatus.equals(newStatus)) // Ignore equal
																// stati
				&& !(oldStatus == null && newStatus == null))
				|| !(oldPriority == newPriority) // Ignore equal priorities
		) {
			String oldProperty = null;
			String newProperty = null;
			// A null or unknown status finds no inner map, which leaves the property null.
			if (smStatusPriorityPropertyMap.get(oldStatus) != null) {
				oldProperty = (String) ((Map) smStatusPriorityPropertyMap
						.get(oldStatus)).get(String.valueOf(oldPriority));
			}
			if (smStatusPriorityPropertyMap.get(newStatus) != null) {
				newProperty = (String) ((Map) smStatusPriorityPropertyMap
						.get(newStatus)).get(String.valueOf(newPriority));
			}
			if (oldProperty == null) {
				// A missing combined property is logged only when both status and priority were
				// supplied. The null and -1 sentinels for create and delete stay silent.
				if (!(oldStatus == null) && !(oldPriority == -1)) {
					smLogger
							.warn("An invalid status/priority was passed in the old task data object (Status: "
									+ oldStatus
									+ ", Priority: "
									+ oldPriority
									+ ")");
				}
			} else {
				requestList.add(new TaskStatisticRequest(context, statDate,
						oldProperty, 2));
			}
			if (newProperty == null) {
				if (!(newStatus == null) && !(newPriority == -1)) {
					smLogger
							.warn("An invalid status/priority was passed in the new task data object (Status: "
									+ newStatus
									+ ", Priority: "
									+ newPriority
									+ ")");
				}
			} else {
				requestList.add(new TaskStatisticRequest(context, statDate,
						newProperty, 1));
			}
		} else {
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Ignoring equal status/prio pairs");
			}
		}
		return requestList;
	}

	/**
	 * Creates and returns a statistic object for a given date. If a statistic
	 * object exists for the previous day, its open and status/priority counts
	 * are carried over; otherwise all counts start at zero. If the object
	 * already exists, the existing one is returned.
	 * 
	 * @param context
	 *            The project path string for a given project.
	 * @param statDate
	 *            The date for which the task stats are recorded.
	 * @return The statistic object for the given date.
	 */
	private TaskStatistic createTaskStatistic(String context, Date statDate) {
		// Only the open count and the status, priority and status/priority counts are copied from
		// the previous date. The other counters start at zero for the new date. With no row for
		// the previous date, every count starts at zero.
		TaskStatistic previousStatistic = getTaskStatistic(context,
				StatisticsDateUtil.getPreviousDate(statDate));
		TaskStatistic taskStatistic;
		Integer zero = 0;
		try {
			// Carry over open and status/priority counts from the previous day:
			if (previousStatistic != null) {
				taskStatistic = taskStatisticRepository.create(context,
						statDate, zero, zero, previousStatistic.getOpen(),
						zero, previousStatistic.getStatusAlert(),
						previousStatistic.getStatusComplete(),
						previousStatistic.getStatusOK(),
						previousStatistic.getStatusNotStarted(),
						previousStatistic.getStatusWarning(),
						previousStatistic.getPriorityHighest(),
						previousStatistic.getPriorityHigh(),
						previousStatistic.getPriorityMedium(),
						previousStatistic.getPriorityLow(),
						previousStatistic.getPriorityLowest(),
						previousStatistic.getStatusAlertPriorityHighest(),
						previousStatistic.getStatusAlertPriorityHigh(),
						previousStatistic.getStatusAlertPriorityMedium(),
						previousStatistic.getStatusAlertPriorityLow(),
						previousStatistic.getStatusAlertPriorityLowest(),
						previousStatistic.getStatusCompletePriorityHighest(),
						previousStatistic.getStatusCompletePriorityHigh(),
						previousStatistic.getStatusCompletePriorityMedium(),
						previousStatistic.getStatusCompletePriorityLow(),
						previousStatistic.getStatusCompletePriorityLowest(),
						previousStatistic.getStatusOKPriorityHighest(),
						previousStatistic.getStatusOKPriorityHigh(),
						previousStatistic.getStatusOKPriorityMedium(),
						previousStatistic.getStatusOKPriorityLow(),
						previousStatistic.getStatusOKPriorityLowest(),
						previousStatistic.getStatusNotStartedPriorityHighest(),
						previousStatistic.getStatusNotStartedPriorityHigh(),
						previousStatistic.getStatusNotStartedPriorityMedium(),
						previousStatistic.getStatusNotStartedPriorityLow(),
						previousStatistic.getStatusNotStartedPriorityLowest(),
						previousStatistic.getStatusWarningPriorityHighest(),
						previousStatistic.getStatusWarningPriorityHigh(),
						previousStatistic.getStatusWarningPriorityMedium(),
						previousStatistic.getStatusWarningPriorityLow(),
						previousStatistic.getStatusWarningPriorityLowest());
			} else {
				taskStatistic = taskStatisticRepository.create(context,
						statDate, zero, zero, zero, zero, zero, zero, zero,
						zero, zero, zero, zero, zero, zero, zero, zero,
						zero, zero, zero, zero, zero, zero, zero, zero,
						zero, zero, zero, zero, zero, zero, zero, zero,
						zero, zero, zero, zero, zero, zero, zero, zero);
			}
		} catch (ObjectAlreadyExistsException e) {
			// Another caller created the row for this context and date first, so the existing row
			// is loaded and returned instead. If it still cannot be found, the original exception
			// is wrapped.
			try {
				taskStatistic = taskStatisticRepository.findByContextAndDate(
						context, statDate);
			} catch (NoSuchObjectException e1) {
				throw new SfSystemException(e);
			}
		}
		return taskStatistic;
	}

	/**
	 * Creates and returns a set of statistic objects for a context for all
	 * dates after the latest existing statistic up to the given date.
	 * 
	 * @param context
	 *            The project path string for a given project.
	 * @param statDate
	 *            The date for which the task stats are recorded.
	 * @return The created statistic objects, starting from the latest task
	 *         statistic that exists up to the given date for the given context.
	 */
	private Collection createTaskStatisticsToDate(String context, Date statDate) {
		// Gaps are filled one step of StatisticsDateUtil.getNextDate at a time, in ascending
		// order, because createTaskStatistic copies its counts from the previous date's row. For
		// example, with rows up to the 3rd and a request for the 6th, rows for the 4th, 5th and
		// 6th are created in that order, each seeded from the one before. If statDate is on or
		// before the latest existing date, nothing is created and the list is empty.
		Date maxStatDate = getMaxStatDate(context);
		List stats = new ArrayList();
		if (maxStatDate == null) {
			//If there is no prior stat date, just make one for the given date
			stats.add(createTaskStatistic(context, statDate));
		} else if (maxStatDate.before(statDate)) {
			for (Date date = StatisticsDateUtil.getNextDate(maxStatDate); date
					.before(statDate)
					|| date.equals(statDate); date = StatisticsDateUtil
					.getNextDate(date)) {
				stats.add(createTaskStatistic(context, date));
			}
		}
		return stats;
	}

	/**
	 * Returns the statistic object for the passed in context and date, or null
	 * if it is not found.
	 * 
	 * @param context
	 *            The project path string for a given project.
	 * @param statDate
	 *            The date for which the task stats are recorded.
	 * @return The task statistic for a given date.
	 */
	private TaskStatistic getTaskStatistic(String context, Date statDate) {
		try {
			return taskStatisticRepository.findByContextAndDate(context,
					statDate);
		} catch (NoSuchObjectException e) {
			return null;
		}
	}

	/**
	 * Returns the task statistic list for a given context from a minimum date.
	 * 
	 * @param context
	 *            The project path string for a given project.
	 * @param fromDate
	 *            The minimum date for which to get task statistics.
	 * @return A Collection of task statistic objects.
	 */
	private Collection getTaskStatisticsFromDate(String context, Date fromDate) {
		Collection stats = taskStatisticRepository.findByContextAndMinDate(
				context, fromDate);
		if (stats.isEmpty()) {
			createTaskStatisticsToDate(context, fromDate);
			// The recursion ends only once a statistic at or after fromDate exists for the
			// context.
			return getTaskStatisticsFromDate(context, fromDate);
		}
		return stats;
	}

	/**
	 * Adjusts a task statistic property with reference to the task statistic
	 * request do.
	 * 
	 * @param taskStatistic
	 *            The task statistic being adjusted.
	 * @param taskStatisticRequest
	 *            The request DO containing information on the fields to
	 *            adjust.
	 */
	private void adjustProperty(TaskStatistic taskStatistic,
			TaskStatisticRequest taskStatisticRequest) {
		// Action 3 leaves the statistic unchanged
		if (taskStatisticRequest.getAction() == 3) {
			return;
		}
		Class taskStatisticClass = TaskStatistic.class;
		// The property name must match a TaskStatistic getter and setter once its first letter is
		// capitalised. For example, "statusOK" resolves to getStatusOK() and setStatusOK(int). Any
		// reflection failure is rethrown as SfSystemException.
		String property = upperCaseFirst(taskStatisticRequest.getProperty());
		try {
			Method getter = taskStatisticClass.getMethod("get" + property,
					(Class[]) null);
			Method setter = taskStatisticClass.getMethod("set" + property,
					new Class[] { int.class });
			int count = ((Integer) getter.invoke(taskStatistic,
					(Object[]) null)).intValue();
			// Action 2 decrements, any other action increments
			count += taskStatisticRequest.getAction() == 2 ? -1
					: 1;
			setter.invoke(taskStatistic, new Object[] { count });
		} catch (NoSuchMethodException e) {
			throw new SfSystemException(e);
		} catch (SecurityException e) {
			throw new SfSystemException(e);
		} catch (IllegalAccessException e) {
			throw new SfSystemException(e);
		} catch (IllegalArgumentException e) {
			throw new SfSystemException(e);
		} catch (InvocationTargetException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Converts the first letter of a string to uppercase.
	 */
	private static String upperCaseFirst(String s) {
		// s must be non-empty, because substring(0, 1) throws on an empty string.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * @return The latest date for which a task statistic object exists for a
	 *         project.
	 */
	private Date getMaxStatDate(String context) {
		TaskStatisticFields fields = new TaskStatisticFields();

		// generate query
		Query query = new Query();
		FieldElement statDate = query.addMember(fields.statDate(), "statDate");
		FieldElement fcontext = query.addMember(fields.context(), "context");
		FieldElement maxStatDate = query.addOperator(Aggregators.MAX, statDate,
				"maxStatDate");
		query.addWhere(new EqualityClause(fcontext,
				EqualityClause.EQUALS, context));
		query.addSelect(maxStatDate);

		// run query to get iterator
		DataList dataList = query.execute();
		DataListIterator iter = dataList.getListIterator();

		// Returns null when the query yields no row for the context.
		if (iter.next()) {
			return iter.getDate(0);
		}
		return null;
	}
}
