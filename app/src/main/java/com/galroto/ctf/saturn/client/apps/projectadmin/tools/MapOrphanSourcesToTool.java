/*
 * Attaches source ids to orchestrate tools for a project, one JSON tool descriptor at a time. A
 * descriptor that has orcToolId is fetched from orchestrate, its source_ids list is extended in
 * place, and the whole object is sent back with a PUT. A descriptor without it is POSTed as a new
 * tool, and the returned id is linked to the local toolId through PluggableService. Work runs only
 * when the user is a project admin, the license is valid and the project is not locked.
 * Descriptors are handled in order and nothing is undone on failure, so tools processed before an
 * error stay changed.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Dependent
public class MapOrphanSourcesToTool implements Command<MapOrphanSourcesToToolRequest, CreateToolinOrchestrateResponse> {

	@Inject
	private ProjectAdmin mProjectAdmin;

	@Inject
	private AccessControlService accessControlService;

	@Inject
	private CoreService coreService;

	@Inject
	private OrchApiHelper orchApiHelper;

	@Inject
	private PluggableService pluggableService;

	@Inject
	private Logger logger;

	/**
	 * Both templates need :projectPath filled in. The update template also needs :toolID, which is
	 * encoded first.
	 */
	private String updateToolEndPoint = "/api/stable/projects/:projectPath/tools/:toolID";
	private String createToolEndPoint = "/api/stable/projects/:projectPath/tools";

	@Override
	public Class<MapOrphanSourcesToToolRequest> getInputClass() {
		return MapOrphanSourcesToToolRequest.class;
	}

	@Override
	public CreateToolinOrchestrateResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
			MapOrphanSourcesToToolRequest request, Session session) {

		if (currentUserData == null) {
			return null;
		}

		CreateToolinOrchestrateResponse response = new CreateToolinOrchestrateResponse();
		String projectPath = request.getProjectPath();

		// The && operator short-circuits, so the license and lock checks run only for project
		// admins. Failing any of the three checks gives PermissionDenied.
		if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)
				&& accessControlService.isLicenseValid(sessionKey)
				&& !coreService.isProjectLocked(ProjectPath.fromMercury(projectPath))) {
			try {

				for (JSONObject tool : request.getTools()) {

					Object orcToolId = tool.get("orcToolId");
					if (orcToolId != null) {

						// Get orchestrate tool object
						String toolEndPoint = updateToolEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);
						toolEndPoint = toolEndPoint.replace(":toolID", encodePathSegment(orcToolId.toString()));
						JSONObject orcTool = getOrchestrateTool(toolEndPoint, sessionKey, session);
						// A missing tool ends the whole loop with OrchestrateError, and
						// descriptors handled before it have already been written.
						if (orcTool == null) {
							response.setResponseType(CreateToolinOrchestrateResponseType.OrchestrateError);
							return response;
						}

						// Add source Ids to sources list
						List<String> sources = (List<String>) ((JSONObject) orcTool.get("tool")).get("source_ids");
						// Mutates the fetched list in place, so the PUT below sends the extended
						// ids. addAll keeps duplicates, so an id already present is appended
						// again.
						sources.addAll((List<String>) tool.get("sources"));

						// update orchestrate tool
						orchApiHelper.put(sessionKey, session.getHttpServletRequest(), toolEndPoint, orcTool);
					} else {

						// Create an orchestrate tool for the sources and map it to the tool
						String toolCreateEndPoint = createToolEndPoint.replace(":projectPath",
								projectPath.split("projects.", 2)[1]);

						JSONObject createdToolObject = orchApiHelper.post(sessionKey, session.getHttpServletRequest(),
								toolCreateEndPoint, prepareToolObject(tool), JSONObject.class);

						// The POST reply carries the new id under tool.id. That id and the
						// descriptor's toolId form the mapping.
						orcToolId = ((JSONObject) createdToolObject.get("tool")).get("id");
						String toolId = tool.get("toolId").toString();

						pluggableService.createToolMapping(toolId, orcToolId.toString(), sessionKey);

					}

				}

				response.setResponseType(CreateToolinOrchestrateResponseType.Success);
			} catch (OrchApiInvalidInputException e) {
				try {
					logger.error(" Tool Mapping failed in ORC due to invalid input : " + e.getMessage());
					// The exception message is parsed as a JSON error object. If parsing fails,
					// the errors stay unset. Either way the type ends as InvalidInput.
					JSONObject errors = (JSONObject) new JSONParser().parse(e.getMessage());
					response.setErrors(errors);
				} catch (Exception ex) {
					response.setResponseType(CreateToolinOrchestrateResponseType.InvalidInput);
				}
				response.setResponseType(CreateToolinOrchestrateResponseType.InvalidInput);
			} catch (OrchApiException e) {
				logger.error(" Exception occurred in tool mapping : " + e.getMessage(), e);
				// Matches on exact message text, so only exceptions built with one of the two
				// constants reach a named case. Status-code messages fall through to
				// OrchestrateError.
				switch (e.getMessage()) {
				case OrchApiException.INTERNAL_SERVER_ERROR:
					response.setResponseType(CreateToolinOrchestrateResponseType.InternalServerError);
					break;
				case OrchApiException.FORBIDDEN_REQUEST:
					response.setResponseType(CreateToolinOrchestrateResponseType.ForbiddenRequest);
					break;
				default:
					response.setResponseType(CreateToolinOrchestrateResponseType.OrchestrateError);
				}
			} catch (ObjectAlreadyExistsException e) {
				response.setResponseType(CreateToolinOrchestrateResponseType.ObjectAlreadyExists);
			}

		} else {
			response.setResponseType(CreateToolinOrchestrateResponseType.PermissionDenied);
		}
		return response;

	}

	/**
	 * Returns null when the GET yields nothing, the reply lacks a tool key, or the call throws
	 * OrchApiException. The caller treats all three cases as one OrchestrateError.
	 */
	private JSONObject getOrchestrateTool(String endPoint, UserSessionKey sessionKey, Session session) {
		try {
			JSONObject toolObject = orchApiHelper.get(sessionKey, session.getHttpServletRequest(),
					endPoint, JSONObject.class);
			if (toolObject == null || toolObject.get("tool") == null) {
				return null;
			}
			return toolObject;
		} catch (OrchApiException e) {
			logger.error("Tool doesn't exists ");
			return null;
		}
	}

	/**
	 * URLEncoder does form encoding, turning spaces into "+" and leaving dots unchanged, so both
	 * are rewritten afterwards: "a.b c" becomes "a%2Eb%20c". A literal "+" is already "%2B" by
	 * then, so only spaces are affected. UTF-8 is always supported, so the catch is not reached in
	 * practice.
	 */
	private static String encodePathSegment(String segment) {
		try {
			return URLEncoder.encode(segment, "UTF-8").replace("+", "%20").replace(".", "%2E");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds {"tool": {"name", "service_name", "source_ids"}} from the descriptor's name,
	 * serviceName and sources keys. Missing keys become null values.
	 */
	private JSONObject prepareToolObject(JSONObject tool) {
		JSONObject inputData = new JSONObject();
		inputData.put("name", tool.get("name"));
		inputData.put("service_name", tool.get("serviceName"));
		inputData.put("source_ids", tool.get("sources"));

		JSONObject inputTool = new JSONObject();
		inputTool.put("tool", inputData);
		return inputTool;
	}

}
