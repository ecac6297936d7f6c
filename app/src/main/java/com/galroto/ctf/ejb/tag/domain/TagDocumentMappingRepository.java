/*
 * Declares the storage operations for links between tags and documents: create, delete, and look
 * up by tag, by document or by both. It also answers document queries: tag names per document
 * within a project, filtering a set of document ids by tag ids, searching documents by tag name
 * text, and grouping by a mapped tag id.
 */
package com.galroto.ctf.ejb.tag.domain;

import com.galroto.ctf.common.server.tag.domain.TagDocumentMapping;
import com.galroto.ctf.ejb.common.domain.Repository;
import com.galroto.ctf.server.tag.jpa.JPATag;
import com.galroto.ctf.server.tag.jpa.JPATagDocumentMapping;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface TagDocumentMappingRepository  extends Repository {
    /**
     * Takes the tag entity that the caller has already loaded. userId is the acting user's key.
     */
    TagDocumentMapping createTagDocumentMapping(JPATag tag, String documentId, String userId);

    Iterable<TagDocumentMapping> getTagDocumentMappingByTagId(String tagId);

    void deleteTagDocumentMapping(TagDocumentMapping tagDocumentMapping);

    Iterable<JPATagDocumentMapping> getTagDocumentMappingByDocumentId(String documentId);

    TagDocumentMapping getTagDocumentMapping(String tagId, String documentId);

    Map<String, List<String>> getTagNamesForDocuments(Collection<String> documentIds, String projectId);

    Collection<String> filterDocumentIdsByTagIdsAny(Collection<String> documentIds, Collection<String> tagIds);

    Collection<String> findDocumentIdsByTagName(String tagNameSearchTxt, String projectId);

    Map<String, List<String>> findDocumentTagsByMappedTagId(String tagId);
}
