/*
 * Attaches to each artifact detail row a map from tag unique id to tag label for that artifact.
 * The constructor fetches the tags for all artifacts in the project once through the tag service,
 * keyed by artifact id. Each processed row then reads from that cached map.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.tag.service.TagService;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArtifactTagsPostProcessor extends AbstractPostProcessor {
    /**
     * The initial empty map is replaced in the constructor by the tag service's result, which is
     * keyed by artifact guid.
     */
    private Map<String, List<ArtifactData.CtfObject>> mArtifactTagsMap = new HashMap<String, List<ArtifactData.CtfObject>>();
    private String mProjectId;
    
    public ArtifactTagsPostProcessor(ProjectKey projectKey) {
        mProjectId = projectKey.getGuid();
        getArtifactTags();
    }

    private void getArtifactTags(){
        TagService tagService = ServiceUtil.getTagService();
        String currentUserSessionKey = ServiceUtil.getAuthenticationService().getCurrentSessionKey().getGuid();
        // The current session key guid is passed as a one-element array.
        mArtifactTagsMap = tagService.getTagsForAllArtifacts(mProjectId, new String[]{ currentUserSessionKey });
    }

    @Override
    public boolean protectedProcessRow(DataRow dataRow) {
        if(dataRow instanceof ArtifactDetailRow){
            ArtifactDetailRow artifactRow = (ArtifactDetailRow)dataRow;
            String artifactId = artifactRow.getId().getGuid();
            // A LinkedHashMap keeps tags in list order. A row with no tags gets an empty map
            // rather than null.
            Map<String, String> tagIdToNameMap = new LinkedHashMap<String, String>();
            if(mArtifactTagsMap.containsKey(artifactId)){
                List<ArtifactData.CtfObject> tagsList = mArtifactTagsMap.get(artifactId);
                tagsList.forEach((t) -> tagIdToNameMap.put(t.getUniqueId(), t.getLabel()));
            }
            artifactRow.setTags(tagIdToNameMap);
        }
        // Returns true for every row; rows that are not detail rows pass through unchanged.
        return true;
    }


}
