package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;

/**
 * A list of artifacts with their details arranged for a tracker, one {@link
 * ArtifactDetailArrangedRow} per artifact: the columns of an {@link ArtifactDetailList}, and the
 * values of all flexible fields of the tracker by field name (the "flexFields" column, filled by
 * the post processor of the query).
 *
 * @param <T> the row class
 */
public class ArtifactDetailArrangedList<T> extends ArtifactDetailList<T> {

    private static final long serialVersionUID = 6623471609870913302L;

    /**
     * The query of the list with all of its columns selected, those of an {@link
     * ArtifactDetailList}.
     *
     * @param artifact the artifact table
     * @return the query
     */
    public static Query getBaseQuery(ArtifactFields artifact) {
        return ArtifactDetailList.getBaseQuery(artifact);
    }
}
