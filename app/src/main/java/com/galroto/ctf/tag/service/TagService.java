/*
 * Manages project tags and their links to documents and artifacts. Tags are created, read, renamed
 * and deleted within a project and mapped to document or artifact ids. Ids, names and Tag objects
 * are resolved into one another in bulk. The session keys here are plain String varargs, unlike
 * the UserSessionKey used by the statistics and task services, and callers may pass none. The
 * lifecycle methods start, initialize and deinitialize take ServiceMetaData and no session key.
 */
package com.galroto.ctf.tag.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.common.server.tag.domain.TagArtifactMapping;
import com.galroto.ctf.common.server.tag.domain.TagDocumentMapping;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.jalvinex.sf.server.services.ServiceMetaData;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the TagServiceImpl session bean.
 */
public interface TagService {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    void initialize(ServiceMetaData serviceInfo);

    void deinitialize(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Creation is scoped by projectId and declares ObjectAlreadyExistsException, as does setTag
     * below, so a rename can hit the same conflict as a create.
     */
    Tag create(String name, String description, String projectId, String... userSessionKey)
            throws InvalidProjectException, InvalidTagException, ObjectAlreadyExistsException, PermissionDeniedException;

    Iterable<Tag> getTagsForProjectId(String projectId, String... userSessionKey) throws InvalidProjectException,
            PermissionDeniedException;

    Tag getTagData(String tagId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException;

    Tag getTagDataByName(String projectId, String tagName, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Declares VersionMismatchException, so callers pass the version of the tag they read, for
     * example through getTagData, and must handle that exception when the edit conflicts.
     */
    void setTag(String tagId, String name, String description, int version, String... userSessionKey)
            throws NoSuchObjectException, VersionMismatchException, InvalidTagException, ObjectAlreadyExistsException,
            PermissionDeniedException;

    void deleteTag(String tagId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Takes a set of tag ids for one document id and returns one TagDocumentMapping per created
     * link.
     */
    Set<TagDocumentMapping> createTagDocumentMapping(Set<String> tagIds, String documentId, String... userSessionKey)
            throws InvalidTagException, PermissionDeniedException;

    /**
     * The caller supplies the currently mapped ids itself, such as the set returned by
     * getTagsForDocument, alongside the new set.
     */
    void setTagDocumentMapping(Set<String> existingTagIds, Set<String> tagIds, String documentId,
            String... userSessionKey) throws InvalidTagException, PermissionDeniedException;

    Set<String> getTagsForDocument(String documentId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Returns tag names per document id as lists, scoped by projectId, and declares only the
     * permission exception.
     */
    Map<String, List<String>> getTagNamesForDocuments(Collection<String> documentIds, String projectId,
            String... userSessionKey) throws PermissionDeniedException;

    Collection<String> filterDocumentIdsByTagIdsAny(Collection<String> documentIds, Collection<String> tagIds,
            String... userSessionKey);

    Collection<String> findDocumentIdsByTagName(String tagNameSearchTxt, String projectId, String... userSessionKey);

    Map<String, Tag> getTagIdObjectMap(Collection<String> tagIds, String projectId, String... userSessionKey);

    /**
     * getTagNameIdMap and getTagIdNameMap map in opposite directions, and only the name-to-id form
     * is scoped by projectId, because names alone are looked up within a project. The id-based
     * forms take no project.
     */
    Map<String, String> getTagNameIdMap(Collection<String> tagNames, String projectId, String... userSessionKey);

    /**
     * Has the same signature as RestrictedTagService.getTagIdNameMap, so an implementation can
     * serve both views with one method.
     */
    Map<String, String> getTagIdNameMap(Collection<String> tagIds, String... userSessionKey);

    Map<String, String> getValidTagIdNameMap(Collection<String> tagIds, String... userSessionKey);

    Set<TagArtifactMapping> createTagArtifactMapping(Set<String> tagIds, String artifactId, String... userSessionKey)
            throws InvalidTagException, PermissionDeniedException;

    /**
     * Mirrors setTagDocumentMapping for artifacts, with getTagsForArtifact as the matching read of
     * the current ids.
     */
    void setTagArtifactMapping(Set<String> existingTagIds, Set<String> tagIds, String artifactId,
            String... userSessionKey) throws InvalidTagException, PermissionDeniedException;

    Set<String> getTagsForArtifact(String artifactId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Takes only a project id and returns lists of ArtifactData.CtfObject keyed by String, not the
     * id sets that the per-artifact calls use.
     */
    Map<String, List<ArtifactData.CtfObject>> getTagsForAllArtifacts(String projectId, String... userSessionKey);
}
