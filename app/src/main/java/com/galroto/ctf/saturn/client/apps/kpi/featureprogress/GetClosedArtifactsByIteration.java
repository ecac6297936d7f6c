/*
 * Sorts one feature's child artifacts from a single tracker into two groups: closed ones grouped
 * by child planning folder, and a flat list of open ones. execute does a project lookup, an access
 * check and input validation, then reads the planning folder's path. It lists the planning folders
 * under that path and fetches the feature's children for that folder. Buckets are created by the
 * response's initializeChildFolders before any artifact is added, because addArtifact only fills
 * buckets that already exist. An exception after validation gives a non-Success type along with
 * whatever data was already collected.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@Dependent
public class GetClosedArtifactsByIteration implements Command<GetClosedArtifactsByIterationRequest, GetClosedArtifactsByIterationResponse> {

	@Inject
	CoreService coreService;

	@Inject
	TrackerService trackerService;

	@Inject
	PlanningFolderService planningFolderService;

	@Inject
	private ProjectAdmin mProjectAdmin;

	private static final Logger logger = Logger.getLogger(GetClosedArtifactsByIteration.class);

	@Override
	public GetClosedArtifactsByIterationResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetClosedArtifactsByIterationRequest request, Session session) {

		GetClosedArtifactsByIterationResponse response = new GetClosedArtifactsByIterationResponse();

		ProjectKey projectKey = new ProjectKey(request.getProjectId());
		ProjectDO projectData = null;
		try {
			projectData = coreService.getProjectData(projectKey, sessionKey);
		} catch (NoSuchObjectException e) {
			logger.error("Error occurred while getting project data . " + e.getMessage());
			response.setType(GetClosedArtifactsByIterationResponseType.Error);
			return response;
		}

		ProjectPath projectPath = projectData.getPath();

		boolean isProjectMember = false;
		try {
			isProjectMember = coreService.isProjectMember(projectKey, currentUserData.key(), sessionKey);
		} catch (NoSuchObjectException e) {
			logger.error("Error occurred while verifying project member . " + e.getMessage());
			response.setType(GetClosedArtifactsByIterationResponseType.Error);
			return response;
		}

		// Super users, project admins and project members pass; everyone else gets
		// UnAuthorizedUser before the input is even checked.
		if (!currentUserData.getIsSuperUser() && !mProjectAdmin.get(sessionKey, currentUserData, projectPath.toStringProjectPath()) && !isProjectMember) {
			response.setType(GetClosedArtifactsByIterationResponseType.UnAuthorizedUser);
			return response;
		}

		if (!isInputValid(request)) {
			response.setType(GetClosedArtifactsByIterationResponseType.InvalidInput);
			return response;
		}

		try {

			PlanningFolderKey planningFolderKey = new PlanningFolderKey(request.getPlanningFolderId());

			// The planning folder service takes the folder's path, not its key, so the folder data
			// is loaded first to get that path.
			FolderDO folderData = coreService.getFolderData(planningFolderKey, sessionKey);

			FolderPath planningFolderPath = folderData.getPath();

			PlanningFolderList<PlanningFolderRow> folders = planningFolderService.getPlanningFolderList(planningFolderPath, null, true, sessionKey);

			// With no planning folders, or later no child artifacts, nothing is collected and the
			// response is still Success, with empty maps and an empty list.
			if (folders != null && folders.size() > 0) {

				ArtifactKey featureArtifactKey = new ArtifactKey(request.getArtifactId());

				Set selectedColumns = getRuleFields();

				FolderKey releasePFKey = new PlanningFolderKey(request.getPlanningFolderId());

				ArtifactDetailList artifacts = trackerService.listChildrenArtifacts(projectKey, featureArtifactKey, selectedColumns, false, releasePFKey, true, true, null, false, sessionKey);

				if (artifacts != null && artifacts.size() > 0) {

					// Buckets are created only once children exist, and the requested folder
					// itself gets none.
					response.initializeChildFolders(folders, planningFolderKey);

					for (Object artifact : artifacts) {
						ArtifactDetailRow artifactRow = (ArtifactDetailRow) artifact;

						// Only children whose folder id matches the requested tracker are counted;
						// children in other trackers are skipped, whether open or closed.
						if (artifactRow.getFolderId().toString().equals(request.getTrackerId())) {
							ArtifactInfo artifactInfo = new ArtifactInfo(artifactRow.getId().toString(), artifactRow.getPoints());

							// closed artifacts
							if (isArtifactClosed(artifactRow)) {

								// addArtifact drops a closed child whose planning folder has no
								// bucket, for example one filed directly under the requested
								// folder. A null planning folder id throws here, and the call ends
								// as InvalidInput.
								String folderId = artifactRow.getPlanningFolderId().toString();

								response.addArtifact(folderId, artifactInfo);
							}
							// open artifacts
							else {
								// Open children are appended straight to the response's live list,
								// whatever planning folder they sit in.
								response.getOpenedArtifacts().add(artifactInfo);
							}
						}
					}
				}
			}

		} catch (NoSuchObjectException e) {
			logger.error("Error occurred while getting closed artifacts by iteration : " + e.getMessage(), e);
			response.setType(GetClosedArtifactsByIterationResponseType.InvalidInput);
			return response;
		} catch (RBACPermissionDeniedException e) {
			logger.error("Permission Denied : " + e.getMessage(), e);
			response.setType(GetClosedArtifactsByIterationResponseType.UnAuthorizedUser);
			return response;
		} catch (Exception e) {
			// Any other runtime failure, such as a null status class or folder id on a row, is
			// reported as InvalidInput rather than Error.
			logger.error("Error occurred while getting closed artifacts by iteration : " + e.getMessage(), e);
			response.setType(GetClosedArtifactsByIterationResponseType.InvalidInput);
			return response;
		}

		response.setType(GetClosedArtifactsByIterationResponseType.Success);

		return response;
	}

	private boolean isInputValid(GetClosedArtifactsByIterationRequest request) {

		// Requires the feature artifact id, the planning folder id and the tracker id to be
		// non-blank; the project id is not checked.
		return (StringUtils.isNotBlank(request.getArtifactId()) && StringUtils.isNotBlank(request.getPlanningFolderId()) && StringUtils.isNotBlank(request.getTrackerId()));
	}

	private Set getRuleFields() {

		// Column names requested from listChildrenArtifacts; only id, points, status class, folder
		// id and planning folder id are read back.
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

		return fields;
	}

	@Override
	public Class<GetClosedArtifactsByIterationRequest> getInputClass() {
		return GetClosedArtifactsByIterationRequest.class;
	}

	private boolean isArtifactClosed(ArtifactDetailRow artifactRow) {
		// A row counts as closed when its status class equals Close in any letter case; any other
		// value, including an empty one, counts as open.
		return artifactRow.getStatusClass().equalsIgnoreCase("Close");
	}

}
