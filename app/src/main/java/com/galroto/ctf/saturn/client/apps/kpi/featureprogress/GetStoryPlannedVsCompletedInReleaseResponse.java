/*
 * Carries the outcome type and a map from iteration folder guid to the artifacts counted for it.
 * setIterationFolder must run before addResult, because addResult only appends to keys that
 * already exist. The LinkedHashMap keeps buckets in the order of the folder list.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.types.PlanningFolderKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GetStoryPlannedVsCompletedInReleaseResponse {

    private GetStoryPlannedVsCompletedInReleaseResponseType type;
    private Map<String, List<CompletedArtifact>> iterationArtifacts =
            new LinkedHashMap<String, List<CompletedArtifact>>();

    public Map<String, List<CompletedArtifact>> getIterationArtifacts() {
        return iterationArtifacts;
    }

    public void setIterationArtifacts(Map<String, List<CompletedArtifact>> iterationArtifacts) {
        this.iterationArtifacts = iterationArtifacts;
    }

    public GetStoryPlannedVsCompletedInReleaseResponseType getType() {
        return type;
    }

    public void setType(GetStoryPlannedVsCompletedInReleaseResponseType type) {
        this.type = type;
    }

    /**
     * An unknown iteration guid, null included, is ignored without error, so this method never
     * adds keys to the map.
     */
    public void addResult(String artfplannedForIteration, CompletedArtifact completedArtifact) {
        if (this.iterationArtifacts.containsKey(artfplannedForIteration)) {
            List<CompletedArtifact> artifactDetails = this.iterationArtifacts.get(artfplannedForIteration);
            artifactDetails.add(completedArtifact);

        }

    }

    /**
     * Creates an empty list for each folder except the one equal to the given key; calling it
     * again replaces existing lists with empty ones.
     */
    public void setIterationFolder(FolderList folders, PlanningFolderKey planningFolderKey) {
        for (Object folder : folders) {
            FolderRow folderRow = (FolderRow) folder;
            if (!folderRow.getId().equals(planningFolderKey)) {
                this.iterationArtifacts.put(folderRow.getId().getGuid(), new ArrayList<CompletedArtifact>());
            } 
        }
        
    }
}
