/*
 * Holds the project id strings a delete request names; the annotated deserializer fills it instead
 * of default bean binding.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(using=DeleteProjectsRequestDeserializer.class)
public class DeleteProjectsRequest {

    private List<String> mProjects;
    
	public List<String> getProjects() {
		return mProjects;
	}

	public void setProjects(List<String> projects) {
		this.mProjects = projects;
	}

}
