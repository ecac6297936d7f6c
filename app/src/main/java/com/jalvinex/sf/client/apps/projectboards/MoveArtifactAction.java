package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.InvalidRankException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * This action gets invoked when an artifact is moved on the board. It reads the source and destination column
 * details and acts accordingly. If the source and destination planning folder and team are the same, only the
 * artifact rank is updated.
 */
public class MoveArtifactAction extends AbstractProjectBoardsAction {

    /**
     * This method will be called on moving artifact. This method will fetch source and destination column details.
     * Based on source and destination column details this method will take care of moving and ranking artifacts. Once
     * all operations are completed, either a render response or an update forward is returned.
     * 
     * @param mapping
     *            ActionMapping
     * @param form
     *            ActionForm
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @return ActionForward
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // Stays null only on paths that return early; every catch and the same-column branch
        // assign it before it is stored on the request.
        JSONObject json = null;       
        try {


            UserSessionKey sessionKey = getSessionKey();
            FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(getProjectPath());
            // Rank permission on the planning application folder is checked before any post data
            // is read. A denial here is caught at the bottom and answered with a refresh response,
            // not an error message.
            AccessControl.checkPermission(request, PlanningAppFolderType.CATEGORY_ADMIN.RANK, planningAppFolderPath);

            JSONObject data = getJSONPostData(request);
            PlanningFolderKey destinationPlanningFolderKey = PlanningFolderUtil.getPlanningFolderKey(getProjectPath(),
                    (String) data.get("destinationPlanningFolderPath"), sessionKey);
            PlanningFolderKey sourcePlanningFolderKey = PlanningFolderUtil.getPlanningFolderKey(getProjectPath(),
                    (String) data.get("sourcePlanningFolderPath"), sessionKey);
            String sourceTeamId = (String) data.get("sourceTeamId");
            String destinationTeamId = (String) data.get("destinationTeamId");
            
            ArtifactKey artifactData = PlanningFolderUtil.ArtifactRankKeys.ACTUAL_ARTIFACT.getArtifactKey(data);

            /*
             * if source folder path and destination folder path are meant to be same and source team id and destination
             * team id are also same then ranking artifact is enough otherwise move artifact need to be performed
             */

            if (sourcePlanningFolderKey == null || destinationPlanningFolderKey == null
                    || !sourcePlanningFolderKey.equals(destinationPlanningFolderKey)
                    || !StringUtils.isEmpty(destinationTeamId) && !sourceTeamId.equals(destinationTeamId)) {
                // A null folder key on either side enters this branch but skips the move, so
                // nothing is moved or ranked; flow still reaches the column check below.
                if (sourcePlanningFolderKey != null && destinationPlanningFolderKey != null) {
                    try {
                        TrackerService trackerService = ServiceUtil.getTrackerService();
                        ArtifactDO originalArtifactDO = trackerService.getArtifactData(artifactData,
                                new UserSessionKey[] { sessionKey });
                        // The version the board sent must equal the stored version. If the
                        // artifact changed since the card was loaded, the move is refused and
                        // answered with the "not latest" message.
                        int artifactVersion = Integer.parseInt((String) data.get("artifactVersion"));
                        if (originalArtifactDO.getVersion() != artifactVersion) {
                            throw new VersionMismatchException(originalArtifactDO.getId().getGuid());
                        }
                        // Reached only after the version check passes, so an outdated card never
                        // moves.
                        PlanningFolderUtil.moveAndRankArtifact(request, data, destinationPlanningFolderKey, destinationTeamId);
                    }
                    catch (RBACPermissionDeniedException e) {
                        // A denial during the move gets its own error message, unlike denials
                        // elsewhere in this method, which trigger a refresh.
                        json = ArtifactJSONRenderer.renderErrorMessage("projectboard.planning.permission.denied");
                        request.setAttribute("json", json);
                        return findForward(mapping, "json");
                    }
                }
            }
            else {
                // Same folder and either no destination team or the same team id: only the rank
                // changes, within the source folder.
                PlanningFolderUtil.rankArtifact(request, data, sourcePlanningFolderKey);
            }

            String sourceColumnId = (String) data.get("sourceColumnId");
            String destinationColumnId = (String) data.get("destinationColumnId");

            // Column ids are compared ignoring case. If they are equal, the client only
            // re-renders. Otherwise the request forwards to "update" with the board's column
            // selections passed as a JSON string parameter.
            if (sourceColumnId.equalsIgnoreCase(destinationColumnId)) {
                json = JSONRenderer.createJSONObject("render");
            }
            else {
                JSONObject columnSettings = (JSONObject) data.get("planningFolderSelections");
                Map<String, String> params = new HashMap<String, String>();
                params.put("columnSettings", columnSettings.toJSONString());
                return findForward(mapping, "update", params);
            }
        }
        catch (NoSuchObjectException e) {
            json = ArtifactJSONRenderer.renderErrorMessage("planning.artifact.not.found");
        }
        catch (InvalidRankException e) {
            // invalid rank
            json = ArtifactJSONRenderer.renderErrorMessage("planning.artifact.rank.failed");
        }
        catch (VersionMismatchException e) {
            json = ArtifactJSONRenderer.renderErrorMessage("planning.artifact.not.latest");
        }
        catch (FieldValueLengthException e) {
            json = ArtifactJSONRenderer.renderErrorMessage("projectboard.planning.refresh.error");
        }
        catch (PlanningFolderRuleViolationException e) {
            json = ArtifactJSONRenderer.renderErrorMessage("planning.move.artifact.violation");
        }
        catch (RBACPermissionDeniedException e) {
            // Covers the rank check above and any denial from ranking; the client is told to
            // refresh instead of showing a message.
            json = ArtifactJSONRenderer.renderRefresh();
        }
        request.setAttribute("json", json);
        return findForward(mapping, "json");
    }

    /**
     * returns history enabled key
     * 
     * @return true
     */
    @Override
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    /**
     * To check whether both the teams are same between source and destination
     * 
     * @param artifactKey
     * @param sourceTeamId
     * @param destinationTeamId
     * @return boolean both the team ids are same true, else false
     * @throws NoSuchObjectException
     */
    private boolean isBothTeamsAreSame(ArtifactKey artifactKey, String sourceTeamId, String destinationTeamId)
            throws NoSuchObjectException {
        // An empty destination team id counts as the same team
        if (StringUtils.isEmpty(destinationTeamId)) {
            return true;
        }
        else if (sourceTeamId.equals(destinationTeamId)) {

            return true;
        }
        TrackerService trackerService = ServiceUtil.getTrackerService();
        ArtifactDO artifactData = trackerService.getArtifactData(artifactKey,
                new UserSessionKey[] { getSessionKey() });
        TeamKey sourceTeamKey = artifactData.getTeamId(); // source teamId
        TeamKey destinationTeamKey = null;
        // If the user moves the artifact into the column having team name None, then just leave the existing value
        // null. Otherwise, find the TeamKey from the destination team Id
        if (!destinationTeamId.equalsIgnoreCase("None")) {
            destinationTeamKey = new TeamKey(destinationTeamId);
        }
        if (sourceTeamKey == null && destinationTeamKey == null) {
            return true;
        }
        else if (sourceTeamKey != null && destinationTeamKey != null) {
            if (sourceTeamKey.equals(destinationTeamKey)) {
                return true;
            }
        }
        return false;
    }
}
