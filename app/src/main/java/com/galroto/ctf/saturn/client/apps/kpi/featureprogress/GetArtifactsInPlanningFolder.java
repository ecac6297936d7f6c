/*
 * Serves a request for the artifacts of one tracker tied to a planning folder, returning a trimmed
 * row per artifact along with a result type. execute first loads the project, then requires the
 * caller to be a super user, a project admin or a project member. It then validates the request,
 * and only after that queries the tracker service. The defect and support flags choose among three
 * queries, all of which ask for the same column set from getRuleFields. Failures after validation
 * return early with a non-Success type and no artifact list, and Success is set only after the
 * rows are copied.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Dependent-scoped, so each injection point gets its own instance; apart from the injected
 * services and the logger it keeps no state between calls.
 */
@Dependent
public class GetArtifactsInPlanningFolder implements Command<GetArtifactsInPlanningFolderRequest, GetArtifactsInPlanningFolderResponse> {

	@Inject
	CoreService coreService;

	@Inject
	TrackerService trackerService;

	@Inject
	private ProjectAdmin mProjectAdmin;

	private static final Logger logger = Logger.getLogger(GetArtifactsInPlanningFolder.class);

	@Override
	public GetArtifactsInPlanningFolderResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetArtifactsInPlanningFolderRequest request, Session session) {

		GetArtifactsInPlanningFolderResponse response = new GetArtifactsInPlanningFolderResponse();

		// A missing project ends the call with Error before any permission check, because the
		// project path is needed for the admin check below.
		ProjectKey projectKey = new ProjectKey(request.getProjectId());
		ProjectDO projectData = null;
		try {
			projectData = coreService.getProjectData(projectKey, sessionKey);
		} catch (NoSuchObjectException e) {
			logger.error("Error occurred while getting project data . " + e.getMessage());
			response.setType(GetArtifactsInPlanningFolderResponseType.Error);
			return response;
		}

		ProjectPath projectPath = projectData.getPath();

		boolean isProjectMember = false;
		try {
			isProjectMember = coreService.isProjectMember(projectKey, currentUserData.key(), sessionKey);
		} catch (NoSuchObjectException e) {
			logger.error("Error occurred while verifying project member . " + e.getMessage());
			response.setType(GetArtifactsInPlanningFolderResponseType.Error);
		}

		// Access is granted if any one of the three holds; by short-circuit evaluation the admin
		// lookup runs only for callers who are not super users.
		if (!currentUserData.getIsSuperUser() && !mProjectAdmin.get(sessionKey, currentUserData, projectPath.toStringProjectPath()) && !isProjectMember) {
			response.setType(GetArtifactsInPlanningFolderResponseType.UnAuthorizedUser);
			return response;
		}

		// Validation comes after authorization, so an unauthorized caller who also sends bad input
		// gets UnAuthorizedUser, not InvalidInput.
		if (!isInputValid(request)) {
			response.setType(GetArtifactsInPlanningFolderResponseType.InvalidInput);
			return response;
		}

		try {

			PlanningFolderKey planningFolderKey = new PlanningFolderKey(request.getPlanningFolderId());

			Set selectedColumns = getRuleFields();

			ArtifactDetailList<ArtifactDetailRow> artifacts;

			// Runs when neither flag is set; isInputValid rejects both flags together, so at most
			// one of the two branches below applies.
			if (!request.isDefectRequest() && !request.isSupportRequest()) {
				artifacts = trackerService.listArtifactsInPlanningFolderForTracker(planningFolderKey, new TrackerKey(request.getTrackerId()), selectedColumns, true, false, true, sessionKey);
			}
			else if (request.isSupportRequest()) {

				// Creating support filter: artifacts submitted in the last three months
				FilterAndCombiner supportFilter = new FilterAndCombiner();

				// Support requests do not use the planning folder. They list the whole tracker,
				// limited to items submitted after a point three calendar months back. Calendar
				// clamps the day, so a call on 31 May gets a cutoff of 28 February, or 29 February
				// in a leap year.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MONTH, -3);
				Date filterDate = cal.getTime();
				supportFilter.add(DateFilter.newAfterFilter(ArtifactListFilter.SUBMITTED_DATE, filterDate));
				supportFilter.add(StringFilter.newEqualsFilter(ArtifactListFilter.FOLDER_ID, request.getTrackerId()));

				artifacts = trackerService.listArtifactsDetailed(new TrackerKey(request.getTrackerId()), supportFilter, selectedColumns, false, sessionKey);
			} else {
				// Creating defect filter
				Filter filter = StringFilter.newEqualsFilter(ArtifactListFilter.FOLDER_ID, request.getTrackerId());

				// Defect requests use the planning folder's tree view, narrowed to rows whose
				// folder id equals the requested tracker id.
				artifacts = trackerService.listArtifactsInPlanningFolderTreeView(planningFolderKey, selectedColumns, filter, true, sessionKey);
			}

			List<ArtifactInfo> artifactsList = new ArrayList<ArtifactInfo>();

			// A null or empty result leaves an empty list, which is still reported as Success.
			if (artifacts != null && artifacts.size() > 0) {

				for (Object artifact : artifacts) {
					// The list is iterated raw, so each element is cast; the effort and points
					// columns are fetched but not copied.
					ArtifactDetailRow artifactRow = (ArtifactDetailRow) artifact;
					ArtifactInfo artifactInfo = new ArtifactInfo();
					artifactInfo.setId(artifactRow.getId().toString());
					artifactInfo.setStatusClass(artifactRow.getStatusClass());
					artifactInfo.setTitle(artifactRow.getTitle());
					artifactInfo.setSubmittedDate(artifactRow.getSubmittedDate());
					artifactInfo.setLastModifiedDate(artifactRow.getLastModifiedDate());
					artifactInfo.setPriority(artifactRow.getPriority());
					artifactInfo.setPlanningFolderTitle(artifactRow.getPlanningFolderTitle());
					artifactInfo.setClosedDate(artifactRow.getCloseDate());
					// A null planning folder id is passed on as null instead of having toString
					// called on it.
					artifactInfo.setPlanningFolderID(artifactRow.getPlanningFolderId() != null ? artifactRow.getPlanningFolderId().toString() : null);
					artifactsList.add(artifactInfo);
				}
			}

			response.setArtifacts(artifactsList);

		} catch (NoSuchObjectException e) {
			// A NoSuchObjectException gives InvalidInput, a permission failure gives
			// UnAuthorizedUser, and any other exception also gives InvalidInput.
			logger.error("Error occurred while getting feature artifacts in release : " + e.getMessage(), e);
			response.setType(GetArtifactsInPlanningFolderResponseType.InvalidInput);
			return response;
		} catch (RBACPermissionDeniedException e) {
			logger.error("Error occurred while getting feature artifacts in release : " + e.getMessage(), e);
			response.setType(GetArtifactsInPlanningFolderResponseType.UnAuthorizedUser);
			return response;
		} catch (Exception e) {
			logger.error("Error occurred while getting feature artifacts in release : " + e.getMessage(), e);
			response.setType(GetArtifactsInPlanningFolderResponseType.InvalidInput);
			return response;
		}

		response.setType(GetArtifactsInPlanningFolderResponseType.Success);

		return response;
	}

	private boolean isInputValid(GetArtifactsInPlanningFolderRequest request) {

		// Both ids must be non-blank, and the defect and support flags must not both be true; the
		// project id is not checked here.
		return (StringUtils.isNotBlank(request.getPlanningFolderId()) && StringUtils.isNotBlank(request.getTrackerId()) && !(request.isDefectRequest() && request.isSupportRequest()));
	}

	private Set getRuleFields() {

		// This insertion-ordered set of column names is handed to every tracker query in execute,
		// so removing a name here removes it from all three branches.
		Set<String> fields = new LinkedHashSet<String>();
		fields.add("id");
		fields.add("status");
		fields.add("statusClass");
		fields.add("planningFolderId");
		fields.add("folderId");
		fields.add("folderTitle");
		fields.add("estimatedEffort");
		fields.add("actualEffort");
		fields.add("points");
		fields.add("submittedDate");
		fields.add("lastModifiedDate");
		fields.add("closeDate");
		fields.add("priority");

		return fields;
	}

	@Override
	public Class<GetArtifactsInPlanningFolderRequest> getInputClass() {
		return GetArtifactsInPlanningFolderRequest.class;
	}

}
