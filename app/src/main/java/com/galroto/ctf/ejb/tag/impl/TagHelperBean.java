/*
 * Implements tag handling for projects: it creates, reads, updates and deletes tags, copies one
 * project's tags into another, and keeps track of which tags are attached to documents and tracker
 * artifacts. Most work is handed to three repositories, for tags, tag-document links and
 * tag-artifact links. TagValidator checks input before writes, and TransactionService supplies the
 * current user's key passed along with changes. Tag writes and document-link writes first call
 * hasEditPermission on the owning project. Replacing a tag selection compares the old and new id
 * sets and only creates or deletes the links that differ.
 */
package com.galroto.ctf.ejb.tag.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.common.server.tag.domain.TagArtifactMapping;
import com.galroto.ctf.common.server.tag.domain.TagDocumentMapping;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.tag.TagHelper;
import com.galroto.ctf.ejb.tag.domain.TagArtifactMappingRepository;
import com.galroto.ctf.ejb.tag.domain.TagDocumentMappingRepository;
import com.galroto.ctf.ejb.tag.domain.TagRepository;
import com.galroto.ctf.ejb.tag.services.TagValidator;
import com.galroto.ctf.server.tag.jpa.JPATag;
import com.galroto.ctf.server.tag.jpa.JPATagArtifactMapping;
import com.galroto.ctf.server.tag.jpa.JPATagDocumentMapping;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.TagDeleteEvent;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;

@Stateless
public class TagHelperBean implements TagHelper {
    /**
     * Supplies the current user's key, which is passed to the repository when tags are created,
     * updated or deleted and when links are created.
     */
    @Inject
    TransactionService transactionService;
    @Inject
    TagRepository tagRepository;
    @Inject
    TagDocumentMappingRepository tagDocumentMappingRepository;
    @Inject
    TagArtifactMappingRepository tagArtifactMappingRepository;
    /**
     * Called before repository writes in the methods that use it. An exception thrown here ends
     * the call before anything is stored.
     */
    @Inject
    TagValidator validator;
    /**
     * Resolves a document's item path to its project key and loads project data for the edit
     * check.
     */
    @EJB
    CoreService coreService;
    @Inject
    private DocumentService documentService;
    /**
     * Used only for the license check in hasEditPermission.
     */
    @Inject
    private AccessControlService accessControlService;

    /**
     * Runs the edit check, project validation and name/description validation in that order, and
     * writes only after all three pass, so a rejected call stores nothing.
     */
    @Override
    public Tag create(String name, String description, String projectId)
            throws InvalidProjectException, InvalidTagException, ObjectAlreadyExistsException, PermissionDeniedException {
        hasEditPermission(projectId);
        validator.validateProject(projectId);
        validator.validateTagCreate(name, description, projectId);
        String currentUserId = transactionService.getCurrentUserKey();
        return tagRepository.create(name, description, projectId, currentUserId);
    }

    /**
     * Delegates straight to the repository without an edit check, so reading works on locked
     * projects too.
     */
    @Override
    public Iterable<Tag> getTagsForProjectId(String projectId) throws InvalidProjectException, PermissionDeniedException {
        return tagRepository.getTagForProjectId(projectId);
    }

    /**
     * Turns the repository's null for an unknown id into NoSuchObjectException, so setTag and
     * deleteTag can rely on a non-null tag.
     */
    @Override
    public Tag getTagData(String tagId)
            throws NoSuchObjectException, PermissionDeniedException {
        Tag tagObj = tagRepository.getTagById(tagId);
        if (tagObj == null) {
            throw new NoSuchObjectException("tag id : " + tagId);
        }
        return tagObj;
    }

    /**
     * Follows the same rule, turning null into an exception; the message carries both the project
     * id and the tag name.
     */
    @Override
    public Tag getTagData(String projectId, String tagName) throws NoSuchObjectException, PermissionDeniedException {
        Tag tagObj = tagRepository.getTagByName(projectId, tagName);
        if (tagObj == null) {
            throw new NoSuchObjectException("project id: " + projectId + "; tag name : " + tagName);
        }
        return tagObj;
    }

    /**
     * Optimistic locking: the caller's version must equal the stored one. For example, a tag at
     * version 3 updated with version 2 throws VersionMismatchException before any validation or
     * write. The tag is loaded first so that the edit check can use its project id.
     */
    @Override
    public void setTag(String tagId, String name, String description, int version)
            throws NoSuchObjectException, VersionMismatchException, InvalidTagException, ObjectAlreadyExistsException, PermissionDeniedException {
        String currentUserId = transactionService.getCurrentUserKey();

        Tag currentTag = getTagData(tagId);
        hasEditPermission(currentTag.getProjectId());

        if (currentTag.getVersion() != version) {
            throw new VersionMismatchException(tagId);
        }

        validator.validateTagUpdate(currentTag, name, description);

        tagRepository.setTag(currentTag, name, description, version, currentUserId);
    }


    /**
     * Fires the delete event only after the repository delete returns. This method does not itself
     * remove document or artifact links; deleteAllTagMappingsByTagId does that.
     */
    @Override
    public void deleteTag(String tagId) throws NoSuchObjectException, PermissionDeniedException {
        Tag tag = getTagData(tagId);
        hasEditPermission(tag.getProjectId());
        String currentUserId = transactionService.getCurrentUserKey();
        tagRepository.deleteTag(tag, currentUserId);
        TagDeleteEvent.notifyDelete(tag);
    }


    /**
     * Recreates each source-project tag in the target project with the same name and description,
     * then hands CoreUtil a map from each source tag id to its new id. For example, source tag T1
     * recreated as T9 gives {T1=T9}. No links are copied, and no edit check is made on either
     * project.
     */
    @Override
    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws PermissionDeniedException, InvalidProjectException {
        Iterable<Tag> tags = getTagsForProjectId(sourceProjectKey.getGuid());
        String currentUserId = transactionService.getCurrentUserKey();
        final Map tagIdMap = new HashMap<>();
        tags.forEach(sourceTag -> {
            Tag targetTag = tagRepository.create(sourceTag.getName(), sourceTag.getDescription(),
                    targetProjectKey.getGuid(), currentUserId);
            tagIdMap.put(sourceTag.getId(), targetTag.getId());
        });
        CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, tagIdMap);
    }

    /**
     * A null or empty tag set returns an empty set at once, with no edit check and no validation.
     * Otherwise the document's project is found through its item path and checked. If the document
     * or project path cannot be resolved, the NoSuchObjectException is caught and creation goes on
     * without the check.
     */
    @Override
    public Set<TagDocumentMapping> createTagDocumentMapping(Set<String> tagIds, String documentId)
            throws InvalidTagException, PermissionDeniedException {
        Set<TagDocumentMapping> tagDocumentMappings = new HashSet<>();
        if (tagIds!=null && !tagIds.isEmpty()) {
            try {
                ItemPath itemPath = coreService.getItemPath(new DocumentKey(documentId), new UserSessionKey[0]);
                hasEditPermission(coreService.getObjectKey(itemPath.getProjectPath(), new UserSessionKey[0]).getGuid());
            } catch (NoSuchObjectException e) {
            }

            String currentUserId = transactionService.getCurrentUserKey();
            TagDocumentMapping tagDocumentMapping = null;

            // Validates the whole set before the first link is created, so a rejected set creates
            // no links.
            validator.validateTagMapping(tagIds);

            for (String tagId : tagIds) {
                JPATag tag = tagRepository.getTagById(tagId);
                // Ids with no tag row are skipped without error, so the returned set holds only
                // the links actually created.
                if (tag!=null) {
                    tagDocumentMapping = tagDocumentMappingRepository.createTagDocumentMapping(tag, documentId, currentUserId);
                    tagDocumentMappings.add(tagDocumentMapping);
                }
            }
        }
        return tagDocumentMappings;
    }

    /**
     * Replaces a document's tags by comparing sets. existingTagIds is the set the caller says is
     * linked now, and tagIds is the set it wants. For example, existing {a,b} and wanted {b,c}
     * give the common set {b}, so c is linked, a is unlinked and b is left alone. The edit check
     * and its skipped-on-unresolved rule are the same as in createTagDocumentMapping.
     */
    @Override
    public void setTagDocumentMapping(Set<String> existingTagIds, Set<String> tagIds, String documentId)
            throws InvalidTagException, PermissionDeniedException {
        try {
            ItemPath itemPath = coreService.getItemPath(new DocumentKey(documentId), new UserSessionKey[0]);
            hasEditPermission(coreService.getObjectKey(itemPath.getProjectPath(), new UserSessionKey[0]).getGuid());
        } catch (NoSuchObjectException e) {
        }

        String currentUserId = transactionService.getCurrentUserKey();

        // Nulls become empty sets so the list copies below work. For example, wanted null with
        // existing {a} unlinks a.
        if (existingTagIds == null) {
            existingTagIds = new HashSet<>();
        }
        if (tagIds == null) {
            tagIds = new HashSet<>();
        }
        // Uses three working copies because retainAll and removeAll change their list in place:
        // one is narrowed to the common ids, which are then removed from the other two.
        List<String> copyOfUpdatedTagIds = new ArrayList<>(tagIds);
        List<String> commonTagIds = new ArrayList<>(existingTagIds);
        List<String> updatedTagIds = new ArrayList<>(existingTagIds);

        // Only the wanted set is validated; ids in existingTagIds that have no tag row are skipped
        // by the null checks below.
        validator.validateTagMapping(tagIds);

        // map the tags that are newly selected
        commonTagIds.retainAll(copyOfUpdatedTagIds);
        copyOfUpdatedTagIds.removeAll(commonTagIds);
        for (String tagId : copyOfUpdatedTagIds) {
            JPATag tag = tagRepository.getTagById(tagId);
            if(tag!=null) {
                tagDocumentMappingRepository.createTagDocumentMapping(tag,documentId,currentUserId);
            }
        }

        // unmap the tags that are no longer selected
        updatedTagIds.removeAll(commonTagIds);
        for (String tagId : updatedTagIds) {
            JPATag tag = tagRepository.getTagById(tagId);
            if(tag!=null) {
                // Deletion takes the mapping object, so the mapping is first fetched by the tag's
                // id and the document id.
                TagDocumentMapping tagDocumentMapping = tagDocumentMappingRepository.getTagDocumentMapping(tag.getId(), documentId);
                tagDocumentMappingRepository.deleteTagDocumentMapping(tagDocumentMapping);
            }
        }
    }

    /**
     * Collects the ids of the tags linked to the document into a set, so duplicates collapse; a
     * document without links gives an empty set.
     */
    @Override
    public Set<String> getTagsForDocument(String documentId) throws NoSuchObjectException, PermissionDeniedException {
        Iterable<JPATagDocumentMapping> tagDocumentMappings = tagDocumentMappingRepository.getTagDocumentMappingByDocumentId(documentId);
        Set<String> tagIds = new HashSet<>();
        for (JPATagDocumentMapping tagDocumentMapping : tagDocumentMappings) {
            tagIds.add(tagDocumentMapping.getTag().getId());
        }
        return tagIds;
    }

    @Override
    public Map<String, List<String>> getTagNamesForDocuments(Collection<String> documentIds, String projectId)
            throws PermissionDeniedException {
        return tagDocumentMappingRepository.getTagNamesForDocuments(documentIds, projectId);
    }

    @Override
    public Collection<String> filterDocumentIdsByTagIdsAny(Collection<String> documentIds, Collection<String> tagIds) {
        return tagDocumentMappingRepository.filterDocumentIdsByTagIdsAny(documentIds, tagIds);
    }

    @Override
    public Collection<String> findDocumentIdsByTagName(String tagNameSearchTxt, String projectId) {
        return tagDocumentMappingRepository.findDocumentIdsByTagName(tagNameSearchTxt, projectId);
    }

    /**
     * Deletes each link of the document one at a time, with no edit check; a document without
     * links is left as is.
     */
    @Override
    public void deleteTagDocumentMappingByDocumentId(String documentId) {
        Iterable<JPATagDocumentMapping> tagDocumentMappings = tagDocumentMappingRepository.getTagDocumentMappingByDocumentId(documentId);
        for (JPATagDocumentMapping tagDocumentMapping : tagDocumentMappings) {
            tagDocumentMappingRepository.deleteTagDocumentMapping(tagDocumentMapping);
        }
    }

    /**
     * Wraps the repository's JPATag list in IterableAdapter to iterate it as Tag; if two entries
     * share an id, the later one replaces the earlier in the map.
     */
    @Override
    public Map<String, Tag> getTagIdObjectMap(Collection<String> tagIds, String projectId) {
        Iterable<Tag> iterable = new IterableAdapter(tagRepository.findTagsInProjectByIds(tagIds, projectId));
        Map<String, Tag> tagIdMap = new HashMap<>();
        iterable.forEach(tag -> tagIdMap.put(tag.getId(), tag));
        return tagIdMap;
    }

    @Override
    public Map<String, String> getTagNameIdMap(Collection<String> tagNames, String projectId) {
        return tagRepository.findTagIdsInProjectByNames(tagNames, projectId);
    }

    /**
     * Passes allTags=true, so tags the repository counts as invalid are included;
     * getValidTagIdNameMap passes false.
     */
    @Override
    public Map<String, String> getTagIdNameMap(Collection<String> tagIds) {
        return tagRepository.getTagIdNameMap(tagIds, true);
    }

    @Override
    public Map<String, String> getValidTagIdNameMap(Collection<String> tagIds) {
        return tagRepository.getTagIdNameMap(tagIds, false);
    }

    /**
     * Follows the same flow as createTagDocumentMapping without the project edit check: null or
     * empty input returns an empty set, validation comes before any creation, and ids with no tag
     * row are skipped.
     */
    @Override
    public Set<TagArtifactMapping> createTagArtifactMapping(Set<String> tagIds, String artifactId)
            throws InvalidTagException, PermissionDeniedException {
        Set<TagArtifactMapping> tagArtifactMappings = new HashSet<>();
        if (tagIds!=null && !tagIds.isEmpty()) {
            validator.validateTagMapping(tagIds);
            String currentUserId = transactionService.getCurrentUserKey();
            TagArtifactMapping tagArtifactMapping = null;
            for (String tagId : tagIds) {
                JPATag tag = tagRepository.getTagById(tagId);
                if (tag!=null) {
                    tagArtifactMapping = tagArtifactMappingRepository.createTagArtifactMapping(tag, artifactId, currentUserId);
                    tagArtifactMappings.add(tagArtifactMapping);
                }
            }
        }
        return tagArtifactMappings;
    }

    /**
     * Artifact counterpart of setTagDocumentMapping, using the same set comparison. For example,
     * existing {x} and wanted {x,y} creates only y and deletes nothing. No project edit check is
     * made here.
     */
    @Override
    public void setTagArtifactMapping(Set<String> existingTagIds, Set<String> tagIds, String artifactId)
            throws InvalidTagException, PermissionDeniedException {
        String currentUserId = transactionService.getCurrentUserKey();

        if (existingTagIds == null) {
            existingTagIds = new HashSet<>();
        }
        if (tagIds == null) {
            tagIds = new HashSet<>();
        }
        List<String> copyOfUpdatedTagIds = new ArrayList<>(tagIds);
        List<String> commonTagIds = new ArrayList<>(existingTagIds);
        List<String> updatedTagIds = new ArrayList<>(existingTagIds);

        validator.validateTagMapping(tagIds);

        // map the tags that are newly selected
        commonTagIds.retainAll(copyOfUpdatedTagIds);
        copyOfUpdatedTagIds.removeAll(commonTagIds);
        for (String tagId : copyOfUpdatedTagIds) {
            JPATag tag = tagRepository.getTagById(tagId);
            if(tag!=null) {
                tagArtifactMappingRepository.createTagArtifactMapping(tag,artifactId,currentUserId);
            }
        }
        // unmap the tags that are no longer selected
        updatedTagIds.removeAll(commonTagIds);
        for (String tagId : updatedTagIds) {
            JPATag tag = tagRepository.getTagById(tagId);
            if(tag!=null) {
                TagArtifactMapping tagArtifactMapping = tagArtifactMappingRepository.getTagArtifactMapping(tag.getId(), artifactId);
                tagArtifactMappingRepository.deleteTagArtifactMapping(tagArtifactMapping);
            }
        }
    }

    /**
     * Gathers the tag ids of the artifact's links into a set; an artifact without links gives an
     * empty set.
     */
    @Override
    public Set<String> getTagsForArtifact(String artifactId) throws NoSuchObjectException, PermissionDeniedException {
        Iterable<JPATagArtifactMapping> tagArtifactMappings = tagArtifactMappingRepository.getTagArtifactMappingByArtifactId(artifactId);
        Set<String> tagIds = new HashSet<>();
        for (JPATagArtifactMapping tagArtifactMapping : tagArtifactMappings) {
            tagIds.add(tagArtifactMapping.getTag().getId());
        }
        return tagIds;
    }

    @Override
    public Map<String, List<ArtifactData.CtfObject>> getTagsForAllArtifacts(String projectId) {
        return tagArtifactMappingRepository.getTagsForAllArtifacts(projectId);
    }

    /**
     * Checks no user role: it refuses when the license check fails or the project is locked. The
     * project is loaded with an empty session-key array.
     */
    private void hasEditPermission(String projectId) throws PermissionDeniedException {
        ProjectDO projectDO = null;
        try {
            projectDO = coreService.getProjectData(new ProjectKey(projectId), new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            //project is already removed
        }
        // Evaluates the license check first; the lock flag is read only when the license is valid.
        if (!accessControlService.isLicenseValid(new UserSessionKey[0]) || projectDO.getLocked()) {
            throw new PermissionDeniedException("Permission denied");
        }
    }

    @Override
    public Map<String, List<String>> findArtifactTagsByMappedTagId(String tagId) {
        return tagArtifactMappingRepository.findArtifactTagsByMappedTagId(tagId);
    }

    @Override
    public Map<String, List<String>> findDocumentTagsByMappedTagId(String tagId) {
        return tagDocumentMappingRepository.findDocumentTagsByMappedTagId(tagId);
    }

    /**
     * Removes every link of one tag, document links first and then artifact links, one delete per
     * mapping and with no edit check; the tag itself stays.
     */
    @Override
    public void deleteAllTagMappingsByTagId(String tagId) {
        final Iterable<TagDocumentMapping> tagDocumentMappings = tagDocumentMappingRepository.getTagDocumentMappingByTagId(tagId);
        tagDocumentMappings.forEach(tagDocumentMapping -> tagDocumentMappingRepository.deleteTagDocumentMapping(tagDocumentMapping));

        final Iterable<TagArtifactMapping> tagArtifactMappings = tagArtifactMappingRepository.getTagArtifactMappingByTagId(tagId);
        tagArtifactMappings.forEach(tagArtifactMapping -> tagArtifactMappingRepository.deleteTagArtifactMapping(tagArtifactMapping));
    }
}
