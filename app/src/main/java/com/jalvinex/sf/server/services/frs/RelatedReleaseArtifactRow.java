package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ReleaseKey;

/**
 * Row of a {@link RelatedReleaseArtifactList}: an artifact, a release and the name of the
 * relationship between them.
 */
public class RelatedReleaseArtifactRow extends CustomDataRow {

    private static final long serialVersionUID = 1482557269763310760L;

    private ArtifactKey mArtifactId;

    private ReleaseKey mReleaseId;

    private String mRelationshipName;

    public ArtifactKey getArtifactId() {
        return mArtifactId;
    }

    public void setArtifactId(ArtifactKey artifactId) {
        mArtifactId = artifactId;
    }

    public ReleaseKey getReleaseId() {
        return mReleaseId;
    }

    public void setReleaseId(ReleaseKey releaseId) {
        mReleaseId = releaseId;
    }

    /**
     * @return the name of the relationship type
     */
    public String getRelationshipName() {
        return mRelationshipName;
    }

    /**
     * @param relationshipName the name of the relationship type
     */
    public void setRelationshipName(String relationshipName) {
        mRelationshipName = relationshipName;
    }
}
