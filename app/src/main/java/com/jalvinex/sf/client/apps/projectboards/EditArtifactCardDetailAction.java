/*
 * Serves the JSON detail view of one artifact card on a planning board. After a view-permission
 * check and a tracker-lock check, it gathers the artifact, up to five comments, the tracker units
 * with the tracker's own unit marked, and assignment data. It also gathers the statuses reachable
 * by transition, the team choices, the transition maps and the layout-ordered required fields into
 * an ArtifactCardDetailTO. That object is rendered to JSON, and the "nobody" user is added. A
 * locked tracker or any exception is reported as error JSON, and an RBAC denial as a refresh
 * response. The result always goes to the request attribute "json" and the "json" forward.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.services.comment.CommentRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class EditArtifactCardDetailAction extends
AbstractProjectBoardsAction {

    /*
     * Overriding the base class protectedExecute method, which is used to handle the edit artifact card detail action
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        JSONObject json = null;
        try {
            // Both the folder key and, further down, the item key are cast without checks; a wrong
            // key type ends in the generic catch-all error.
            TrackerKey trackerKey = (TrackerKey) getFolderKey();
            // View permission is checked against the tracker, not the individual artifact, before
            // anything is loaded.
            AccessControl.checkPermission(
                    request,
                    ArtifactType.CATEGORY_VIEW.VIEW,
                    trackerKey);
            TrackerService tracker = ServiceUtil.getTrackerService();
            UserSessionKey sessionKey = getSessionKey();
            LockInfo lockInfo = tracker.getTrackerLockInfo(trackerKey, new UserSessionKey[] {sessionKey });
            // The detail view is built only when the tracker is not locked; otherwise the else
            // branch returns the lock message.
            if (lockInfo == null) {
                TrackerDO trackerDO = tracker.getTrackerData(trackerKey, false, new UserSessionKey[] { sessionKey });
                ArtifactDO artifactDO = tracker.getArtifactData((ArtifactKey) getItemKey(),
                        new UserSessionKey[] { sessionKey });
                // The artifact's own project id, not the action's project key, is what getTeamData
                // uses to list teams.
                String projectId = artifactDO.getProjectId().getGuid();
                // Retrieves the Session Key
                String mSessionKey = sessionKey.getGuid();
                // set up list to hold the most recent comments on the artifact
                CommentList<CommentRow> commentList = ServiceUtil.getCommentService()
                        .listComments(artifactDO.getId(), new UserSessionKey[] {sessionKey} );
                // Keeps at most the first five comments in the order the comment service returns
                // them. For example, 3 comments give subList(0, 3) and 8 comments give subList(0,
                // 5).
                List comments = (commentList.size() < 5) ? commentList.subList(0, commentList.size()) : commentList.subList(0, 5);
                String selectedUnitId = null;
                // Units are listed for the whole project. The loop finds the one whose guid
                // matches the tracker's unit id. selectedUnitId stays null if none matches, and it
                // stores the key's toString() form, not the guid.
                List<TrackerUnitDO> unitsList = tracker.getUnitSystem(this.getProjectKey(), new UserSessionKey[] {this.getSessionKey()} );
                for ( TrackerUnitDO u : unitsList){
                    if ( u.getId().getGuid().equals(trackerDO.getTrackerUnitId().getGuid()) ) {
                        selectedUnitId = u.getId().toString();
                        break;
                    }
                }
                // Creates the Artifact Card Detail Transfer Object
                ArtifactCardDetailTO artifactCardDetailTO = new ArtifactCardDetailTO();
                artifactCardDetailTO.setArtifactDO(artifactDO);
                // Permissions, assigned user and assignable users are each derived from the loaded
                // artifact and the current session.
                artifactCardDetailTO.setArtifactPermissons(TrackerUtil.getArtifactPermissions(sessionKey, request, artifactDO));
                artifactCardDetailTO.setAssignedUser(TrackerUtil.getAssignedToUser(request, sessionKey, artifactDO.getAssignedTo()));
                artifactCardDetailTO.setAssignedList(TrackerUtil.getAssignedUserList(request, artifactDO,true, getSessionKey()));

                // The one transition list feeds the status list, both transition maps and the
                // workflow-required field set, so all of them describe the same allowed moves.
                List<TransitionData> transitionlist = TrackerUtil.getTransitionList(request, artifactDO, trackerKey, sessionKey);
                artifactCardDetailTO.setStatusList(getStatusList(request, sessionKey, transitionlist));
                // Sets the most recent comments
                artifactCardDetailTO.setCommentList(comments);
                artifactCardDetailTO.setTrackerUnitList(unitsList);
                artifactCardDetailTO.setSelectedUnitId(selectedUnitId);

                // Fields come from the artifact's own folder, in the "with nulls" variant of the
                // field listing.
                FieldDO[] fields = ServiceUtil.getFieldService().getAllFieldsWithNulls(artifactDO.getFolderId(),
                        new UserSessionKey[] { getSessionKey() });
                // No team is sent as the empty string, which matches the "" key that getTeamData
                // maps to the "None" label.
                if (artifactDO.getTeamId() != null) {
                    artifactCardDetailTO.setSelectedTeam(artifactDO.getTeamId().getGuid());
                } else {
                    artifactCardDetailTO.setSelectedTeam("");
                }
                artifactCardDetailTO.setTeamMap(getTeamData(request, projectId, mSessionKey));

                artifactCardDetailTO.setTransitionMap(TrackerFieldsUtil.getTransitionMap(transitionlist));

                artifactCardDetailTO.setTransitionHiddenFieldMap(TrackerFieldsUtil.getTransitionHiddenFieldMap(transitionlist));
                // The workflow fields from the transitions are passed in so required fields can be
                // computed relative to them. The result is then reordered by the folder layout
                // below.
                List<ArtifactEditorRequiredFieldsTO> requiredFields = TrackerUtil.getOtherRequiredFields(request,
                        fields,artifactDO, TrackerFieldsUtil.getTransitionWorkFlowFields(transitionlist), getSessionKey(), getProjectPath().getPathString());

                List<FolderLayoutDO> folderLayoutDOList = ServiceUtil.getFolderLayoutService().getFolderLayout(
                        artifactDO.getFolderId(), new UserSessionKey[] { getSessionKey() });

                artifactCardDetailTO.setOtherRequiredFields(TrackerUtil
                                .getOrderedOtherFieldList(folderLayoutDOList, requiredFields));

                setActionPageTitle(request, artifactDO);
                json  = PlanningBoardJSONUtil.renderArtifactDetail(request, artifactCardDetailTO, fields);
                // The nobody user's id and name are added to the rendered JSON under "nobodyUser".
                // This step depends on renderArtifactDetail returning a non-null object.
                JSONObject nobodyUser = new JSONObject();
                UserDO nobodyUserData = this.getUserService().getNobodyUserData(new UserSessionKey[] { getSessionKey() });
                nobodyUser.put("id", nobodyUserData.getId().getGuid());
                nobodyUser.put("name", nobodyUserData.getUsername());
                json.put("nobodyUser", nobodyUser);
            } else {
                // The lock message takes the same four arguments, in the same order, as in the
                // create action.
                json = ArtifactJSONRenderer.renderErrorMessage(MessageUtil.renderString(request, "projectboards",
                        "planning.artifact.tracker.locked",
                        new Object[] {
                                trackerKey.getGuid(),
                                lockInfo.getCreatedByUsername(),
                                lockInfo.getAction(),
                                lockInfo.getCreationDate()}));
            }
         }catch (NoSuchObjectException e) {
             // A missing object keeps the exception text appended to the fetch error.
             json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.fetch.artifacts",
                     e.getMessage()));
        } catch (RBACPermissionDeniedException e) {
            json = ArtifactJSONRenderer.renderRefresh();
        }
        catch (Exception e){
             json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.planning.fetch.artifacts"));
        }
        request.setAttribute("json", json);
        return findForward( mapping, "json" );
    }

    /**
     * @param request
     * @param projectId
     * @param mSessionKey
     * @return
     * @throws InvalidProjectException
     * @throws PermissionDeniedException
     */
    private Map<String, String> getTeamData(HttpServletRequest request, String projectId, String mSessionKey)
    throws InvalidProjectException, PermissionDeniedException {
        // Fetch team data
        TeamService teamService = ServiceUtil.getTeamService();
        // Team choices are built in display order. Teams are listed for the project, arranged into
        // a hierarchy under "team-root" and indexed by id so each team's hierarchy title can be
        // built. The LinkedHashMap keeps the "None" entry under "" first, followed by teams in
        // hierarchy order.
        Iterable<Team> teamList = teamService.getTeams(projectId, new String[] { mSessionKey });

        Iterable<Team> teamHeirarcyList = TeamUtil.generateTeamHierarchy(projectId, mSessionKey, "team-root", teamList);
        Map<String, Team> teamDataMap = TeamUtil.convertTeamListToMap(teamHeirarcyList);
        Map<String, String> teamDataInfo = new LinkedHashMap<String, String>();
        teamDataInfo.put("", MessageUtil.renderString(request, TrackerApplication.getName(), "list.artifacts.Team.None"));
        for (Team teamData : teamHeirarcyList) {
            String teamHiearchyTitle = TeamUtil.generateTeamHierarchyTitle(teamDataMap, teamData.getId(), false);
            teamDataInfo.put(teamData.getId(), teamHiearchyTitle);
        }
        return teamDataInfo;
    }

    /**
     * With no transition list, every status value is offered. Otherwise only the target value
     * names of the transitions are offered, in list order, and an empty list yields no statuses.
     * The full status values are fetched in both cases.
     */
    private List<String> getStatusList(HttpServletRequest request, UserSessionKey sessionKey, List<TransitionData> transitionList)
    throws NoSuchObjectException {
        List<String> statusList = new ArrayList<String>();
        FieldValueDO[] fieldValues = TrackerUtil.getStatusList(request, sessionKey);
        if (transitionList == null){
            for (int i = 0; i < fieldValues.length; i++) {
                String statusFieldValue = fieldValues[i].getValue();
                statusList.add(statusFieldValue);
            }
        }else{
            for(int i = 0; i < transitionList.size(); i++){
                TransitionData transitionRow = transitionList.get(i);
                statusList.add(transitionRow.getToValueName());
            }
        }
        return statusList;
    }

    /**
     * Always reports this action as trackable to the base class.
     */
    @Override
    protected boolean isTrackableAction() {
        return true;
    }

}
