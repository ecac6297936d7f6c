package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;

import java.util.Iterator;

/**
 * Utility methods for filtering {@link ArtifactDetailList} objects.
 * 
 */
public class ArtifactListUtil {

    /**
     * Removes all artifacts with closed status.  Leaves artifacts
     * with other statuses in the list.
     * 
     * @param artifactList Artifact list to be purged.
     */
    public static void purgeClosedArtifacts(ArtifactDetailList<ArtifactDetailRow> artifactList) {
        Iterator<ArtifactDetailRow> it = artifactList.iterator();
        while (it.hasNext()) {
            ArtifactDetailRow artifactDetailRow = it.next();
            if ("Close".equals(artifactDetailRow.getStatusClass())) {
                it.remove();
            }
        }
    }

    /**
     * Removes all artifacts with open status.  Leaves artifacts
     * with other statuses in the list.
     * 
     * @param artifactList Artifact list to be purged.
     */
    public static void purgeOpenArtifacts(ArtifactDetailList<ArtifactDetailRow> artifactList) {
        Iterator<ArtifactDetailRow> it = artifactList.iterator();
        while (it.hasNext()) {
            ArtifactDetailRow artifactDetailRow = it.next();
            if ("Open".equals(artifactDetailRow.getStatusClass())) {
                it.remove();
            }
        }
    }
}
