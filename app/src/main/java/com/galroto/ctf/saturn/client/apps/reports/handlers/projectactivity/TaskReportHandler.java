/*
 * Produces a task report as a single data grid and validates create and update requests for it.
 * Viewing converts the stored parameters, asks TaskReportUtil for the display columns, the task
 * rows and the total task count, then turns each row into a JSON object keyed by column. User,
 * folder and title cells become value/url maps linking to the matching view page, and priority is
 * localized. Preview is not supported here: handlePreViewReport returns null and
 * validatePreviewRequest returns false.
 */
package com.galroto.ctf.saturn.client.apps.reports.handlers.projectactivity;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.report.GridConfig;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponseType;
import com.galroto.ctf.saturn.client.apps.reports.GetViewReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportResponseType;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHandleException;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.galroto.ctf.saturn.client.apps.reports.common.TaskReportField;
import com.galroto.ctf.saturn.client.apps.reports.handlers.AbstractReportHandler;
import com.jalvinex.sf.client.apps.reporting.TaskReportUtil;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.taskmgr.TaskRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * @see com.galroto.ctf.saturn.client.apps.reports
 *      .handlers.AbstractReportHandler
 */
public class TaskReportHandler extends AbstractReportHandler {

	/**
	 * Standard GalroTo logging API.
	 */

	private static Logger smLogger = Logger.getLogger(TaskReportHandler.class);


	/**
	 * @see AbstractReportHandler#handleViewReport
	 */
	public GetViewReportResponse handleViewReport(GetViewReportResponse response,
			Report report, ProjectKey projectkey, UserSessionKey userKey,
			Session session) throws ReportHandleException {

		try {
			Map reportParameters = getParametersMap(report.getParameters());
			// Both conversions change reportParameters in place and must run before TaskReportUtil
			// reads the map.
			convertListToArray(reportParameters);
			convertDateFields(reportParameters);
			HttpServletRequest request = session.getHttpServletRequest();
			// The keys of this column map decide which cells addValuesToJson writes for every task
			// row.
			Map columnMap = TaskReportUtil.getDisplayColumnMap(
					session.getHttpServletRequest(), reportParameters);
			CustomDataList dataList = TaskReportUtil.getTaskList(request,
					reportParameters, false);

			// The total count is fetched separately so buildGrid can tell when the returned list
			// holds fewer rows than exist.
			int taskCount = TaskReportUtil.getTotalTaskCount(request,
					reportParameters);

			List<GridConfig> gridDatas = buildGrid(columnMap, dataList, request,
					taskCount);
			response.setGridConfig(gridDatas);

			return response;
		} catch (Exception e) {
			smLogger.error("Task Report View Error :" + report.getId()
					+ "Exception:" + e.getMessage(), e);
			throw new ReportHandleException(e.getMessage());
		}
	}

	/**
	 * @see AbstractReportHandler#handlePreViewReport
	 */
	public PreviewReportResponse handlePreViewReport(PreviewReportRequest request,
			PreviewReportResponse response, ReportTypeMetaData reportMetaData,
			ProjectKey projectID, UserSessionKey userKey, Session session) {
		// Preview returns no response object for this report type.
		return null;
	}

	/**
	 * Checks run in order, start-date range, end-date range, then project selection; the first
	 * failure sets its response type and returns false.
	 */
	@Override
	public boolean validateCreateRequest(UserSessionKey sessionKey,
			CreateReportRequest request, CreateReportResponse response) {
		Map reportParameters = request.getReportParameters();
		try {
			if (!isDateRangeValid(reportParameters, "minStartDate", "maxStartDate")) {
				response.setResponseType(CreateReportResponseType.StartDateMinRangeGreaterThanMaxRange);
				return false;
			}
			if (!isDateRangeValid(reportParameters, "minEndDate", "maxEndDate")) {
				response.setResponseType(CreateReportResponseType.EndDateMinRangeGreaterThanMaxRange);
				return false;
			}
		} catch (Exception e) {
			// Any exception from the date checks, such as an unreadable date, is reported as
			// InvalidDate.
			response.setResponseType(CreateReportResponseType.InvalidDate);
			return false;
		}
		// The project check lies outside the try block, so an exception here is not mapped to
		// InvalidDate and reaches the caller.
		if (!isProjectValid(reportParameters)) {
			response.setResponseType(CreateReportResponseType.NoProjectSelected);
			return false;
		}
		return true;
	}

	/**
	 * Rejects only an empty projectPath list; the parameter must be present and be an ArrayList
	 * for the cast and isEmpty call to succeed.
	 */
	private boolean isProjectValid(Map parameter) {
		ArrayList<String> projectList = ((ArrayList<String>) parameter
				.get("projectPath"));
		if (projectList.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Same rules and order as validateCreateRequest, reported with the update response types.
	 */
	@Override
	public boolean validateUpdateRequest(UserSessionKey sessionKey,
			UpdateReportRequest request, UpdateReportResponse response) {
		Map reportParameters = request.getReportParameters();
		try {
			if (!isDateRangeValid(reportParameters, "minStartDate", "maxStartDate")) {
				response.setResponseType(UpdateReportResponseType.StartDateMinRangeGreaterThanMaxRange);
				return false;
			}
			if (!isDateRangeValid(reportParameters, "minEndDate", "maxEndDate")) {
				response.setResponseType(UpdateReportResponseType.EndDateMinRangeGreaterThanMaxRange);
				return false;
			}
		} catch (Exception e) {
			response.setResponseType(UpdateReportResponseType.InvalidDate);
			return false;
		}
		if (!isProjectValid(reportParameters)) {
			response.setResponseType(UpdateReportResponseType.NoProjectSelected);
			return false;
		}
		return true;
	}

	@Override
	public boolean validatePreviewRequest(PreviewReportRequest request,
			PreviewReportResponse response) {
		// Every preview request is rejected for this report type.
		return false;
	}


	private List<GridConfig> buildGrid(Map columnMap, CustomDataList dataList,
			HttpServletRequest request, int taskTotalCount) {
		List<GridConfig> gridConfigs = new ArrayList<GridConfig>();
		// Row cap compared with the fetched row count to decide whether the list was cut short.
		int taskDisplayRows = getMaxReportRows(1);
		// An empty task list yields an empty grid list, with no header and no message.
		if (!dataList.isEmpty()) {
			int taskCount = dataList.size();
			GridConfig gridConfig = new GridConfig();
			JSONArray gridData = new JSONArray();
			// The column header is set from the same column map that later fills each row.
			gridConfig = addColumnHeader(gridConfig, columnMap);

			for (Object taskObj : dataList) {
				TaskRow taskRow = (TaskRow) taskObj;
				JSONObject jsonObj = new JSONObject();
				addValuesToJson(jsonObj, columnMap, taskRow, request);
				gridData.add(jsonObj);
			}
			gridConfig.setDataAsJSONArray(gridData);
			// The message appears only when the list is short of the total and exactly fills the
			// cap, e.g. cap 500, 500 rows fetched, total 812 gives a message with 500 and 812;
			// with 300 fetched it is not shown.
			if (taskCount < taskTotalCount && taskDisplayRows == taskCount) {
				String message = Localizer.getLocalizedApplicationString(
						"task_report.cannot_display_remaining", new Object[] {
								taskCount, taskTotalCount }, "reporting",
						RequestUtil.getUserLocale(request));
				gridConfig.setGridMessage(message);
			}
			gridConfigs.add(gridConfig);
		}
		return gridConfigs;
	}

	private void addValuesToJson(JSONObject jsonObject, Map columnMap,
			TaskRow taskRow, HttpServletRequest request) {
		Set<String> keys = columnMap.keySet();
		for (String key : keys) {
			// Each column's value is computed once here; the fallback branches below compute it
			// again.
			String value = TaskReportField.getInstance(key).getValue(taskRow,
					request);
			switch (key) {
			case "createdByFullName":
				// A "None" value is written as plain text with no user link.
				if (!"None".equals(value)) {
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.put("value", value);
					// The link uses the creator's username, while the displayed text is the full
					// name.
					valueMap.put("url", ReportHelper.constructURL(request.getContextPath(),
							"global/do/viewUser",
							taskRow.getCreatedByUsername()));
					jsonObject.put(key, valueMap);
				} else {
					jsonObject.put(key, TaskReportField.getInstance(key).getValue(
							taskRow, request));
				}
				break;
			case "assignedToFullName":
				if (!"None".equals(value)) {
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.put("value", value);
					valueMap.put("url",
							ReportHelper.constructURL(request.getContextPath(),
									"global/do/viewUser",
									taskRow.getAssignedToUsername()));
					jsonObject.put(key, valueMap);
				} else {
					jsonObject.put(key, TaskReportField.getInstance(key).getValue(
							taskRow, request));
				}
				break;
			case "folderTitle":
				// A folder link needs both an item path and its folder path; otherwise the cell is
				// plain text.
				if (taskRow.getItemPath() != null
						&& taskRow.getItemPath().getFolderPath() != null) {
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.put("value", value);
					valueMap.put("url",
							ReportHelper.constructURL(request.getContextPath(),
									"taskmgr/do/listTasks",
									taskRow.getItemPath().getFolderPath()
											.getPathString()));
					jsonObject.put(key, valueMap);
				} else {
					jsonObject.put(key, TaskReportField.getInstance(key).getValue(
							taskRow, request));
				}
				break;
			case "title":
				// A title link needs the item path; without it only the text is written.
				if (taskRow.getItemPath() != null) {
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.put("value", value);
					valueMap.put("url",
							ReportHelper.constructURL(request.getContextPath(),
									"taskmgr/do/viewTask", taskRow
											.getItemPath().getPathString()));
					jsonObject.put(key, valueMap);
				} else {
					jsonObject.put(key, TaskReportField.getInstance(key).getValue(
							taskRow, request));
				}
				break;
			case "priority":
				// The raw value is appended to a message key prefix, so a value of "1" is looked
				// up as "Task.priority.value.1" in the taskMgr bundle.
				jsonObject.put(
						key,
						Localizer.getLocalizedApplicationString(
								"Task.priority.value."
										+ TaskReportField.getInstance(key)
												.getValue(taskRow, request),
								"taskMgr",
								RequestUtil.getUserLocale(request)));
				break;
			default:
				// Every other column is written as its plain string value.
				jsonObject.put(key, TaskReportField.getInstance(key).getValue(
						taskRow, request));
			}
		}

	}

}
