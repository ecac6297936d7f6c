/*
 * Command that lists a project's orchestrate activity sources that belong to no tool or tracker.
 * After a project-admin check, it fetches the project's sources from the orchestrate API and the
 * internal tracker sources through GetInternalTrackerSourcesOfProject. It then removes, in place,
 * every source that has a tool_id, has type TrackerSource or CommitCTF (ignoring case), or whose
 * id is a tracker source id. Failures become an Error response, and a denied check becomes
 * PermissionDenied.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Dependent
public class GetOrphanSourcesOfProject  implements Command<String, GetActivitySourcesOfProjectResponse>{
	

	@Inject
	private ProjectAdmin mProjectAdmin;
	
	@Inject
	private OrchApiHelper orchApiHelper;
	
	@Inject
	private Logger logger;
	
	@Inject
	private GetInternalTrackerSourcesOfProject getInternalTrackerSourcesOfProject; 
	
	private String sourcesEndPoint  = "/api/stable/projects/:projectPath/sources";

	@Override
	public Class<String> getInputClass() {
		return String.class;
	}

	@Override
	public GetActivitySourcesOfProjectResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
			String projectPath, Session session) {
		
		if (currentUserData == null) {
			return null;
		}
		
		GetActivitySourcesOfProjectResponse response = new GetActivitySourcesOfProjectResponse();
		
		if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {
			
			// The regex dot matches any character: "projects.alpha" yields "alpha". A path without
			// that prefix throws before the try and escapes the method.
			String endPoint = sourcesEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);
			try {
				JSONArray sourcesArray  = null; 
				// A null result makes the next line throw, which the catch turns into Error.
				JSONObject sourcesObject = orchApiHelper.get( sessionKey,  session.getHttpServletRequest(),  endPoint, JSONObject.class);
				
				if (sourcesObject.get("sources") != null) {
					sourcesArray = (JSONArray)sourcesObject.get("sources");
				}
			

				// The tracker lookup runs even when "sources" was absent, so its failures also
				// produce Error.
				GetActivitySourcesOfProjectResponse trackersRresponse = getInternalTrackerSourcesOfProject.execute(sessionKey, currentUserData, projectPath, session);
				Set<String> trackerSourceIds = getTrackerSourceIds(trackersRresponse.getSources());
				
				if (sourcesArray != null) {
					// Removing through the iterator edits the fetched JSONArray itself, which
					// becomes the response's list.
					Iterator<JSONObject> sourcesIterator =  sourcesArray.iterator();
					while (sourcesIterator.hasNext()) {
						JSONObject source = sourcesIterator.next();
						// A source missing "_type" or "id" throws here and turns the whole
						// response into Error.
						String type = source.get("_type").toString();
						String sourceId =  source.get("id").toString();
						Object toolId = source.get("tool_id");
						
						// Filter out the activity streams associated with a tool, the tracker and commit activity streams and the Orchestrate internal tracker activity streams.
						if (toolId  != null || "TrackerSource".equalsIgnoreCase(type) || "CommitCTF".equalsIgnoreCase(type) || trackerSourceIds.contains(sourceId)) {
							sourcesIterator.remove();
						}
					}
				}
				
				// The sources are null when the API gave no "sources" key, yet the type is still
				// Success.
				response.setSources(sourcesArray);
				response.setResponseType(GetActivitySourcesOfProjectResponseType.Success);

			} catch (Exception e) {
				logger.error(
						"Exception occurred while getting the activity sources: "
								+ e.getMessage(), e);
				response.setResponseType(GetActivitySourcesOfProjectResponseType.Error);
			}
		} else {
			 response.setResponseType(GetActivitySourcesOfProjectResponseType.PermissionDenied);
		}
		
		return response;
	}

	/**
	 * Collects ids via toString so they compare with the toString ids in execute; a numeric 42 and
	 * "42" both become "42". A null array gives an empty set, and an entry without "id" throws.
	 */
	private Set<String> getTrackerSourceIds(JSONArray sourceArray) {

        Set<String> trackerSourceIds = new HashSet<String>();
        if (sourceArray != null) {
            Iterator<JSONObject> sourcesIterator =  sourceArray.iterator();
            while (sourcesIterator.hasNext()) {
                JSONObject source = sourcesIterator.next();
                trackerSourceIds.add(source.get("id").toString());
            }
        } 
        
        return trackerSourceIds;
    }
}
