/*
 * Lists two relationship kinds, each holding a fixed string name that getName returns.
 */
package com.galroto.ctf.relationship.model;

public enum RelationshipType {

	ARTIFACT_RESOLVED_IN_RELEASE("ArtifactResolvedRelease"), ARTIFACT_REPORTED_IN_RELEASE(
			"ArtifactRelease");

	private String name;

	public String getName() {
		return name;
	}

	RelationshipType(String name) {
		this.name = name;
	}

}
