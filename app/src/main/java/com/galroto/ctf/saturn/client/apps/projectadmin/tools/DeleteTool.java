/*
 * Deletes a project tool, first retiring its orchestrate counterpart when one is linked. execute
 * checks admin permission, a valid license and an unlocked project. With an orchestrate tool id,
 * it fetches that tool's orchestrate data through GetOrchestrateDataOfTool, refuses while any of
 * its sources is active, PUTs to the tool's deactivate endpoint and removes the tool mapping. Only
 * then is the local tool removed, as a linked application or a pluggable component folder link
 * chosen by the id prefix. The outcome, including the three caught service exceptions, comes back
 * as a DeleteToolResponseType.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Dependent
public class DeleteTool implements Command<DeleteToolRequest, DeleteToolResponse> {

    @Inject
    private ProjectAdmin projectAdmin;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    CoreService coreService;

    @Inject
    private LinkedApplicationService linkedApplicationService;

    @Inject
    private PluggableService pluggableComponent;

    @Inject
    private OrchApiHelper orchApiHelper;

    @Inject
    private GetOrchestrateDataOfTool getOrchestrateDataOfTool;

    @Inject
    private Logger logger;

    /**
     * Ends with a slash, so appending DEACTIVATE yields .../tools/:toolID/deactivate.
     */
    private String orchEndPoint = "/api/stable/projects/:projectPath/tools/:toolID/";

    private static final String DEACTIVATE = "deactivate";

    @Override
    public Class<DeleteToolRequest> getInputClass() {
        return DeleteToolRequest.class;
    }

    @Override
    public DeleteToolResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            DeleteToolRequest requestParams, Session session) {
        // Built first so that every early return below carries a type.
        DeleteToolResponse response = new DeleteToolResponse();

        // Checked before any orchestrate call, so a locked project or an invalid license stops
        // deletion with PermissionDenied.
        if (!hasPermission(sessionKey, currentUserData, requestParams.getProjectPath())) {
            response.setResponseType(DeleteToolResponseType.PermissionDenied);
            return response;
        }

        if (requestParams.getOrcToolId() != null) {
            // For project path "projects.gamma" and orchestrate id "42", this gives
            // /api/stable/projects/gamma/tools/42/.
            String toolEndPoint = orchEndPoint.replace(":projectPath",
                    requestParams.getProjectPath().split("projects.", 2)[1]).replace(":toolID", requestParams.getOrcToolId());
            GetOrchestrateDataOfToolRequest request = new GetOrchestrateDataOfToolRequest();
            request.setProjectPath(requestParams.getProjectPath());
            request.setOrcToolId(requestParams.getOrcToolId());
            GetOrchestrateDataOfToolResponse dataReponse = getOrchestrateDataOfTool(currentUserData, sessionKey,
                    session, request);

            // A non-success result ends the request before deactivation, and values without a
            // named counterpart become OrchestrateError.
            if (!dataReponse.getResponseType().equals(GetActivitySourcesOfProjectResponseType.Success)) {
                switch (dataReponse.getResponseType()) {
                case PermissionDenied:
                    response.setResponseType(DeleteToolResponseType.PermissionDenied);
                    break;
                case InternalServerError:
                    response.setResponseType(DeleteToolResponseType.InternalServerError);
                    break;
                case ForbiddenRequest:
                    response.setResponseType(DeleteToolResponseType.ForbiddenRequest);
                    break;
                case Error:
                    response.setResponseType(DeleteToolResponseType.Error);
                    break;
                default:
                    response.setResponseType(DeleteToolResponseType.OrchestrateError);
                    break;
                }

                return response;
            }

            // Sources must be deactivated first: one active source yields sourcesNotDeactivated,
            // and the tool stays active in orchestrate.
            if (!isSourcesAssociatedActive(currentUserData, sessionKey, session, dataReponse)) {
                response.setResponseType(DeleteToolResponseType.sourcesNotDeactivated);
                return response;
            }

            try {
                // A failed deactivation stops the flow. The mapping and the local tool are kept.
                deactivateToolInOrchestrate(toolEndPoint, sessionKey, session);
            } catch (OrchApiException e) {
                response.setResponseType(DeleteToolResponseType.OrchestrateError);
                return response;
            }

            // The mapping is removed by the local tool id, and only after deactivation has
            // returned.
            pluggableComponent.deleteToolMappingById(requestParams.getToolId(), sessionKey);
        }

        try {
            // The local kind is chosen by prefix: "lapp" ids are linked applications and "prpl"
            // ids are pluggable component folder links. A null id or any other prefix removes
            // nothing, yet the response still reports Success.
            if (requestParams.getToolId() != null && requestParams.getToolId().startsWith("lapp")) {
                linkedApplicationService.deleteLinkedApplication(new LinkedApplicationKey(requestParams.getToolId()),
                        sessionKey);
            } else if (requestParams.getToolId() != null && requestParams.getToolId().startsWith("prpl")) {
                LinkPluggableComponentFolderKey linkPlugCompKey = new LinkPluggableComponentFolderKey(
                        requestParams.getToolId());
                pluggableComponent.removeProjectIntegratedApplication(linkPlugCompKey, sessionKey);
            }
            response.setResponseType(DeleteToolResponseType.Success);
        } catch (NoSuchObjectException e) {
            response.setResponseType(DeleteToolResponseType.NoSuchObject);
        } catch (VersionMismatchException e) {
            response.setResponseType(DeleteToolResponseType.VersionMismatch);
        } catch (RBACPermissionDeniedException e) {
            response.setResponseType(DeleteToolResponseType.PermissionDenied);
        }

        return response;
    }

    /**
     * All three must hold. The lock check first converts the path with ProjectPath.fromMercury.
     */
    private boolean hasPermission(UserSessionKey sessionKey, UserDO currentUserData, String projectPath) {
        return projectAdmin.get(sessionKey, currentUserData, projectPath)
                && accessControlService.isLicenseValid(sessionKey)
                && !coreService.isProjectLocked(ProjectPath.fromMercury(projectPath));
    }

    private GetOrchestrateDataOfToolResponse getOrchestrateDataOfTool(UserDO currentUserData, UserSessionKey sessionKey,
            Session session, GetOrchestrateDataOfToolRequest request) {
        return getOrchestrateDataOfTool.execute(sessionKey, currentUserData, request, session);
    }

    // returns false as soon as any associated source is still active
    private boolean isSourcesAssociatedActive(UserDO currentUserData, UserSessionKey sessionKey, Session session,
            GetOrchestrateDataOfToolResponse dataResponse) {
        // With orchestrate disabled in the fetched data, the sources are not inspected and
        // deletion may go on. Each active value goes through toString and Boolean.valueOf, so only
        // the text "true" in any letter case counts as active, and a missing key throws
        // NullPointerException.
        if (dataResponse.isOrcEnabled()) {
            JSONArray sources = dataResponse.getSources();
            for (Object soucreObject : sources) {
                JSONObject source = (JSONObject) soucreObject;
                if (Boolean.valueOf(source.get("active").toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    private void deactivateToolInOrchestrate(String endPoint, UserSessionKey sessionKey, Session session)
            throws OrchApiException {
        try {
            // A null body is sent to the deactivate endpoint. An invalid-input error is only
            // logged, so the caller goes on to remove the mapping, while other OrchApiException
            // types reach the caller.
            orchApiHelper.put(sessionKey, session.getHttpServletRequest(), endPoint + DEACTIVATE, null);
        } catch (OrchApiInvalidInputException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
