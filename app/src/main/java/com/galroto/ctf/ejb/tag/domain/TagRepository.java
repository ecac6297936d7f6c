package com.galroto.ctf.ejb.tag.domain;

import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.ejb.common.domain.Repository;
import com.galroto.ctf.server.tag.jpa.JPATag;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface TagRepository extends  Repository {
    Tag create(String name, String description, String projectId, String userId);

    Iterable<Tag> getTagForProjectId(String projectId);

    JPATag getTagById(String tagId);

    void setTag(Tag tag, String name, String description, int version, String userId);

    void deleteTag(Tag tag, String userId);

    JPATag getTagByName(String projectId, String tagName);

    List<JPATag> findTagsInProjectByIds(Collection<String> tagIds, String projectId);

    Map<String, String> findTagIdsInProjectByNames(Collection<String> tagNames, String projectId);

    /**
     * Builds a map of tag IDs as keys and tag names as values.
     *
     * @param tagIds a collection of tag IDs
     * @param allTags if {@code true}, returns all tags,
     *                if {@code false} - only valid tags
     * @return a map
     */
    Map<String,String> getTagIdNameMap(Collection<String> tagIds, boolean allTags);
}
