/*
 * Collects the result of the closed-artifacts-by-iteration command. It holds a result type, closed
 * artifacts grouped under each child planning folder id, open artifacts in one list, and each
 * child folder's id, title and status. initializeChildFolders must run before addArtifact, because
 * it creates the empty bucket for each folder and addArtifact never creates one. Both maps are
 * LinkedHashMaps, so folders keep the order in which the folder list returned them.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.types.PlanningFolderKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GetClosedArtifactsByIterationResponse {

	private GetClosedArtifactsByIterationResponseType type;

	private Map<String, List<ArtifactInfo>> closedArtifacts = new LinkedHashMap<String, List<ArtifactInfo>>();

	private List<ArtifactInfo> openedArtifacts = new LinkedList<ArtifactInfo>();

	private Map<String, PlanningFolderInfo> folders = new LinkedHashMap<String, PlanningFolderInfo>();

	/**
	 * @return the openedArtifacts
	 */
	public List<ArtifactInfo> getOpenedArtifacts() {
		// Returns the live list, to which the command appends open artifacts directly.
		return openedArtifacts;
	}

	/**
	 * @param openedArtifacts
	 *            the openedArtifacts to set
	 */
	public void setOpenedArtifacts(List<ArtifactInfo> openedArtifacts) {
		this.openedArtifacts = openedArtifacts;
	}

	/**
	 * @return the type
	 */
	public GetClosedArtifactsByIterationResponseType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(GetClosedArtifactsByIterationResponseType type) {
		this.type = type;
	}

	public Map<String, List<ArtifactInfo>> getClosedArtifacts() {
		return closedArtifacts;
	}

	public void setClosedArtifacts(Map<String, List<ArtifactInfo>> closedArtifacts) {
		this.closedArtifacts = closedArtifacts;
	}

	/**
	 * @return the folders
	 */
	public Map<String, PlanningFolderInfo> getFolders() {
		return folders;
	}

	/**
	 * @param folders
	 *            the folders to set
	 */
	public void setFolders(Map<String, PlanningFolderInfo> folders) {
		this.folders = folders;
	}

	public void initializeChildFolders(FolderList foldersList, PlanningFolderKey parentPlanningFolderKey) {
		for (Object folder : foldersList) {
			PlanningFolderRow folderRow = (PlanningFolderRow) folder;

			// The parent folder is left out of both maps; a folder id seen twice gets a fresh
			// empty bucket, which discards anything already added to it.
			if (!folderRow.getId().equals(parentPlanningFolderKey)) {
				closedArtifacts.put(folderRow.getId().toString(), new ArrayList<ArtifactInfo>());

				PlanningFolderInfo planningFolderInfo = new PlanningFolderInfo();
				planningFolderInfo.setId(folderRow.getId().toString());
				planningFolderInfo.setStatus(folderRow.getStatusClass());
				planningFolderInfo.setTitle(folderRow.getTitle());
				this.folders.put(folderRow.getId().toString(), planningFolderInfo);
			}
		}
	}

	public void addArtifact(String folderId, ArtifactInfo artifact) {
		// An artifact for a folder without a bucket is silently dropped; no bucket is created for
		// it.
		if (closedArtifacts.containsKey(folderId)) {
			List<ArtifactInfo> artifacts = closedArtifacts.get(folderId);

			artifacts.add(artifact);
		}
	}
}
