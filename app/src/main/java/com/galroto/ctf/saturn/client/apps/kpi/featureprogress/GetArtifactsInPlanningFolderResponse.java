package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

import java.util.List;

/**
 * Result of GetArtifactsInPlanningFolder. The artifacts are set only when the type is Success.
 */
public class GetArtifactsInPlanningFolderResponse {

	private GetArtifactsInPlanningFolderResponseType type;

	private List<ArtifactInfo> artifacts;

	public GetArtifactsInPlanningFolderResponseType getType() {
		return type;
	}

	public void setType(GetArtifactsInPlanningFolderResponseType type) {
		this.type = type;
	}

	public List<ArtifactInfo> getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(List<ArtifactInfo> artifacts) {
		this.artifacts = artifacts;
	}
}
