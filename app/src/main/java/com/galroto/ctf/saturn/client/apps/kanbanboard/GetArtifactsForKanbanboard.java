/*
 * Serves a JSON endpoint that returns the artifacts of one planning folder, sorted into the
 * columns of a configured kanban board. A request first passes a view-permission check on the
 * project, then loads the board config and its backlog tracker keys. Next it records the team, the
 * planning folder and the closed-artifacts flag in the user vault, and lists the folder's
 * artifacts. Each artifact is marked with the caller's per-tracker edit and create rights and
 * filtered, then bucketed by board status name. Every failure becomes a response type rather than
 * an HTTP error, so the response always comes back with a type set.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusMapping;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.kanbanboard.functions.KanbanBacklogPreferenceToTrackerKey;
import com.galroto.ctf.saturn.client.apps.kanbanboard.predicates.FilterSimpleArtifactByStatusId;
import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.preferences.KanbanboardPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet maps to this path and works on typed request and response objects through
 * JSONServlet.
 */
@WebServlet(value = "/ctf-api/kanbanboard/getItemsForKanbanboard")
public class GetArtifactsForKanbanboard
		extends JSONServlet<GetItemsForKanbanboardRequest, GetItemsForKanbanboardResponse> {

	private static final long serialVersionUID = -4745255582183325229L;
	private static final Logger smLogger = Logger.getLogger(
			GetArtifactsForKanbanboard.class);
	
	@Inject
	private ConfigurationHelperBean configurationHelperBean;
	
	@Inject
	private CoreService coreService;
	
	@Inject
	private AccessControlService accessControlService;
	
	@Inject
	private TrackerService trackerService;
	
	@Inject
	private KanbanboardService kanbanboardService;
	
	@Inject
	private UserVaultService userVaultService;

	public GetArtifactsForKanbanboard() {
		// Passes the request class to JSONServlet, the same type as its first type argument.
		super(GetItemsForKanbanboardRequest.class);
	}

	/**
	 * Runs as one sequence that depends on its order: the project key, board config and planning
	 * folder key must be known before the vault updates and the artifact listing use them.
	 */
	@Override
	public GetItemsForKanbanboardResponse execute(HttpServletRequest req,
			HttpServletResponse resp, GetItemsForKanbanboardRequest request,
			Session session) {
		GetItemsForKanbanboardResponse response = new GetItemsForKanbanboardResponse();
		try {

			ProjectKey projectKey = null;
			KanbanboardConfig kanbanConfigInfo = null;
			String teamId = request.getTeamId();

			UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
			ProjectPath projectPath = ProjectPath.fromMercury(
					request.getProjectPath());
			// This is checked before any lookup, so a caller without view rights gets only the
			// Error type, with no backlogs, counts or tracker id set.
			boolean hasTrackerViewPermission = accessControlService.hasGeneralPermission(
					projectPath, TrackerAppFolderType.CATEGORY_VIEW.VIEW, sessionKey);
			if (!hasTrackerViewPermission) {
				response.setResponseType(
						GetItemsForKanbanboardResponseType.Error);
				return response;
			}

			projectKey = coreService.getProjectKey(projectPath, sessionKey);

			// A KanbanboardNotConfiguredException raised anywhere in this try block ends in the
			// handler that picks NotPresent or NotConfigured from the requested id.
			kanbanConfigInfo = kanbanboardService.getKanbanboardConfig(
					request.getBoardConfigId(), sessionKey.getGuid());
			// These keys are compared later with each artifact's tracker id, so artifacts from
			// trackers outside the board's backlog config are dropped.
			List<String> backlogTrackerKeys = kanbanConfigInfo.getKanbanboardBacklogConfig().stream()
					.map(KanbanBacklogPreferenceToTrackerKey.INSTANCE)
					.collect(Collectors.toList());

			FolderPath planningFolderPath = new FolderPath(projectPath,
					request.getPlanningFolderPath());

			KanbanboardPreferences sessionPrefs = KanbanboardPreferences.getPreferences(
					req, PreferenceType.KANBAN_BOARD, projectKey.getGuid(), "tracker");
			sessionPrefs.getKanbanboardSettings();
			sessionPrefs.saveUserPreferences(req);
			configurationHelperBean.getConfiguration();

			// If the returned key is not a PlanningFolderKey, the cast throws ClassCastException,
			// which the last catch turns into Error.
			PlanningFolderKey planningFolderKey = (PlanningFolderKey) coreService.getFolderKey(
					planningFolderPath, sessionKey);
			PlanningFolderUtil.validatePlanningFolder(request.getProjectPath(),
					request.getPlanningFolderPath(), sessionKey);

			
			// Stays null when no team is given, and is passed as null to
			// populateKanbanboardResponse.
			TeamKey teamKey = null;
			
			// Vault failures in this block are only logged, so the board still loads.
			// InvalidTeamException is not caught here, so it escapes to the outer handler and
			// produces InvalidTeam.
			try {
				// An empty team id, or "None" in any letter case such as "none", counts as no team
				// and clears the recently visited team instead.
				if (!StringUtil.isEmpty(teamId) && !teamId.equalsIgnoreCase("None")) {
					TeamService teamService = ServiceUtil.getTeamService();
					
					// The result is discarded because this call is made only for its exceptions.
					try {
						// This only checks that the team exists for this user; a missing or
						// unreadable team ends as InvalidTeam in the response.
						teamService.getTeamData(teamId,
								new String[] { sessionKey.getGuid() });
					} catch (NoSuchObjectException | PermissionDeniedException e) {
						throw new InvalidTeamException();
					}
					teamKey = new TeamKey(teamId);
					// Set Team as recently visited.
					
					userVaultService.updateRecentlyVisited(
							UserVaultData.RECENTLY_VISITED_TEAM, teamId,
							projectKey.getGuid(),
							new String[] { sessionKey.getGuid() });
					
				} else {
					// Clear the recently visited team.
					userVaultService.updateRecentlyVisited(
							UserVaultData.RECENTLY_VISITED_TEAM, "",
							projectKey.getGuid(),
							new String[] { sessionKey.getGuid() });
				}

				// Set planning folder as recently visited.
				userVaultService.updateRecentlyVisited(
						UserVaultData.RECENTLY_VISITED_PLANNING_FOLDER,
						planningFolderKey.getGuid(), projectKey.getGuid(),
						new String[] { sessionKey.getGuid() });
				
				// Save user preference with the kanban board id and all closed artifact flag 
				updateAllClosedArtifactsFlag(String.valueOf(kanbanConfigInfo.getSurrogateId()), request.getAllClosedArtifacts(), projectKey, sessionKey.getGuid());
				
			} catch (PermissionDeniedException | InvalidProjectException
					| NoSuchObjectException e) {
				// Only a warning is logged, and processing continues with the artifact listing.
				smLogger.warn("Unable to save the recently visited items of the board: " + e.getMessage());
			}
			Set<String> columnList = TrackerUtil.getBoardViewColumns();
			// The column set gets dependencyChildren on top of the board view columns before it is
			// passed to the listing.
			columnList.add("dependencyChildren");
			ArtifactDetailList<ArtifactDetailRow> backlogList = trackerService.listArtifactsInPlanningFolder(
					planningFolderKey, null, false, columnList, null, false,
					true, false, true, sessionKey);
			
			List<? extends KanbanboardStatusConfig> selectedKanbanStatuses = kanbanConfigInfo.getKanbanboardStatusConfig();
			// Keys are status config names, and the values are the artifacts shown in that column.
			Map<String, List<SimpleArtifact>> artifactStatusMap = new HashMap<String, List<SimpleArtifact>>();
			List<SimpleArtifact> kanbanArtifacts = TrackerUtil.getSimpleArtifact(backlogList, true, sessionKey);
			// These lists hold tracker GUID strings, which are compared directly with each
			// artifact's tracker id below.
			List<String> editPermissionTrackers = new ArrayList<String>();
			List<String> createPermissionTrackers = new ArrayList<String>();
			TrackerList<TrackerRow> trackerDetailsList = trackerService.listTrackers(projectKey, sessionKey);
			// Costs one folder-path lookup and two permission checks per tracker in the project,
			// whether or not the tracker is on the board.
			for(TrackerRow tracker: trackerDetailsList) {
				FolderPath trackerPath = coreService.getFolderPath(new TrackerKey(tracker.getId()), sessionKey);
				if(accessControlService.hasGeneralPermission(projectPath, ArtifactType.CATEGORY_EDIT.EDIT, trackerPath, sessionKey)) {
					editPermissionTrackers.add(tracker.getId().getGuid());
				}
				if(accessControlService.hasGeneralPermission(projectPath, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerPath, sessionKey)) {
					createPermissionTrackers.add(tracker.getId().getGuid());
				}
			}
			
			// With no artifacts, the status map stays empty and the response is still marked
			// Success.
			if(!kanbanArtifacts.isEmpty()) {
				// Begin Filter backlog artifacts.
				LocalDate dateBeforeCloseDays = LocalDate.now().minusDays(KanbanboardUtil.CLOSE_DAYS);
				// The cutoff is midnight in the server's default zone, CLOSE_DAYS days before
				// today. A task closed yesterday is kept, while one closed CLOSE_DAYS + 1 days ago
				// is removed unless all closed artifacts were requested.
				Date closedDateBefore = Date.from(dateBeforeCloseDays.atStartOfDay(ZoneId.systemDefault()).toInstant());
				boolean allClosedArtifacts = request.getAllClosedArtifacts();
			
				// Filter artifacts that don't belong to kanbanboard backlog and with edit and create child permission.
				Iterator<SimpleArtifact> kanbanIterator = kanbanArtifacts.iterator();
				while (kanbanIterator.hasNext()) {
					SimpleArtifact kbTask = kanbanIterator.next();
					if(!backlogTrackerKeys.contains(kbTask.getTrackerId())) {
						kanbanIterator.remove();
						continue;
					}
					// Both flags are set explicitly either way, so whatever value
					// getSimpleArtifact left is always overwritten.
					if(editPermissionTrackers.contains(kbTask.getTrackerId())) {
						kbTask.setCanEdit(true);
					} else {
						kbTask.setCanEdit(false);
					}
					
					if(createPermissionTrackers.contains(kbTask.getTrackerId())) {
						kbTask.setCanCreateChild(true);
					} else {
						kbTask.setCanCreateChild(false);
					}
					
					// Unless all closed artifacts are requested, remove tasks closed more than 60 days ago.
					if (!allClosedArtifacts && "Close".equals(kbTask.getStatusClass()) && kbTask.getClosedDate() != null
							&& kbTask.getClosedDate().before(closedDateBefore)) {
						kanbanIterator.remove();
						continue;
					}
					// Children are reordered with open ones first, then closed ones, and children
					// with any other status class are dropped. For example, [Close A, Open B,
					// Other C] becomes [B, A], with 1 open and 1 closed.
					if (kbTask.getChildArtifacts() != null) {
						List<SimpleArtifact> openChildren = kbTask.getChildArtifacts().stream()
								.filter(child -> "Open".equals(child.getStatusClass()))
								.collect(Collectors.toList());
						List<SimpleArtifact> closedChldren = kbTask.getChildArtifacts().stream().filter(
								child -> "Close".equals(child.getStatusClass())).collect(Collectors.toList());
						kbTask.setOpenChildren(openChildren.size());
						kbTask.setClosedChildren(closedChldren.size());
						kbTask.setChildArtifacts(openChildren);
						kbTask.getChildArtifacts().addAll(closedChldren);
						
						// Children get the same per-tracker flags as their parent, looked up by
						// the child's own tracker id.
						for(SimpleArtifact childArtifact: kbTask.getChildArtifacts()) {
							if(editPermissionTrackers.contains(childArtifact.getTrackerId())) {
								childArtifact.setCanEdit(true);
							} else {
								childArtifact.setCanEdit(false);
							}
							
							if(createPermissionTrackers.contains(childArtifact.getTrackerId())) {
								childArtifact.setCanCreateChild(true);
							} else {
								childArtifact.setCanCreateChild(false);
							}
						}
					}
				}
				
				// Now prepare the backlog artifacts list for each backlog status.
				for (KanbanboardStatusConfig kanbanstatusConfig : selectedKanbanStatuses) {
					if (kanbanstatusConfig != null) {
						Set<KanbanboardStatusMapping> kanbanStatusMap = kanbanstatusConfig.getKanbanboardStatusMapping();
						for (KanbanboardStatusMapping kanbanStatus : kanbanStatusMap) {
							List<SimpleArtifact> kbBacklogList = null;
							// Each column's list is fetched or created so that several mappings
							// can append to it.
							if (!artifactStatusMap.containsKey(kanbanstatusConfig.getName())) {
								kbBacklogList = new ArrayList<SimpleArtifact>();
								artifactStatusMap.put(kanbanstatusConfig.getName(),
										kbBacklogList);
							} else {
								kbBacklogList = artifactStatusMap.get(kanbanstatusConfig.getName());
							}
							
							// Scans the whole remaining artifact list once per mapping and keeps
							// the artifacts that the predicate accepts for the mapping's tracker
							// status id.
							List<SimpleArtifact> filteredArtifacts = kanbanArtifacts.stream().filter(
									new FilterSimpleArtifactByStatusId(kanbanStatus.getTrackerStatusId())).collect(
									Collectors.toList());
							
							kbBacklogList.addAll(filteredArtifacts);
						}
					}
				}
			}

			// Copies the bucketed artifacts and the team key into the response before it is marked
			// Success.
			KanbanboardUtil.populateKanbanboardResponse(response,
					artifactStatusMap, teamKey);
			response.setResponseType(
					GetItemsForKanbanboardResponseType.Success);
		} catch (InvalidPathException pathException) {
			response.setResponseType(
					GetItemsForKanbanboardResponseType.InvalidPath);
			smLogger.error("Invalid planning folder path"+ request.getPlanningFolderPath());
		}
		catch (InvalidTeamException teamException) {
			response.setResponseType(
					GetItemsForKanbanboardResponseType.InvalidTeam);
			smLogger.error("Invalid Team"+ request.getTeamId());
		}
		catch(KanbanboardNotConfiguredException e){
			// A positive board id means a specific board was asked for and not found, giving
			// NotPresent. An id of 0 or below gives NotConfigured.
			if (request.getBoardConfigId() > 0) {
				response.setResponseType(
						GetItemsForKanbanboardResponseType.KanbanboardNotPresent);
			} else {
				response.setResponseType(
						GetItemsForKanbanboardResponseType.KanbanboardNotConfigured);
			}	
		}
		catch (Exception e1) {
			smLogger.error("Invalid Kanban board request processing ." + e1.getMessage());
			response.setResponseType(
					GetItemsForKanbanboardResponseType.Error);
		}

		return response;
	}
	
	 /**
	  * Writes to the vault only when the stored list disagrees with the flag. With the flag true
	  * and "12" missing from the list, "12" is added with true; with the flag false and "12"
	  * present, it is written with false; in every other case nothing is written.
	  */
	 private void updateAllClosedArtifactsFlag(String boardConfigId, boolean allClosedArtifacts, ProjectKey projectKey,  String sessionKeyId) throws PermissionDeniedException, InvalidProjectException, NoSuchObjectException {
		// Save user preference with the all closed artifact flag
		List<String> kbWithClosedArtfList = userVaultService.getUserVaultEntry(UserVaultData.KB_WITH_ALL_CLOSED_ARTIFACTS, projectKey.getGuid() , sessionKeyId);
		if(allClosedArtifacts && !kbWithClosedArtfList.contains(boardConfigId)) {
		    userVaultService.updateUserVaultEntry(UserVaultData.KB_WITH_ALL_CLOSED_ARTIFACTS, boardConfigId, true, projectKey.getGuid(), sessionKeyId);
		} else if (!allClosedArtifacts && kbWithClosedArtfList.contains(boardConfigId)) {
		    userVaultService.updateUserVaultEntry(UserVaultData.KB_WITH_ALL_CLOSED_ARTIFACTS, boardConfigId, false, projectKey.getGuid(), sessionKeyId);
		}
	   }
}
