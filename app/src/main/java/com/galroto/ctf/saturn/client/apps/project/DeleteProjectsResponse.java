/*
 * Collects deletion outcomes as lists of project titles keyed by result type, creating each list
 * on first use.
 */
package com.galroto.ctf.saturn.client.apps.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteProjectsResponse {
	Map<DeleteProjectsResponseType, List<String>> mProjectResponsesByType = 
			new HashMap<DeleteProjectsResponseType, List<String>>();

	public Map<DeleteProjectsResponseType, List<String>> getProjectResponsesByType() {
		return mProjectResponsesByType;
	}

	public void addDeleteResponse(DeleteProjectsResponseType type, String project) {
		
		// Types with no outcome have no key at all; titles keep the order they were added and may
		// repeat or be null.
		List<String> projects = mProjectResponsesByType.get(type);
		if (projects == null) {
			projects = new ArrayList<String>();
			mProjectResponsesByType.put(type, projects);
		}
		
		projects.add(project);
		
	}
}
