/*
 * Builds the view of a tracker activity report and validates the create and update requests for
 * it. handleViewReport reads the saved parameters, adjusts them, and fetches each tracker's
 * artifact rows, display columns and totals. buildGrid then splits each tracker's rows by the
 * chosen group-by field into one TrackerReportView per group key. Each view holds one Tracker per
 * tracker title, and each Tracker gets a GridConfig whose JSON rows come from addArtifactToJson,
 * addValuesToJson and addFlexFieldValues. Validation runs the shared field validator first and
 * checks the per-tracker dynamic parameter lists only if that passes.
 */
package com.galroto.ctf.saturn.client.apps.reports.handlers.projectactivity;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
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
import com.galroto.ctf.saturn.client.apps.reports.common.GroupByTrackerField;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHandleException;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.galroto.ctf.saturn.client.apps.reports.common.Tracker;
import com.galroto.ctf.saturn.client.apps.reports.common.TrackerReportField;
import com.galroto.ctf.saturn.client.apps.reports.common.TrackerReportFieldValidator;
import com.galroto.ctf.saturn.client.apps.reports.common.TrackerReportFlexField;
import com.galroto.ctf.saturn.client.apps.reports.common.TrackerReportView;
import com.galroto.ctf.saturn.client.apps.reports.common.TrackerSummaryStatistics;
import com.galroto.ctf.saturn.client.apps.reports.handlers.AbstractReportHandler;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.reporting.TrackerReportUtil;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.apps.tracker.TrackerReleasesPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.reporting.ArtifactReportList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Java ReportHandler implementation for tracker report
 * 
 */
public class TrackerReportHandler extends AbstractReportHandler {

	private static Logger smLogger = Logger.getLogger(TrackerReportHandler.class);
	/**
	 * Key of the selected tracker ids in the parameter map; each id is also the prefix of
	 * per-tracker keys such as "<id>Fields" and "<id>Status".
	 */
	private static final String TRACKER_PARAMETER = "trackers";
	/**
	 * Key of the group-by field; when it is absent, buildGrid groups by "none" and the subtitle
	 * stays "none".
	 */
	private static final String GROUP_BY_FIELD = "trackerGroupBy";

	/**
	 * Return Tracker Report View
	 * 
	 */
	@Override
	public GetViewReportResponse handleViewReport(GetViewReportResponse pResponse, Report currentReport,
			ProjectKey pProjectKey, UserSessionKey pUserSessionKey, Session pSession) throws ReportHandleException {
		try {
			// The parsed parameter map is changed in place by the next calls, so every later
			// lookup sees the adjusted values.
			Map parameterMap = getParametersMap(currentReport.getParameters());
			String projectPath = ServiceUtil.getCoreService()
					.getProjectPath(pProjectKey, new UserSessionKey[] { pUserSessionKey }).getProjectPathString();
			// Tracker parameters are rewritten with the project path string before any report
			// utility reads the map.
			ReportHelper.convertTrackerParametersForView(parameterMap, projectPath, pUserSessionKey);
			// This must run before buildGrid, which casts the trackers entry to String[]; a List
			// left there would throw a ClassCastException.
			convertListToArray(parameterMap);
			HttpServletRequest request = pSession.getHttpServletRequest();
			Map columnsMap = TrackerReportUtil.getDisplayColumnMap(request, parameterMap);
			// Artifact rows keyed by tracker id; buildGrid looks up every selected tracker id in
			// this map and calls size() on the result.
			Map<String, ArtifactReportList> artifactsList = TrackerReportUtil.getArtifactDetailList(request,
					parameterMap, pProjectKey, false);
			// Per-tracker totals, which buildGrid compares with the fetched row count to decide
			// whether to show the truncation message.
			Map<String, Integer> trackerSummaryMap = TrackerReportUtil.getTrackersTotal(request, parameterMap,
					pProjectKey);
			List<TrackerReportView> gridDatas = buildGrid(artifactsList, parameterMap, columnsMap, trackerSummaryMap,
					request, pProjectKey.getGuid(), pUserSessionKey);
			pResponse.setGridConfig(gridDatas);
			pResponse.setReportSubTitle(getGroupBySubTitle(currentReport, request));
		} catch (Exception exception) {
			smLogger.error("Tracker Report View Error :" + currentReport.getId() + "Exception:" + exception.getMessage(),
					exception);
			throw new ReportHandleException(exception.getMessage());
		}
		return pResponse;
	}

	/**
	 * No Implementation yet.
	 * 
	 */
	@Override
	public PreviewReportResponse handlePreViewReport(PreviewReportRequest pRequest, PreviewReportResponse pResponse,
			ReportTypeMetaData pReportType, ProjectKey pProjectKey, UserSessionKey pUserSessionKey, Session pSession) {
		return null;
	}

	/**
	 * Validation for Tracker Report Create Request
	 * 
	 * 
	 */
	@Override
	public boolean validateCreateRequest(UserSessionKey userSessionKey, CreateReportRequest pRequest,
			CreateReportResponse pResponse) {
		// The dynamic check runs only when the static validator passes, so a response type the
		// validator has set is never overwritten here.
		boolean isValid = TrackerReportFieldValidator.validateCreateRequest(pRequest, pResponse);
		if (isValid) {
			isValid = isTrackerDynamicParametersValid(pRequest.getReportParameters(), userSessionKey);
			if (!isValid) {
				pResponse.setResponseType(CreateReportResponseType.TrackerDynamicFieldsShouldNotBeEmpty);
			}
		}
		return isValid;
	}

	/**
	 *No Implementation yet
	 * 
	 * 
	 */
	@Override
	public boolean validatePreviewRequest(PreviewReportRequest pRequest, PreviewReportResponse pResponse) {
		return false;
	}

	/**
	 * Validation for Tracker Report Update Request
	 * 
	 * 
	 */
	@Override
	public boolean validateUpdateRequest(UserSessionKey userSessionKey, UpdateReportRequest pRequest,
			UpdateReportResponse pResponse) {
		// Same order as create validation: the static validator first, then the per-tracker lists,
		// with the update-specific response type on failure.
		boolean isValid = TrackerReportFieldValidator.validateUpdateRequest(pRequest, pResponse);
		if (isValid) {
			isValid = isTrackerDynamicParametersValid(pRequest.getReportParameters(), userSessionKey);
			if (!isValid) {
				pResponse.setResponseType(UpdateReportResponseType.TrackerDynamicFieldsShouldNotBeEmpty);
			}
		}
		return isValid;
	}

	/**
	 * Each selected tracker must have non-empty "Fields", "Status" and "Category" lists. Its two
	 * release lists may be absent but not empty, and the first failure stops the loop. For
	 * example, trackers ["t1"] with t1Fields, t1Status and t1Category each holding one value and
	 * no release keys gives true; adding t1FixedInReleases=[] gives false. A missing or empty
	 * trackers list is valid.
	 */
	private boolean isTrackerDynamicParametersValid(Map parameterMap, UserSessionKey pUserSessionKey) {
		List<String> trackers;
		List<String> displayFields;
		List<String> states;
		List<String> categories;
		List<String> reportedInReleases;
		List<String> fixedInReleases;
		String fieldsTag;
		String statesTag;
		String cateoriesTag;
		String reportedTag;
		String fixedTag;
		boolean isValidRequest = true;
		trackers = (List) parameterMap.get(TRACKER_PARAMETER);
		if (trackers != null && !trackers.isEmpty()) {
			for (String tracker : trackers) {
				fieldsTag = tracker + "Fields";
				displayFields = (List) parameterMap.get(fieldsTag);
				if (displayFields == null || displayFields.isEmpty()) {
					isValidRequest = false;
					break;
				}
				statesTag = tracker + "Status";
				states = (List) parameterMap.get(statesTag);
				if (states == null || states.isEmpty()) {
					isValidRequest = false;
					break;
				}
				cateoriesTag = tracker + "Category";
				categories = (List) parameterMap.get(cateoriesTag);
				if (categories == null || categories.isEmpty()) {
					isValidRequest = false;
					break;
				}
				reportedTag = tracker + "ReportedInReleases";
				reportedInReleases = (List) parameterMap.get(reportedTag);
				// Unlike the three lists above, a missing release list is accepted; only an empty
				// one fails.
				if (reportedInReleases != null && reportedInReleases.isEmpty()) {
					isValidRequest = false;
					break;
				}
				fixedTag = tracker + "FixedInReleases";
				fixedInReleases = (List) parameterMap.get(fixedTag);
				if (fixedInReleases != null && fixedInReleases.isEmpty()) {
					isValidRequest = false;
					break;
				}
			}
		}
		return isValidRequest;
	}

	/*
	 * Getting the artifacts details are grouped according to the group by tracker field and builds data into Tracker Report Views object
	 */
	private List<TrackerReportView> buildGrid(Map<String, ArtifactReportList> artifactsList, Map pReportParameters,
			Map pColumnsMap, Map<String, Integer> pTrackerSummaryMap, HttpServletRequest pRequest, String pProjectId,
			UserSessionKey pUserSessionKey) throws Exception {
		// Keyed by group key, so one view can collect grids from several trackers that share the
		// same group value.
		Map<String, TrackerReportView> viewMap = new HashMap<String, TrackerReportView>();
		String[] trackers = (String[]) pReportParameters.get(TRACKER_PARAMETER);
		Object groupByObj = pReportParameters.get(GROUP_BY_FIELD);
		String groupByField = (groupByObj != null) ? (String) groupByObj : "none";
		Object summaryObj = pReportParameters.get("summaryStatistics");
		// Summary statistics default to "none", which later skips every count and summary setter.
		String summaryStatsField = (summaryObj != null) ? (String) summaryObj : "none";
		// Label prefix to which the computed statistic count is appended, as in srummarydisplay +
		// statsCount.
		String srummarydisplay = TrackerSummaryStatistics.getSummary(summaryStatsField, pRequest);
		// Row cap per tracker derived from the number of selected trackers; it is used only to
		// detect truncation below.
		int maxEachTrackerDisplayRows = getMaxReportRows(trackers.length);
		// Maps group keys to the display titles used for new views.
		Map<String, String> idAndNames = GroupByTrackerField.getGroupByTitle(pRequest, groupByField, pProjectId,
				trackers);
		TrackerService trackerService = ServiceUtil.getTrackerService();
		// Project titles keyed by project guid; they become each grid's title.
		Map<String, String> projectTitles = ReportHelper.getProjectTitles(pRequest, trackers);
		int artifactsCount;
		for (String trackerId : trackers) {
			ArtifactReportList artifactList = artifactsList.get(trackerId);
			// A tracker with no rows contributes no view, Tracker or grid.
			if (artifactList.size() > 0) {
				Map<String, List<ArtifactReportRow>> artifacts = GroupByTrackerField.groupBy(groupByField, artifactList);
				Map<String, String> trackerColumns = (Map) pColumnsMap.get(trackerId);
				TrackerDO trackerDO = trackerService.getTrackerData(new TrackerKey(trackerId), false,
						new UserSessionKey[] { pUserSessionKey });
				Integer trackerCount = pTrackerSummaryMap.get(trackerId);
				artifactsCount = artifactsList.get(trackerId).size();
				// One processor per tracker, built from the tracker's project guid; it fills in
				// release data on each row before the row is serialized.
				TrackerReleasesPostProcessor trpProcessor = new TrackerReleasesPostProcessor(
						trackerDO.getProjectId().getGuid(), true, true, true);
				// Views are created in the HashMap iteration order of the grouped rows, so groups
				// come out in no defined order.
				for (String key : artifacts.keySet()) {
					int statsCount = 0;
					String value = idAndNames.get(key);
					// The view is created the first time a group key is seen, with its title from
					// idAndNames; later trackers with the same key reuse it.
					TrackerReportView trackerReportView = getTrackerReportView(viewMap, key, value);
					// Trackers inside a view are matched case-insensitively by title, so two
					// trackers whose titles differ only in case share one Tracker and receive two
					// grids.
					Tracker tracker = getTracker(trackerReportView, trackerDO.getTitle());
					String icon = (trackerDO.getIcon() != null) ? trackerDO.getIcon() : "none";
					tracker.setIcon(icon);
					List<ArtifactReportRow> artifactRows = artifacts.get(key);
					ListIterator<ArtifactReportRow> artifactIt = artifactRows.listIterator();
					// Guards against an empty group list, which would otherwise produce a grid
					// with no rows.
					if (artifactIt.hasNext()) {
						String projectTitle = projectTitles.get(trackerDO.getProjectId().getGuid());
						GridConfig gridConfig = getGridConfig(projectTitle, trackerId, trackerColumns);
						JSONArray gridData = new JSONArray();
						for (ArtifactReportRow artifact : artifactRows) {
							/*
							 * Set releases data on the artifact row before it is added to the grid.
							 */
							trpProcessor.protectedProcessRow(artifact);
							addArtifactToJson(trackerColumns, artifact, pRequest, gridData);
							// The statistic is summed row by row over this group's rows only.
							statsCount += TrackerSummaryStatistics.getSummaryStatistics(summaryStatsField, trackerId,
									artifact, pUserSessionKey);
						}
						// Each setter replaces the earlier value rather than adding to it, so the
						// view's count holds the statsCount of the last tracker processed for this
						// group.
						if (!summaryStatsField.equalsIgnoreCase("none")) {
							gridConfig.setSummaryStatistics(srummarydisplay + statsCount);
							tracker.setCount(statsCount);
							tracker.setSummaryStatistics(srummarydisplay + tracker.getCount());
							trackerReportView.setCount(statsCount);
							trackerReportView.setSummaryStatistics(srummarydisplay + trackerReportView.getCount());
						}
						// Uses the tracker-wide row count, not the group's. For example, with a
						// cap of 500, 500 rows fetched and a total of 730, every group grid of
						// that tracker shows the message with 500 and 730.
						if ((artifactsCount < trackerCount) && (maxEachTrackerDisplayRows == artifactsCount)) {
							String message = Localizer.getLocalizedApplicationString(
									"tracker_report.cannot_display_remaining",
									new Object[] { artifactsCount, trackerCount }, "reporting",
									RequestUtil.getUserLocale(pRequest));
							gridConfig.setGridMessage(message);
						}
						gridConfig.setDataAsJSONArray(gridData);
						tracker.addGridConfig(gridConfig);
					}
				}
			}
		}

		// Views are returned in HashMap order, with no sorting.
		return viewMap.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
	}

	/**
	 * For each column key, addFlexFieldValues is tried first; only when it reports false does the
	 * switch write a standard field. Link cells are maps holding "value" and "url", and other
	 * cells hold the plain field value.
	 */
	private void addValuesToJson(JSONObject pJsonObject, Map<String, String> customFieldMap,
			ArtifactReportRow pArtifact, HttpServletRequest pRequest) throws Exception {
		Set<String> keys = customFieldMap.keySet();
		for (String key : keys) {
			if ((key == null) || !addFlexFieldValues(key, pArtifact, pJsonObject, pRequest)) {
				// The value is computed once and used as the cell text and, for id and
				// dependencyParent, also as the link target.
				String value = TrackerReportField.getInstance(key).getValue(pArtifact, pRequest);
				switch (key) {
				case "id":
					Map<String, String> idMap = new HashMap<String, String>();
					idMap.put("value", value);
					idMap.put("url", ReportHelper.constructURL(pRequest.getContextPath(), "go", value));
					pJsonObject.put(key, idMap);
					break;
				case "title":
					if (pArtifact.getItemPath() != null) {
						Map<String, String> titleMap = new HashMap<String, String>();
						titleMap.put("value", value);
						titleMap.put("url", ReportHelper.constructURL(pRequest.getContextPath(),
								"tracker/do/viewArtifact", pArtifact.getItemPath().getPathString()));
						pJsonObject.put(key, titleMap);
					} else {
						pJsonObject.put(key, TrackerReportField.getInstance(key).getValue(pArtifact, pRequest));
					}
					break;
				case "submittedByFullname":
					// The "No user" placeholder gets no profile link; the plain field value is
					// stored instead.
					if (!"No user".equals(value)) {
						Map<String, String> submittedByMap = new HashMap<String, String>();
						submittedByMap.put("value", value);
						submittedByMap.put("url", ReportHelper.constructURL(pRequest.getContextPath(), "global/do/viewUser",
								pArtifact.getSubmittedByUsername()));
						pJsonObject.put(key, submittedByMap);
					} else {
						pJsonObject.put(key, TrackerReportField.getInstance(key).getValue(pArtifact, pRequest));
					}
					break;
				case "assignedToFullname":
					if (!"No user".equals(value)) {
						Map<String, String> assignedToMap = new HashMap<String, String>();
						assignedToMap.put("value", value);
						assignedToMap.put("url", ReportHelper.constructURL(pRequest.getContextPath(), "global/do/viewUser",
								pArtifact.getAssignedToUsername()));
						pJsonObject.put(key, assignedToMap);
					} else {
						pJsonObject.put(key, TrackerReportField.getInstance(key).getValue(pArtifact, pRequest));
					}
					break;
				case "folderTitle":
					Map<String, String> folderMap = new HashMap<String, String>();
					folderMap.put("value", value);
					folderMap.put("url", ReportHelper.constructURL(pRequest.getContextPath(), "tracker/do/listArtifacts",
							pArtifact.getFolderPathString()));
					pJsonObject.put(key, folderMap);
					break;
				case "priority":
					// The priority value is used as the suffix of the localization key, so the
					// cell shows the localized label rather than the raw value.
					pJsonObject.put(key,
							Localizer.getLocalizedApplicationString("artifact.priority.value." + value, "tracker",
									RequestUtil.getUserLocale(pRequest)));
					break;
				case "dependencyParent":
					Map<String, String> dependencyParentMap = new HashMap<String, String>();
					dependencyParentMap.put("value", value);
					dependencyParentMap.put("url", ReportHelper.constructURL(pRequest.getContextPath(), "go", value));
					pJsonObject.put(key, dependencyParentMap);
					break;
				case "dependencyChildren":
					// The links are built from the artifact's dependency child keys, not from the
					// value string; an empty value leaves the key out of the row.
					if (!StringUtil.isEmpty(value)) {
						List urlList = new ArrayList();
						List<ArtifactKey> valueList = pArtifact.getDependencyChildren();
						for (ArtifactKey child : valueList) {
							Map<String, String> dependencyChildrenMap = new HashMap<String, String>();
							dependencyChildrenMap.put("value", child.getGuid());
							dependencyChildrenMap.put("url",
									ReportHelper.constructURL(pRequest.getContextPath(), "go", child.getGuid()));
							urlList.add(dependencyChildrenMap);
						}
						pJsonObject.put(key, urlList);
					}
					break;
				default:
					pJsonObject.put(key, TrackerReportField.getInstance(key).getValue(pArtifact, pRequest));
					break;
				}
			}
		}
	}

	/*
	 * Add custom flex and user type fields data to Json object.
	 */
	private boolean addFlexFieldValues(String pField, ArtifactReportRow pArtifact, JSONObject pJsonObject,
			HttpServletRequest pRequest) throws Exception {
		// Returns true whenever the field name matches a flex pattern, even if nothing was written
		// (a user field with no values), so the caller never treats it as a standard field. A "fv"
		// or "text" name with a non-numeric suffix throws NumberFormatException, which reaches
		// addArtifactToJson.
		boolean isFlexField = false;
		int idx = 0;
		String propName = null;
		String type = null;
		if (pField.startsWith("user-")) {
			isFlexField = true;
			type = "user";
			propName = pField.substring("user-".length());
			UserValueDO[] values = (UserValueDO[]) pArtifact.getUser().get(propName);
			if (values != null) {
				// The user values are sorted in place by full name, ignoring case, so linked names
				// appear alphabetically.
				Arrays.sort(values, new Comparator<UserValueDO>() {
					@Override
					public int compare(UserValueDO pUserValueDO1, UserValueDO pUserValueDO2) {
						return pUserValueDO1.getFullName().compareToIgnoreCase(pUserValueDO2.getFullName());
					}
				});

				List urlList = new ArrayList();
				for (UserValueDO userValueDO : values) {
					HashMap<String, String> userMap = new HashMap<String, String>();
					userMap.put("value", userValueDO.getFullName());
					userMap.put("url", ReportHelper.constructURL(pRequest.getContextPath(), "global/do/viewUser",
							userValueDO.getUsername()));
					urlList.add(userMap);
				}
				pJsonObject.put(pField, urlList);
			}
		} else if (pField.startsWith("fv")) {
			isFlexField = true;
			// For example, "fv12" gives index 12; propName stays null for indexed flex fields.
			idx = Integer.parseInt(pField.substring(2, pField.length()));
			type = "fv";
			pJsonObject.put(pField, TrackerReportFlexField.getInstance(type).getValue(pArtifact, idx, propName));
		} else if (pField.startsWith("text")) {
			isFlexField = true;
			idx = Integer.parseInt(pField.substring(4, pField.length()));
			type = "text";
			pJsonObject.put(pField, TrackerReportFlexField.getInstance(type).getValue(pArtifact, idx, propName));
		} else if (pField.startsWith("multiselect-")) {
			isFlexField = true;
			type = "multiSelect";
			propName = pField.substring("multiselect-".length());
			// The index stays 0 here; the property name comes from the suffix, so
			// "multiselect-abc" gives "abc".
			pJsonObject.put(pField, TrackerReportFlexField.getInstance(type).getValue(pArtifact, idx, propName));
		} else if (pField.matches("[d]([0-9]{1,2})")) {
			isFlexField = true;
			idx = Integer.parseInt(pField.substring(1, pField.length()));
			type = "date";
			pJsonObject.put(pField, TrackerReportFlexField.getInstance(type).getValue(pArtifact, idx, propName));
		}
		return isFlexField;
	}

	/*
	 * get the sub title of the tracker report
	 */
	private String getGroupBySubTitle(Report pCurrentReport, HttpServletRequest pRequest) {
		// The group-by value, lowercased, forms the message key for the group name; for example,
		// "Status" looks up "tracker_report.status" after the "groupBy" label.
		Map<String, Object> parameters = ReportHelper.getParametersMap(pCurrentReport.getParameters());
		Object groupBy = parameters.get(GROUP_BY_FIELD);
		String subTitle = "none";
		if (groupBy != null) {
			String name = groupBy.toString().toLowerCase();
			String groupBy1 = MessageUtil.renderString(pRequest, "reporting", "tracker_report.groupBy");
			String group_name = MessageUtil.renderString(pRequest, "reporting", "tracker_report." + name);
			subTitle = groupBy1 + " " + group_name;
		}
		return subTitle;
	}

	/*
	 * add report artifact to Json object.
	 */
	private void addArtifactToJson(Map<String, String> pTrackerColumns, ArtifactReportRow pArtifact,
			HttpServletRequest pRequest, JSONArray pGridData) {
		// A failure while filling one row is logged, and the partly filled object is still added,
		// so the grid keeps one entry per artifact.
		JSONObject jsonObj = new JSONObject();
		try {
			addValuesToJson(jsonObj, pTrackerColumns, pArtifact, pRequest);
		} catch (Exception e) {
			smLogger.error("Tracker Report row fill error, Exception:" + e.getMessage(), e);
		}
		pGridData.add(jsonObj);
	}

	/*
	 * Create Grid config object
	 */
	private GridConfig getGridConfig(String pTitle, String pExportId, Map<String, String> pColumnsMap) {
		// The export id is the tracker id passed by buildGrid, and the column headers come from
		// that tracker's column map.
		GridConfig gridConfig = new GridConfig();
		gridConfig.setTitle(pTitle);
		gridConfig.setExportId(pExportId);
		addColumnHeader(gridConfig, pColumnsMap);
		return gridConfig;
	}

	/*
	 * Get tracker report view from map.
	 */
	private TrackerReportView getTrackerReportView(Map<String, TrackerReportView> pMap, String pName, String pTitle) {
		// Gets or creates the view, so each group key maps to exactly one view.
		TrackerReportView trackerReportView = pMap.get(pName);
		if (trackerReportView == null) {
			trackerReportView = new TrackerReportView();
			trackerReportView.setTitle(pTitle);
			pMap.put(pName, trackerReportView);
		}
		return trackerReportView;
	}

	/*
	 * Get the tracker object from tracker report view
	 */
	private Tracker getTracker(TrackerReportView pTrackerReportView, String pTitle) {
		// Linear search over the view's trackers; a new Tracker is added only when no title
		// matches, ignoring case.
		Tracker tracker = null;
		for (Tracker temp : pTrackerReportView.getTrackers()) {
			if (temp.getTitle().equalsIgnoreCase(pTitle)) {
				tracker = temp;
				break;
			}
		}
		if (tracker == null) {
			tracker = new Tracker();
			tracker.setTitle(pTitle);
			pTrackerReportView.addTracker(tracker);
		}
		return tracker;
	}

}
