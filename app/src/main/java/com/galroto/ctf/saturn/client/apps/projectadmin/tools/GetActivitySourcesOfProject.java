/*
 * Fetches one project's activity sources for a caller who is a project admin. It builds a REST
 * endpoint from the project path and fetches a JSON object through orchApiHelper. It then drops
 * tracker sources and any source whose type the request does not ask for, and returns the rest
 * reformatted by OrchestrateAPIUtil. Any exception thrown inside the try block sets the status to
 * Error, a failed permission check sets PermissionDenied, and an unauthenticated caller gets null.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Gets the Activity Sources Of Project
 */
@Dependent
public class GetActivitySourcesOfProject
		implements
		Command<GetActivitySourcesOfProjectRequest, GetActivitySourcesOfProjectResponse> {

	@Inject
	private ProjectAdmin mProjectAdmin;

	@Inject
	private OrchApiHelper orchApiHelper;

	@Inject
	private Logger logger;

	/**
	 * Each call builds a new string from this template with replace, so the template itself is
	 * never altered.
	 */
	private String sourcesEndPoint = "/api/stable/projects/:projectPath/sources";

	/**
	 * Constructor
	 */
	public GetActivitySourcesOfProject() {
	}

	/**
	 * @see Command#getInputClass()
	 */
	@Override
	public Class<GetActivitySourcesOfProjectRequest> getInputClass() {
		return GetActivitySourcesOfProjectRequest.class;
	}

	/**
	 * @param sessionKey
	 * @param currentUserData
	 * @param request
	 * @param session
	 * @return GetActivitySourcesOfProjectResponse
	 */
	@Override
	public GetActivitySourcesOfProjectResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
			GetActivitySourcesOfProjectRequest request, Session session) {

		if (currentUserData == null) {
			// user not authenticated
			return null;
		}

		GetActivitySourcesOfProjectResponse response = new GetActivitySourcesOfProjectResponse();
		// check whether user has project admin permission
		// the part of the project path after "projects." is used in the endpoint

		String projectPath = request.getProjectPath();

		if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {

			// split takes a regular expression, so the dot matches any character: "projects.p1001"
			// gives "/api/stable/projects/p1001/sources". If the path has no match, the split
			// returns one element, and indexing [1] throws here, outside the try block.
			String endPoint = sourcesEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);

			try {

				JSONArray sourcesArray = null;
				JSONObject sourcesObject = orchApiHelper.get(sessionKey, session.getHttpServletRequest(), endPoint,
						JSONObject.class);

				// Without a "sources" key the array stays null, and the response carries an empty
				// list instead of an error.
				if (sourcesObject.get("sources") != null) {
					sourcesArray = (JSONArray) sourcesObject.get("sources");
				}
				if (sourcesArray != null) {
					Iterator<JSONObject> sourcesIterator = sourcesArray.iterator();

					while (sourcesIterator.hasNext()) {
						JSONObject source = sourcesIterator.next();
						// A source with no "_type" makes toString throw, and the catch below turns
						// that into Error.
						String type = source.get("_type").toString();
						// remove tracker sources and sources whose type is not in the filter
						if ("TrackerSource".equalsIgnoreCase(type)
								|| (request.getSourceTypes() != null && !request.getSourceTypes().contains(type))) {
							// Removing through the iterator edits the fetched array in place
							// without breaking the loop. With the filter ["GitSource"],
							// "TrackerSource" and "JenkinsSource" entries are dropped and
							// "GitSource" is kept. A null filter drops only tracker sources, and
							// an empty filter drops every source. The tracker check ignores case,
							// but the filter match does not.
							sourcesIterator.remove();
						}

					}
				}
				response.setSources(formatSourcesData(sourcesArray));
				response.setResponseType(GetActivitySourcesOfProjectResponseType.Success);
			} catch (Exception e) {
				logger.error("Exception occurred while getting the activity sources: " + e.getMessage(), e);
				response.setResponseType(GetActivitySourcesOfProjectResponseType.Error);
			}

		} else {
			response.setResponseType(GetActivitySourcesOfProjectResponseType.PermissionDenied);
		}

		return response;
	}

	/**
	 * @param sourcesData
	 * @return JSONArray
	 */
	@SuppressWarnings("unchecked")
	private JSONArray formatSourcesData(JSONArray sourcesData) {
		JSONArray formatedSources = new JSONArray();

		for (Object source : sourcesData != null ? sourcesData : new JSONArray()) {
			JSONObject sourceJSON = (JSONObject) source;
			JSONObject formatedSourceJSON = OrchestrateAPIUtil.formatSourceData(sourceJSON);
			formatedSources.add(formatedSourceJSON);
		}
		return formatedSources;
	}
}
