/*
 * Declares the storage operations for links between tags and tracker artifacts. It creates and
 * deletes single links and looks them up by tag, by artifact or by both. It also has project-wide
 * and per-tag grouped queries.
 */
package com.galroto.ctf.ejb.tag.domain;

import com.galroto.ctf.common.server.tag.domain.TagArtifactMapping;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.ejb.common.domain.Repository;
import com.galroto.ctf.server.tag.jpa.JPATag;
import com.galroto.ctf.server.tag.jpa.JPATagArtifactMapping;

import java.util.List;
import java.util.Map;

public interface TagArtifactMappingRepository extends Repository {
    /**
     * Takes the tag entity that the caller has already loaded, not its id. userGuid is the acting
     * user's key.
     */
    TagArtifactMapping createTagArtifactMapping(JPATag tag, String artifactId, String userGuid);

    TagArtifactMapping getTagArtifactMapping(String tagId, String artifactId);

    /**
     * Returns JPA entities, while the tag-id lookup returns domain mappings; callers read getTag()
     * from these.
     */
    Iterable<JPATagArtifactMapping> getTagArtifactMappingByArtifactId(String artifactId);

    Iterable<TagArtifactMapping> getTagArtifactMappingByTagId(String tagId);

    void deleteTagArtifactMapping(TagArtifactMapping tagArtifactMapping);

    Map<String, List<ArtifactData.CtfObject>> getTagsForAllArtifacts(String projectKey);

    Map<String, List<String>> findArtifactTagsByMappedTagId(String tagId);
}
