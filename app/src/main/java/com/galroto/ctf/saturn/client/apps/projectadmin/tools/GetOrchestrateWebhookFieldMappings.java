/*
 * Command that returns a project's webhook packet maps from the orchestrate API, reduced to one
 * entry per packet type. It first checks project-admin permission, then builds the endpoint from
 * the project path, fetches a JSON object through OrchApiHelper using the session's servlet
 * request, and filters its "packet_map" array. The response type is Success, Error or
 * PermissionDenied; it stays null when the API returns null.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Dependent
public class GetOrchestrateWebhookFieldMappings
		implements
		Command<GetOrchestrateWebhookFieldMappingsRequest, GetOrchestrateWebhookFieldMappingsResponse> {

	@Inject
	private ProjectAdmin mProjectAdmin;

    @Inject
    private Logger logger;

    @Inject
    private OrchApiHelper orchApiHelper;

    /**
     * The ":projectPath" placeholder is replaced on each call with the part of the project path
     * after the "projects" prefix.
     */
    private String fieldMappingsEndpoint = "/api/stable/projects/:projectPath/webhook/packet_maps";

	@Override
	public Class<GetOrchestrateWebhookFieldMappingsRequest> getInputClass() {
		return GetOrchestrateWebhookFieldMappingsRequest.class;
	}

	@Override
	public GetOrchestrateWebhookFieldMappingsResponse execute(
			UserSessionKey sessionKey, UserDO currentUserData,
			GetOrchestrateWebhookFieldMappingsRequest request, Session session) {

		if (currentUserData == null) {
			return null;
		}
		GetOrchestrateWebhookFieldMappingsResponse response = new GetOrchestrateWebhookFieldMappingsResponse();
		String projectPath = request.getProjectPath();
		
		if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {
            // split takes a regex, so the dot matches any one character: "projects.alpha" splits
            // into "" and "alpha", giving "/api/stable/projects/alpha/webhook/packet_maps". A path
            // without that prefix gives a one-element array, and the index throws before the try,
            // so the exception reaches the caller.
            String endPoint = fieldMappingsEndpoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);
			try {
			    HttpServletRequest httpServletRequest = session.getHttpServletRequest();
			    JSONObject fieldMappings = orchApiHelper.get(sessionKey, httpServletRequest, endPoint,JSONObject.class);
			    // A null result skips both setters, so the response carries neither mappings nor a
			    // type.
			    if(fieldMappings != null){
			    	// If "packet_map" is absent, the cast yields null and the filter's size call
			    	// throws, which the catch turns into Error.
			    	JSONArray packet_maps = (JSONArray)fieldMappings.get("packet_map");
			        response.setFieldMappings(filterUniquePacketMaps(packet_maps));
			        response.setResponseType(GetToolsFromOrchestrateType.Success);
			    }
			} catch (Exception e) {
				logger.error(
						" Exception occurred while fetching field mappings for project : " + projectPath + " ," + e.getMessage(),
						e);
				response.setResponseType(GetToolsFromOrchestrateType.Error);
			}
		} else {
			response.setResponseType(GetToolsFromOrchestrateType.PermissionDenied);
		}

		return response;

	}
	
	/**
	 * Keeps the first packet seen for each packet_type and drops packets with no packet_type. For
	 * example, packets typed a, a, none, b come back as the first and fourth. Only the map's keys
	 * decide duplicates; the stored group_id is not read again here. An element that is not a
	 * JSONObject throws ClassCastException to the caller.
	 */
	private JSONArray filterUniquePacketMaps(JSONArray allPacketMaps) {
		
		JSONArray uniquePacketMaps = new JSONArray();
		Map<String, String> filterMap = new HashMap<String, String>();
		String packet_type, group_id;
		for (int i = 0; i < allPacketMaps.size(); i++) {
		  JSONObject packet = (JSONObject) allPacketMaps.get(i);
		  Object packet_type_object = packet.get("packet_type");
      	  if(packet_type_object != null){
      		packet_type = packet_type_object.toString();
      	  } else {
      		 continue;
      	  }
		  
		  if (!filterMap.containsKey(packet_type)) {
			  Object group_id_object = packet.get("group_id");
	      	  if(group_id_object != null){
	      		group_id = group_id_object.toString();
	      	  } else {
	      		group_id = "";
	      	  }
		      filterMap.put(packet_type, group_id);
		      uniquePacketMaps.add(packet);
		   }
		}
		return uniquePacketMaps;
	}
}
