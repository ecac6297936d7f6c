package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of the artifacts related to releases (found in or resolved in a release).
 *
 * @param <T> the row class, {@link RelatedReleaseArtifactRow}
 */
public class RelatedReleaseArtifactList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -3065667757514639374L;

    /**
     * The query of the list: the artifact's id, and the member "artifactProjectPathString" to
     * restrict it by. The release and the relationship are added by the caller.
     *
     * @param fields the artifact table
     * @return the query
     */
    public static Query getBaseQuery(ArtifactFields fields) {
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "artifactId"));
        query.addMember(fields.extensionItem().folder().project().path(), "artifactProjectPathString");
        return query;
    }
}
