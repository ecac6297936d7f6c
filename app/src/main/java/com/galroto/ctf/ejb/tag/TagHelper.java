/*
 * Declares the tag service contract: creating, reading, renaming and deleting project tags,
 * linking tags to documents and artifacts through mapping sets, and bulk lookups that translate
 * between tag ids and names. Implementations are reached under LOCAL_JNDI_NAME, which
 * TagApplicationManager uses to call copyApplicationFolders.
 */
package com.galroto.ctf.ejb.tag;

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
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TagHelper {
	/**
	 * Portable global JNDI name in java:app scope, in the bean!interface form, so a lookup returns
	 * the local view and can be cast straight to TagHelper.
	 */
	public static final String LOCAL_JNDI_NAME = "java:app/tag/TagHelperBean!com.galroto.ctf.ejb.tag.TagHelper";
	public Tag create(String name, String description, String projectId)
			throws InvalidProjectException, InvalidTagException,
			ObjectAlreadyExistsException, PermissionDeniedException;

	public Iterable<Tag> getTagsForProjectId(String projectId)
			throws InvalidProjectException, PermissionDeniedException;

	public Tag getTagData(String tagId) throws NoSuchObjectException,
			PermissionDeniedException;

	/**
	 * Unlike the single-argument overload, this one finds a tag by name and needs the project id
	 * to scope the name.
	 */
	public Tag getTagData(String projectId, String tagName)
			throws NoSuchObjectException, PermissionDeniedException;

	public void setTag(String tagId, String name, String description,
			int version) throws NoSuchObjectException,
			VersionMismatchException, InvalidTagException,
			ObjectAlreadyExistsException, PermissionDeniedException;

	public void deleteTag(String tagId) throws NoSuchObjectException,
			PermissionDeniedException;

	/**
	 * Its two checked exceptions are exactly the ones TagApplicationManager converts into
	 * SfSystemException.
	 */
	public void copyApplicationFolders(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey) throws PermissionDeniedException,
			InvalidProjectException;

	/**
	 * Adds one tag to many documents and returns the created mappings; setTagDocumentMapping below
	 * instead takes sets on both sides plus a project id.
	 */
	public Set<TagDocumentMapping> createTagDocumentMapping(
			Set<String> documentIds, String tagId)
			throws InvalidTagException, PermissionDeniedException;

	public void setTagDocumentMapping(Set<String> documentIds,
			Set<String> tagIds, String projectId)
			throws InvalidTagException, PermissionDeniedException;

	public Set<String> getTagsForDocument(String documentId)
			throws NoSuchObjectException, PermissionDeniedException;

	public Map<String, List<String>> getTagNamesForDocuments(
			Collection<String> documentIds, String projectId) throws PermissionDeniedException;

	/**
	 * Declares no checked exceptions, unlike the single-document lookups. The document mapping
	 * repository has the same signature and splits document id lists above 1000.
	 */
	public Collection<String> filterDocumentIdsByTagIdsAny(
			Collection<String> documentIds, Collection<String> tagIds);

	public Collection<String> findDocumentIdsByTagName(String tagName, String projectId);

	public void  deleteTagDocumentMappingByDocumentId(String documentId);
    /**
     * Declared without public, yet interface methods are implicitly public, as is
     * deleteAllTagMappingsByTagId below.
     */
    Map<String,Tag>  getTagIdObjectMap(Collection<String> tagIds, String projectId);

	/**
	 * getTagNameIdMap keys by name and needs a project id. getTagIdNameMap and
	 * getValidTagIdNameMap key by id and take none, parallel to the repository's getTagIdNameMap
	 * with its includeDeleted switch.
	 */
	public Map<String, String> getTagNameIdMap(Collection<String> tagNames, String projectId);
	public Map<String, String> getTagIdNameMap(Collection<String> tagId);
	public Map<String, String> getValidTagIdNameMap(Collection<String> tagId);
	public Set<TagArtifactMapping> createTagArtifactMapping(Set<String> artifactIds, String tagId) throws InvalidTagException, PermissionDeniedException; 
	public void setTagArtifactMapping(Set<String> artifactIds, Set<String> tagIds, String projectId) throws InvalidTagException, PermissionDeniedException;
	public Set<String> getTagsForArtifact(String artifactId) throws NoSuchObjectException, PermissionDeniedException;
	/**
	 * Per artifact id, the CtfObject id/name pairs of its tags, the same shape
	 * JPATagArtifactMappingRepository builds.
	 */
	public Map<String, List<ArtifactData.CtfObject>> getTagsForAllArtifacts(String projectId);
	public Map<String, List<String>> findArtifactTagsByMappedTagId(String tagId);

	public Map<String, List<String>> findDocumentTagsByMappedTagId(String tagId);

	void deleteAllTagMappingsByTagId(String tagId);

}
