/*
 * Local singleton facade for tag work: creating, reading, renaming and deleting tags, mapping tags
 * to documents and artifacts, and bulk id and name lookups. Every business method forwards its
 * arguments to the injected TagHelper and returns what the helper returns, so any validation,
 * storage and declared exceptions come from the helper. The trailing userSessionKey varargs are
 * never forwarded. The class-level interceptors wrap each business call, and because of the
 * REQUIRED transaction attribute each call joins the caller's transaction or starts a new one.
 * After injecting the fields, the container runs the private start(), which registers the tag
 * delete listener with the event service.
 */
package com.galroto.ctf.ejb.tag.services;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.common.server.tag.domain.TagArtifactMapping;
import com.galroto.ctf.common.server.tag.domain.TagDocumentMapping;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.tag.TagHelper;
import com.galroto.ctf.ejb.tag.domain.TagDocumentMappingRepository;
import com.galroto.ctf.ejb.tag.domain.TagRepository;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.tag.listeners.TagDeleteEventListener;
import com.galroto.ctf.tag.service.TagService;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * @see TagService
 */
@Singleton
@Local({TagService.class})
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors({SessionContextInterceptor.class, LicenseInterceptor.class})
@DependsOn( {
        "events-impl.jar#EventServiceImpl",
        "events-impl.jar#Event2ServiceImpl",
        "core.jar#MessagingServiceImpl",
        "core.jar#MonitoringServiceImpl"
})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@RequiredLicenseTypes({LicenseType.ALM, LicenseType.COLLABORATION, LicenseType.TRACKERS})
public class TagServiceImpl extends Service implements TagService {

    // Used only by start() for its two debug messages, each guarded by isDebugEnabled.
    @Inject
    private Logger smLogger;
    @Inject TransactionService transactionService;
    @Inject
    TagRepository tagRepository;
    @Inject
    TagDocumentMappingRepository tagDocumentMappingRepository;
    @Inject
    TagValidator validator;
    @EJB
    private TagHelper tagHelper;
    @EJB
    private Event2Service event2Service;

    // ExcludeClassInterceptors keeps SessionContextInterceptor and LicenseInterceptor from
    // wrapping this lifecycle entry point, which only reruns the private start().
    @ExcludeClassInterceptors
    @Override
    public void start(ServiceMetaData serviceInfo)
            throws SfApplicationException {
        // Delegates to the @PostConstruct start() below.
        start();
    }

    // The container calls this once after all fields are injected and after the singletons named
    // in DependsOn are initialized, so event2Service is ready to accept the listener registration.
    // Concurrency is bean-managed, so no container lock guards this or any other method.
    @PostConstruct
    private void start() {

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Tag Service...");
        }

        // Register a synchronous listener for tag delete events.
        event2Service.registerSynchronousEventListener(
                new TagDeleteEventListener(), 1000, 
                null, new String[] { "tagDeleteEvent" });

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Started Tag Service.");
        }

    }

    public void initialize(ServiceMetaData serviceInfo) {

    }

    @Override
    public void deinitialize(ServiceMetaData serviceInfo)
            throws SfApplicationException {

    }

    // The name is trimmed before the helper sees it, so " Release 1 " is created as "Release 1". A
    // null name throws NullPointerException here, before any helper call. The description and
    // project id pass through untouched.
    public Tag create(String name, String description, String projectId, String... userSessionKey)
            throws InvalidProjectException, InvalidTagException, ObjectAlreadyExistsException,
            PermissionDeniedException {
        return tagHelper.create(name.trim(), description, projectId);
    }

    public Iterable<Tag> getTagsForProjectId(String projectId, String... userSessionKey)
            throws InvalidProjectException, PermissionDeniedException {
        return tagHelper.getTagsForProjectId(projectId);
    }

    public Tag getTagData(String tagId, String... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException {
        return tagHelper.getTagData(tagId);
    }

    // Finds the tag by project and name through the helper's two-argument getTagData overload,
    // whereas getTagData above looks it up by id alone.
    public Tag getTagDataByName(String projectId, String tagName, String... userSessionKey) 
    			throws NoSuchObjectException, PermissionDeniedException {
    	return tagHelper.getTagData(projectId, tagName);
    }
    
    // Name, description and version go to the helper as given; unlike create, the name is not
    // trimmed here.
    public void setTag(String tagId, String name, String description, int version, String... userSessionKey)
            throws NoSuchObjectException, VersionMismatchException, InvalidTagException,
            ObjectAlreadyExistsException, PermissionDeniedException {
        tagHelper.setTag(tagId, name, description, version);
    }

    public void deleteTag(String tagId, String... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException {
        tagHelper.deleteTag(tagId);
    }

    public Set<TagDocumentMapping> createTagDocumentMapping(Set<String> tagIds, String documentId,
            String... userSessionKey) throws InvalidTagException,
            PermissionDeniedException {
    	return tagHelper.createTagDocumentMapping(tagIds, documentId);
    }

    // Hands the helper both the current and the requested tag id sets for the document, in that
    // order. setTagArtifactMapping below follows the same pattern for an artifact.
    public void setTagDocumentMapping(Set<String> existingTagIds, Set<String> tagIds,
            String documentId, String... userSessionKey) throws InvalidTagException,
            PermissionDeniedException {
    	tagHelper.setTagDocumentMapping(existingTagIds, tagIds, documentId);
    }

    public Set<String> getTagsForDocument(String documentId, String... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException {
        return tagHelper.getTagsForDocument(documentId);
    }

    // Makes a single helper call for the whole collection of document ids and returns a map of
    // string keys to lists of tag names.
    public Map<String, List<String>> getTagNamesForDocuments(Collection<String> documentIds, 
            String projectId, String... userSessionKey) throws PermissionDeniedException {
        return tagHelper.getTagNamesForDocuments(documentIds, projectId);
    }

    // None of the bulk lookups from here on declares a checked exception except the artifact
    // mapping methods, so only runtime exceptions from the helper can escape them.
    public Collection<String> filterDocumentIdsByTagIdsAny(Collection<String> documentIds,
            Collection<String> tagIds, String... userSessionKey) {
        return tagHelper.filterDocumentIdsByTagIdsAny(documentIds, tagIds);
    }

    public Collection<String> findDocumentIdsByTagName(String tagNameSearchTxt, String projectId,
            String... userSessionKey) {
        return tagHelper.findDocumentIdsByTagName(tagNameSearchTxt, projectId);
    }

    // Like getTagNameIdMap below, this scopes the lookup with a project id, while getTagIdNameMap
    // and getValidTagIdNameMap pass only the ids.
    public Map<String, Tag> getTagIdObjectMap(Collection<String> tagIds, 
            String projectId, String... userSessionKey) {
        return tagHelper.getTagIdObjectMap(tagIds, projectId);
    }

    public Map<String, String> getTagNameIdMap(Collection<String> tagNames, 
            String projectId, String... userSessionKey) {
        return tagHelper.getTagNameIdMap(tagNames, projectId);
    }

    @Override
    public Map<String, String> getTagIdNameMap(Collection<String> tagIds,
            String... userSessionKey) {
        return tagHelper.getTagIdNameMap(tagIds);
    }

    // This is a separate helper call from getTagIdNameMap above. Both receive only the ids, and
    // which ids count as valid is left to the helper.
    public Map<String, String> getValidTagIdNameMap(Collection<String> tagIds,
            String... userSessionKey) {
        return tagHelper.getValidTagIdNameMap(tagIds);
    }

    // Returns whatever set of mappings the helper creates for the given tag ids on this artifact.
    public Set<TagArtifactMapping> createTagArtifactMapping(Set<String> tagIds, 
            String artifactId, String... userSessionKey) throws InvalidTagException, 
            PermissionDeniedException {
        return tagHelper.createTagArtifactMapping(tagIds, artifactId);
    }

    public void setTagArtifactMapping(Set<String> existingTagIds, Set<String> tagIds,
            String artifactId, String... userSessionKey) throws InvalidTagException, 
            PermissionDeniedException {
        tagHelper.setTagArtifactMapping(existingTagIds, tagIds, artifactId);
    }

    public Set<String> getTagsForArtifact(String artifactId,
            String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
        return tagHelper.getTagsForArtifact(artifactId);
    }

    // Takes no artifact ids, so the helper works from the project id alone. The result maps string
    // keys to lists of ArtifactData.CtfObject.
    public Map<String, List<ArtifactData.CtfObject>> getTagsForAllArtifacts(String projectId,
            String... userSessionKey) {
        return tagHelper.getTagsForAllArtifacts(projectId);
    }

}
