/*
 * Serves a project's kanban board settings after checking tracker view permission on the project
 * path given in the request. execute reads the user's recently visited planning folder, team and
 * board from the user vault. It clears the folder path if that folder or any ancestor is closed,
 * and clears the team if it can no longer be reached. It then picks a board config: a positive
 * board id in the request first, then the last visited board, then the project default. It records
 * that board as recently visited and fills the response through populateSelectedKanbanStatuses and
 * populateSelectedKanbanTrackers. Service exceptions are mapped to a response type instead of
 * being thrown.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.common.kanbanboard.KanbanTrackerConfigData;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardBacklogConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusMapping;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.preferences.KanbanboardPreferences;
import com.jalvinex.sf.client.common.preferences.KanbanboardSettings;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/kanbanboard/getKanbanboardSettings")
public class GetKanbanboardSettings extends JSONServlet<GetKanbanboardConfigRequest, GetKanbanboardSettingsResponse>{

    private static final long serialVersionUID = 6370423847462025820L;

    /**
     * Reads planning folder data to get the last visited folder's path and to walk its parent
     * chain.
     */
    @Inject
    private PlanningFolderService planningFolderService;
    
    /**
     * Resolves the tracker application folder key and the project key from the project path.
     */
    @Inject
    private CoreService coreService;
    
    /**
     * Answers the project-wide tracker view check, the project access level and, for each tracker,
     * the create-artifact permission.
     */
    @Inject
    private AccessControlService accessControlService;
    
    /**
     * Loads a board config by its id, or the project's default config.
     */
    @Inject
    private KanbanboardService kanbanboardService;
    
    /**
     * Holds the user's recently visited team, planning folder and board for each project, plus the
     * list of boards shown with all closed artifacts.
     */
    @Inject
    private UserVaultService  userVaultService;
    
    public GetKanbanboardSettings() {
        super(GetKanbanboardConfigRequest.class);
    }
    
    /**
     * Returns a response in every case, since each handled exception becomes a response type. The
     * type is reset to Success just before the board lookup, so after that point only the lookup
     * or the outer handlers change it.
     */
    @Override
    public GetKanbanboardSettingsResponse execute(HttpServletRequest req, HttpServletResponse resp, GetKanbanboardConfigRequest config, Session session) {
        GetKanbanboardSettingsResponse response = new GetKanbanboardSettingsResponse();
        KanbanboardPreferences kanbanboardPreferences = null;
        KanbanboardSettings kanbanboardSettings = null;
        try {
            // This session key is passed to every service call below, so each lookup is made for
            // the same caller's session.
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
            boolean hasTrackerViewPermission = accessControlService.hasGeneralPermission(ProjectPath.fromMercury(config.getProjectPath()), TrackerAppFolderType.CATEGORY_VIEW.VIEW,sessionKey);
            FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(ProjectPath.fromMercury(config.getProjectPath()));
            req.setAttribute("isLoggedIn", SessionManager.isLoggedIn(req.getSession()));
            req.setAttribute("projectPath", ProjectPath.fromMercury(config.getProjectPath()));
            // The request attributes above are set before this check, so they are written even for
            // callers without tracker view permission. Such callers get a NoPermission response.
            if (!hasTrackerViewPermission) {
                response.setResponseType(GetKanbanboardSettingsResponseType.NoPermission);
                return response;
            }
            // Reached only with view permission; the tracker application folder's GUID is the key
            // under which the "kanbanView" view preference is stored.
            FolderKey appFolderKey = coreService.getFolderKey(trackerAppFolderPath,sessionKey);
            TrackerUtil.saveTrackerViewPreference(req, "kanbanView", appFolderKey.getGuid());
            
            ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(config.getProjectPath()), sessionKey);
            
            // Must be loaded before any board lookup, because the
            // KanbanboardNotConfiguredException handler saves this object.
            kanbanboardPreferences = KanbanboardPreferences.getPreferences(req,
                    PreferenceType.KANBAN_BOARD, projectKey.getGuid(), "tracker");
            kanbanboardSettings = kanbanboardPreferences.getKanbanboardSettings();
            // Read the recently visited team, planning folder and board of the user.
            String lastVisitedPFId  = null;
            String lastVisitedTeamId    = null;
            String lastVisitedBoardId = null;
            String lastVisitedPfPath = "";
            // Starts as an empty list rather than null, so the isEmpty check near the end still
            // works when the vault read below fails.
            List<String> kbWithClosedArtfList = Collections.emptyList();

            try 
            {
                // One vault read returns both the planning folder and the team entry in an
                // EnumMap; the board id is a separate entry. A PermissionDeniedException leaves
                // every value not yet read at its initial null or empty value, and the request
                // carries on.
                EnumMap<UserVaultData, String> vaultIdDataMap=userVaultService.getLastVisited(UserVaultData.RECENTLY_VISITED_TEAM_AND_PF, projectKey.getGuid(), sessionKey
                        .getGuid());
                lastVisitedPFId = vaultIdDataMap.get(UserVaultData.RECENTLY_VISITED_PLANNING_FOLDER);
                lastVisitedTeamId=vaultIdDataMap.get(UserVaultData.RECENTLY_VISITED_TEAM);
                lastVisitedBoardId = userVaultService.getLastVisited(UserVaultData.RECENTLY_VISITED_KANBAN_BOARD, projectKey.getGuid(), sessionKey.getGuid());
                kbWithClosedArtfList = userVaultService.getUserVaultEntry(UserVaultData.KB_WITH_ALL_CLOSED_ARTIFACTS, projectKey.getGuid(), sessionKey.getGuid());
            } 
            catch (PermissionDeniedException e) 
            {
                // Ignore. Do nothing.
            }

            // Walks from the last visited folder up through each parent, and the first folder
            // whose status is exactly "Closed" empties the path. Example: an open folder whose
            // parent is Closed still gives an empty path.
            if( !StringUtil.isEmpty(lastVisitedPFId) )
            {
                PlanningFolderDO planningDO = planningFolderService.getPlanningFolderData(new PlanningFolderKey(lastVisitedPFId), sessionKey);
                lastVisitedPfPath = planningDO.getPath().getFolderPathString();
                // drop the path if the folder or any of its parents is closed
                while(true)
                {
                    if (planningDO.getStatus().equals("Closed"))
                    {
                        lastVisitedPfPath = "";
                        break;
                    }
                    // The instanceof test is false for null and for a parent id of any other key
                    // type, and that ends the walk.
                    if(planningDO.getParentFolderId() instanceof PlanningFolderKey )
                    {
                        planningDO = planningFolderService.getPlanningFolderData((PlanningFolderKey)planningDO.getParentFolderId(), sessionKey);
                    }else{
                       break;
                    }
                }

                // Set only when a folder id was stored; otherwise the path stays null unless the
                // anonymous branch below sets it.
                response.setFolderPath(lastVisitedPfPath);
                response.setResponseType(GetKanbanboardSettingsResponseType.Success);
            }
            
            //if previous last visited team is not valid, set no team
            if (!StringUtil.isEmpty(lastVisitedTeamId)) {
                // A stored "None", in any letter case, means no team was chosen, and it is kept
                // only while the project has at least one team the user can see. For any other id,
                // getTeamData is called only for the exceptions it may throw, and its result is
                // discarded.
                try {
                    TeamService teamService = ServiceUtil.getTeamService();
                    // get the team data to check if it is accessible.
                    if (!lastVisitedTeamId.equalsIgnoreCase("None")) {
                        teamService.getTeamData(lastVisitedTeamId, sessionKey.getGuid());
                    }
                    // check if there is Atleast one team visible for a user.
                    else {
                        Iterable<Team> teamsList = teamService.getTeams(projectKey.getGuid(), sessionKey.getGuid());
                        if (!teamsList.iterator().hasNext()) {
                            lastVisitedTeamId = "";
                        }
                    }
                }
                catch(InvalidProjectException | NoSuchObjectException | PermissionDeniedException exception) {
                    // if there is no team present then set the last visited team as empty.
                    lastVisitedTeamId = "";
                }
            }
            // Null when the vault held no team entry; empty when the stored team could not be
            // reached.
            response.setTeamId(lastVisitedTeamId);
            
            KanbanboardConfig kanbanboardConfig = null;
            response.setResponseType(GetKanbanboardSettingsResponseType.Success);
            
            // A positive board id in the request takes priority over the last visited board; zero
            // or a negative id counts as no request.
            if(config.getBoardConfigId() > 0){
                try
                {
                    kanbanboardConfig = kanbanboardService.getKanbanboardConfig(config.getBoardConfigId(), sessionKey.getGuid());
                }
                catch(KanbanboardNotConfiguredException e)
                {
                    // If either default lookup also throws KanbanboardNotConfiguredException, the
                    // outer handler receives it and reports Success with isKanbanConfigured false.
                    kanbanboardConfig = kanbanboardService.getDefaultKAnbanboardConfig(projectKey.getGuid(), sessionKey.getGuid());
                    response.setResponseType(GetKanbanboardSettingsResponseType.SuccessWithDefault);   
                } 
                // the user may not view the requested board
                catch (PermissionDeniedException e) 
                {
                    // kanbanboardConfig stays null here, so the method returns right after this
                    // with no board details.
                    response.setResponseType(GetKanbanboardSettingsResponseType.NoPermission);
                }
            }else{
              
                try
                {
                    // Integer.parseInt throws NumberFormatException for null or non-numeric text,
                    // so such a stored id falls back to the default board while the type stays
                    // Success. A stored "12" whose lookup throws KanbanboardNotConfiguredException
                    // also gets the default, but with SuccessWithDefault.
                    int boardConfigId = Integer.parseInt(lastVisitedBoardId);                  
                    kanbanboardConfig = kanbanboardService.getKanbanboardConfig(boardConfigId, sessionKey.getGuid());
                }
                //Fallback to default kanban board  
                catch(KanbanboardNotConfiguredException | NumberFormatException  e)
                {
                    kanbanboardConfig = kanbanboardService.getDefaultKAnbanboardConfig(projectKey.getGuid(), sessionKey.getGuid());
                    if(e instanceof KanbanboardNotConfiguredException ){
                        response.setResponseType(GetKanbanboardSettingsResponseType.SuccessWithDefault);
                    }
                }
                // the user may not view the last visited board
                catch (PermissionDeniedException e) 
                {
                    response.setResponseType(GetKanbanboardSettingsResponseType.NoPermission);
                }
            }
            
            // Null after a PermissionDeniedException in the board lookup; by then the folder path
            // and team id are already in the response.
            if (kanbanboardConfig == null) {
                return response;
            }
            
            try
            {
                // Records the chosen board, including a fallback default, so a later request
                // without a board id opens it; a failed write is ignored.
                userVaultService.updateRecentlyVisited(UserVaultData.RECENTLY_VISITED_KANBAN_BOARD, String.valueOf(kanbanboardConfig.getSurrogateId()), projectKey.getGuid(), sessionKey.getGuid());
            }
            // Ignore. Do nothing.
            catch(PermissionDeniedException e)
            {
            }
            // For the anonymous session, the team and planning folder path from the request
            // replace the values taken from the vault above.
            if(UserConstants.ANONYMOUS_USERSESSION_KEY.equals(sessionKey.toString()))
            {
                response.setTeamId(config.getTeamId());
                response.setFolderPath(config.getPlanningFolderPath());
            }
            
            Integer accessLevel = accessControlService.getProjectAccessLevel(projectKey, sessionKey);
            response.setProjAccessLevel(accessLevel);
            response.setBoardConfigId(kanbanboardConfig.getSurrogateId());                  
            response.setBoardName(kanbanboardConfig.getName());
            // The vault list holds board surrogate ids as strings, so ["7", "12"] with board 12
            // sets the flag to true. With an empty list the flag keeps its false default.
            if(!kbWithClosedArtfList.isEmpty()){
                boolean showAllClosedArtifacts = kbWithClosedArtfList.contains((String.valueOf(kanbanboardConfig.getSurrogateId())));
                response.setShowAllClosedArtifacts(showAllClosedArtifacts);
            }
            populateSelectedKanbanStatuses(kanbanboardConfig, response);
            populateSelectedKanbanTrackers(req, kanbanboardConfig, response, sessionKey);

        } 
        catch(KanbanboardNotConfiguredException e)
        {
            // Saves the preferences loaded earlier, sets isKanbanConfigured to false and still
            // reports Success.
            kanbanboardPreferences.saveUserPreferences(req);
            response.setIsKanbanConfigured(false);
            response.setResponseType(GetKanbanboardSettingsResponseType.Success);
        }
        catch (NoSuchObjectException | InvalidProjectException | InvalidPathException e) 
        {
            // A missing object, project or path reports Error; any PermissionDeniedException not
            // caught earlier reports NoPermission.
            response.setResponseType(GetKanbanboardSettingsResponseType.Error);    
        }
        catch (PermissionDeniedException e) 
        {
            response.setResponseType(GetKanbanboardSettingsResponseType.NoPermission);
        }
        return response;
    }

    /**
     * Turns each non-null status config into a KanbanStatusData holding its id, name, description,
     * WIP counting settings and the ids of its mapped tracker statuses. A status with no mappings
     * is dropped, so if every status lacks mappings the list comes back empty rather than falling
     * back to the defaults. Example: Open with two mappings and Done with none give a one-entry
     * list. Only a null or empty status list uses KanbanboardUtil.DEFAULT_STATUSES, with each name
     * reused as its description and no id. Whichever branch runs, isKanbanConfigured ends up true.
     */
    private void populateSelectedKanbanStatuses(KanbanboardConfig kanbanboardConfig,
            GetKanbanboardSettingsResponse response) {
        List<KanbanStatusData> kanbanStatusList = new ArrayList<KanbanStatusData>();
        List<? extends KanbanboardStatusConfig> selectedKanbanStatuses = kanbanboardConfig.getKanbanboardStatusConfig();           
        if(selectedKanbanStatuses != null && selectedKanbanStatuses.size() > 0){
            KanbanboardStatusConfig kanbanboardStatusConfig;
            Iterator<? extends KanbanboardStatusConfig> statusIterator = selectedKanbanStatuses.iterator();
            
            while (statusIterator.hasNext()) {
                kanbanboardStatusConfig = statusIterator.next();
                if(kanbanboardStatusConfig != null){
                    KanbanStatusData kanbanStatus = new KanbanStatusData();
                    kanbanStatus.setStatusId(kanbanboardStatusConfig.getSurrogateId());
                    kanbanStatus.setName(kanbanboardStatusConfig.getName());
                    kanbanStatus.setDescription(kanbanboardStatusConfig.getDescription());
                    kanbanStatus.setCountWip(kanbanboardStatusConfig.getIsCountWip());
                    kanbanStatus.setCountWipMin(kanbanboardStatusConfig.getCountWipMin());
                    kanbanStatus.setCountWipMax(kanbanboardStatusConfig.getCountWipMax());
                    
                    // get the tracker status list for each kanban status.
                     
                    Set<? extends KanbanboardStatusMapping> KanbanboardStatusMappings = kanbanboardStatusConfig.getKanbanboardStatusMapping();
                    List<String> trackerStatusList = new ArrayList<String>();
                    
                    KanbanboardStatusMapping kanbantatusMapping;
                    Iterator<? extends KanbanboardStatusMapping> mappIterator = KanbanboardStatusMappings.iterator();
                    while (mappIterator.hasNext()) {
                        kanbantatusMapping = mappIterator.next();
                        trackerStatusList.add(kanbantatusMapping.getTrackerStatusId());
                    }
                    kanbanStatus.setTrackerStatusList(trackerStatusList);
                    
                    // add kanban status to response only when it contains atleast one tracker status
                    if(!trackerStatusList.isEmpty()){
                        kanbanStatusList.add(kanbanStatus);   
                    }
                }
            }
        }
        
        // Kanban board is configured but no status added for kanban board. - Show default statuses.
        else{   
            for (String status : KanbanboardUtil.DEFAULT_STATUSES) {
                KanbanStatusData kanbanStatus = new KanbanStatusData();
                kanbanStatus.setName(status);
                kanbanStatus.setDescription(status);
                kanbanStatusList.add(kanbanStatus);
            }
        }
        response.setIsKanbanConfigured(true);
        response.setKanbanboardStatusDetails(kanbanStatusList);
    }
    
    /**
     * Builds one KanbanTrackerConfigData for each non-null backlog tracker of the board. It holds
     * the tracker GUID, the caller's create-artifact permission, and two flags derived from the
     * transitions out of the wildcard new status. A tracker whose lookup throws
     * NoSuchObjectException is skipped without any message. A null or empty backlog set gives an
     * empty list, not null.
     */
    private void populateSelectedKanbanTrackers( HttpServletRequest request, KanbanboardConfig kanbanboardConfig, GetKanbanboardSettingsResponse response, UserSessionKey sessionKey) {
        List<KanbanTrackerConfigData> kanbanTrackerConfigList = new ArrayList<KanbanTrackerConfigData>();
        Set<? extends KanbanboardBacklogConfig> mappedKanbanTrackers = kanbanboardConfig.getKanbanboardBacklogConfig();
        if(mappedKanbanTrackers != null && mappedKanbanTrackers.size() > 0){
            Iterator<? extends KanbanboardBacklogConfig> trackerIterator = mappedKanbanTrackers.iterator();
            while(trackerIterator.hasNext()) {
                KanbanboardBacklogConfig kanbanboardTrackerConfig = trackerIterator.next();
                if(kanbanboardTrackerConfig != null) {
                    TrackerKey trackerKey = new TrackerKey(kanbanboardTrackerConfig.getBacklogTrackerId());
                    KanbanTrackerConfigData kanbanTrackerConfig = new KanbanTrackerConfigData();
                    kanbanTrackerConfig.setTrackerId(trackerKey.getGuid());
                    // get the transition list for the new status to check if it has a work-flow configured.
                    List<TransitionData> transitionList;
                    try {
                        // The project path is read from the HTTP request through RequestUtil
                        // instead of being passed in.
                        boolean hasCreatePermission = accessControlService.hasPermission(RequestUtil.getProjectPath(request), TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerKey, sessionKey);
                        kanbanTrackerConfig.setHasCreatePermission(hasCreatePermission);

                        transitionList = TrackerFieldsUtil.getTransitionListForStatus(request, TransitionConstants.WILDCARD_VALUE_NEW, trackerKey, sessionKey);
                        // Workflow counts as configured when getTransitionWorkFlowFields returns
                        // at least one field for these transitions.
                        kanbanTrackerConfig.setWorkFlowConfigured(TrackerFieldsUtil.getTransitionWorkFlowFields(transitionList).size() > 0 ? true : false);
                        kanbanTrackerConfig.setHasHiddenFieldConfigured(TrackerFieldsUtil.isFieldsHidden(transitionList, trackerKey, sessionKey));
                        kanbanTrackerConfigList.add(kanbanTrackerConfig);
                    }
                    catch (NoSuchObjectException e) {}
                }
            }
        }
        response.setKanbanboardTrackerDetails(kanbanTrackerConfigList);
    }
}
