/*
 * Builds an association graph for a set of object ids by walking outward level by level up to a
 * given depth. It merges three sources into one GetAssociationsEntity: generic relationships,
 * artifact parent and child dependencies, and activity associations fetched through eventQHelper.
 * findAssociations drives the levels and calls processTeamForgeAssociations and the two process
 * overloads, which add object summaries and association infos; postProcessResults then fills
 * missing summary fields from loaded domain objects and totals the association count. Two
 * per-request maps keyed by guid, one of ObjectKey and one of ObjectDO, are handed between the
 * helpers so later lookups of an already resolved guid reuse the stored value instead of calling a
 * service again.
 */
package com.galroto.ctf.rest.foundation.controller.associations;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.rest.exceptions.TfSystemExceptionMapper;
import com.galroto.ctf.rest.foundation.controller.AssociationController;
import com.galroto.ctf.rest.foundation.controller.AssociationsController;
import com.galroto.ctf.rest.foundation.controller.FoundationController;
import com.galroto.ctf.rest.foundation.entities.AssociationInfoEntity;
import com.galroto.ctf.rest.foundation.entities.AssociationsEntity;
import com.galroto.ctf.rest.foundation.entities.GetAssociationsEntity;
import com.galroto.ctf.rest.foundation.entities.ObjectSummaryEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Extends FoundationController, whose coreService, checkPermission and getProjectPath are used
 * throughout for key resolution, object loading and access checks.
 */
public class AssociationControllerBase extends FoundationController {
    /**
     * Creates the activity client builder and adds activity associations to the result;
     * findAssociations asks it for a builder lazily, at most once per call while it keeps working.
     */
    @Inject
    protected EventQHelper eventQHelper;

    /**
     * Turns relationship and dependency rows into summary and info entities, decides which
     * associated ids are excluded, and maps type names to icons.
     */
    @Inject
    protected AssociationsUtil associationsUtil;
    
    /**
     * RelationshipService provides the generic associations.
     */
    @Inject
    protected RelationshipService relationshipService;

    /**
     * TrackerService handles the services related to the artifacts and
     * individual trackers.
     */
    @Inject
    protected com.galroto.ctf.tracker.service.TrackerService trackerService;

    /**
     * DocumentService handles the services related to the documents.
     */
    @Inject
    protected DocumentService docService;

    /**
     * ScmService handles the services related to the SCM and repositories.
     */
    @Inject
    protected ScmService scmService;

    /**
     * Collects the associations of the given ids level by level, up to the
     * given depth.
     */
    protected GetAssociationsEntity findAssociations(Collection<String> ids,
            boolean includeTfAssociations, boolean includeEvents,
            boolean includeDependencies, boolean includePhantoms, int depth,
            int limit, int timeout, UserDO userDO, UserSessionKey sessionKey)
            throws SfApplicationException {
        // Failures of the activity service are collected here instead of being thrown, so the
        // request still returns the relationship data; they are attached to the result only when
        // at least one was recorded.
        Collection<ErrorEntity> ignoredErrors = new ArrayList<ErrorEntity>();

        GetAssociationsEntity result = new GetAssociationsEntity(null, null,
                null, null);

        // Cache of guid to ObjectKey shared with processTeamForgeAssociations and
        // postProcessResults, so an id resolved at one level is not resolved again later in the
        // same call.
        Map<String, ObjectKey> tfKeys = new HashMap<String, ObjectKey>();
        // Ids whose activity summary reports them as deleted; such ids are never passed to
        // getObjectKey when they come up at a later level, so they get no relationship lookup.
        Collection<String> deletedTfIds = new ArrayList<String>();

        // Turns false once the builder cannot be created or a call through it throws; every later
        // id in the same request then skips the activity lookup.
        boolean isEventQAvailable = true;
        Invocation.Builder clientBuilder = null;

        // fetchedIds holds the summary ids already expanded, and previousLevelIds holds the ids of
        // the level just finished, so links pointing back one level are not queued again.
        int currentLevel = 0;
        Collection<String> fetchedIds = new ArrayList<String>();
        Collection<String> currentLevelIds = new ArrayList<String>();
        currentLevelIds.addAll(ids);
        Collection<String> previousLevelIds = new ArrayList<String>();
        // Built lazily, and only when an id fails to resolve, because building it needs a service
        // call for the prefix list.
        String ctfObjectIdPattern = null;

        // Level 0 is the given ids, so depth 1 expands two levels (0 and 1); the loop also ends
        // early when a level finds no new neighbours.
        while (currentLevel <= depth && currentLevelIds != null
                && !currentLevelIds.isEmpty()) {
            // Maps an id as it appeared in this level to the id its summary is stored under; used
            // after the level to rewrite the level list.
            Map<String, String> convertedIds = new HashMap<String, String>();
            Collection<String> nextLevelIds = new ArrayList<String>();

            for (String levelId : currentLevelIds) {
                String originId = levelId;
                
                // Only level-0 ids come from the caller and may use the
                // "repository:<repoId>:<revision>" form; ids at deeper levels are taken from
                // stored summaries.
                if ( currentLevel == 0 ) {
                    String resolvedId = resolveTeamForgeObjectId(originId, sessionKey);
                    if ( !resolvedId.equals(originId) ) {
                        convertedIds.put(originId, resolvedId);
                        originId = resolvedId;
                    }
                }

                // An id reached through two different neighbours is expanded only once.
                if (fetchedIds.contains(originId)) {
                    // when we already fetched the object id, skip this id
                    continue;
                }
                
                ObjectKey originKey = null;
                if ( !deletedTfIds.contains(originId) ) {
                    try {
                        // Resolves through the tfKeys cache and falls back to coreService, which
                        // throws for ids it does not know.
                        originKey = getObjectKey(originId, tfKeys, sessionKey, true);
                    } catch (NoSuchObjectException e) {
                        if ( ctfObjectIdPattern == null ) {
                            ctfObjectIdPattern = buildCtfIdPattern(sessionKey);
                        }
                        // An unknown id that has the shape of a known prefix followed by digits
                        // aborts the whole request; any other unknown id carries on with a null
                        // key and can only gain associations through the activity service.
                        if ( Pattern.matches(ctfObjectIdPattern.toString(), originId) ) {
                            // forward only ctf object id related exceptions
                            throw e;
                        }
                    }
                }
                // A null key means the id is handled as an external id for the rest of this
                // iteration.
                boolean isOriginTeamForgeId = (originKey != null);

                ObjectSummaryEntity originSummaryEntity = null;

                // Relationship and dependency associations need a resolved key; without
                // includeTfAssociations they are skipped even for resolved ids.
                if (isOriginTeamForgeId && includeTfAssociations) {
                    processTeamForgeAssociations(originId, includeDependencies,
                            limit, result, tfKeys, userDO, sessionKey);
                }

                if (includeEvents) {
                    // Activities are fetched for unresolved ids and for artifacts and commits
                    // only; other resolved types skip the activity service.
                    boolean getActivities = originKey == null
                            || originKey instanceof ArtifactKey
                            || originKey instanceof CommitKey;
                    
                    if (getActivities) {
                        // The builder is created once and reused for every later id; a null
                        // builder marks the service as unavailable for the rest of the call.
                        if (isEventQAvailable && clientBuilder == null) {
                            clientBuilder = eventQHelper.getEventQClientBuilder(
                                    timeout, userDO, sessionKey);
                            isEventQAvailable = clientBuilder != null;
                        }

                        if (clientBuilder != null) {
                            int currentAsscCount = 0;
                            // limit zero or below means no limit; otherwise only the remaining
                            // budget is requested, e.g. limit 10 with 4 generic associations
                            // already stored asks for 6.
                            if (limit > 0) {
                                currentAsscCount = result
                                        .getCurrentNumberOfGenericAssociations(originId);
                            }

                            if (limit <= 0 || currentAsscCount < limit) {
                                try {
                                    originSummaryEntity = eventQHelper
                                            .includeAssociations(result,
                                                    clientBuilder, originId,
                                                    limit - currentAsscCount,
                                                    includePhantoms);
                                } catch (RuntimeException re) {

                                    // Dropping the builder after one runtime failure keeps every
                                    // later id from waiting on the same failing service.
                                    clientBuilder = null;
                                    isEventQAvailable = false;

                                    ErrorEntity ee = getErrorEntityForEventQ(re);
                                    if (ee != null) {
                                        ignoredErrors.add(ee);
                                    }
                                }

                                // For an external id, the activity summary may carry an internal
                                // id from getTeamForgeId; that internal object's relationships are
                                // then added as well.
                                if (!isOriginTeamForgeId) {
                                    if (originSummaryEntity == null) {
                                        originSummaryEntity = result
                                                .getSummaryById(originId,
                                                        false, true);
                                    }

                                    if (includeTfAssociations
                                            && originSummaryEntity != null
                                            && !StringUtil
                                                    .isEmpty(originSummaryEntity
                                                            .getTeamForgeId())) {
                                        Boolean isDeleted = originSummaryEntity
                                                .isDeleted();
                                        // A summary marked deleted only records its internal id in
                                        // deletedTfIds, so when that id appears at a later level
                                        // it skips key resolution and the relationship lookup.
                                        if (isDeleted != null && isDeleted) {
                                            if (!deletedTfIds
                                                    .contains(originSummaryEntity
                                                            .getTeamForgeId())) {
                                                deletedTfIds
                                                        .add(originSummaryEntity
                                                                .getTeamForgeId());
                                            }
                                        } else {
                                            // The budget is counted again against the summary's
                                            // own id, because associations are stored under that
                                            // id and not under originId.
                                            currentAsscCount = 0;
                                            if (limit > 0) {
                                                currentAsscCount = result
                                                        .getCurrentNumberOfGenericAssociations(originSummaryEntity
                                                                .getId());
                                            }
                                            if (limit <= 0
                                                    || currentAsscCount < limit) {
                                                // The remaining budget is passed on, e.g. limit 10
                                                // with 7 stored gives processTeamForgeAssociations a
                                                // limit of 3.
                                                processTeamForgeAssociations(
                                                        originSummaryEntity
                                                                .getTeamForgeId(),
                                                        includeDependencies,
                                                        limit - currentAsscCount,
                                                        result, tfKeys,
                                                        userDO, sessionKey);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (originSummaryEntity == null) {
                    // Looked up again here because the relationship step may have stored a summary
                    // for this id even when no activity lookup ran.
                    originSummaryEntity = result.getSummaryById(originId, true,
                            true);
                }

                if (originSummaryEntity != null) {
                    String asscsKey = originSummaryEntity.getId();
                    // The stored summary id can differ from the id being expanded, for example a
                    // resolved commit id; recording the pair lets the level list show the stored
                    // id.
                    if (!originId.equals(asscsKey)) {
                        convertedIds.put(originId, asscsKey);
                    }

                    // The stored id is marked, so a later level that reaches the same object under
                    // that id skips it.
                    fetchedIds.add(asscsKey);

                    Collection<String> associatedToIds = result
                            .getAssociatedToIds(asscsKey);
                    // Neighbours already in the previous, current or next level are not queued;
                    // ids two levels back are caught by the fetchedIds check instead.
                    for (String associatedToId : associatedToIds) {
                        if (!previousLevelIds.contains(associatedToId)
                                && !currentLevelIds.contains(associatedToId)
                                && !nextLevelIds.contains(associatedToId)) {
                            nextLevelIds.add(associatedToId);
                        }
                    }
                } else {
                    // the root object is not found -> still, we add it to the
                    // result
                    if (currentLevel == 0) {
                        ObjectSummaryEntity rootEntity = null;
                        if (isOriginTeamForgeId) {
                            rootEntity = new ObjectSummaryEntity(originId,
                                    null, null, null, null, null, -1, null,
                                    null, null, null, null,
                                    false, null);
                            // Setting the internal id lets postProcessResults fill the
                            // placeholder's title, dates, links and edit flag from the loaded
                            // object.
                            rootEntity.setTeamForgeId(originId);
                        }
                        if (rootEntity != null) {
                            result.getObjectSummaries().put(originId,
                                    rootEntity);
                        }
                    }
                }
            }

            // previousLevelIds now refers to the same list as currentLevelIds, so the rewrite
            // below also changes the list kept for the next round's back-link check.
            previousLevelIds = currentLevelIds;

            // replace all converted ids with the ids of the fetched entities
            for (Map.Entry<String, String> convertedId : convertedIds.entrySet()) {
                if (previousLevelIds.contains(convertedId.getKey())) {
                    // A converted id is removed and its stored id appended, e.g.
                    // "repository:r1:42" in level "0" is replaced by the commit's guid, which
                    // moves to the end of the list.
                    if (previousLevelIds.remove(convertedId.getKey())) {
                        previousLevelIds.add(convertedId.getValue());
                    }
                }
            }

            Map<String, String[]> levels = result.getLevels();
            // Levels are keyed by their number as text, "0", "1" and so on.
            levels.put(Integer.toString(currentLevel),
                    previousLevelIds.toArray(new String[0]));

            currentLevel++;
            currentLevelIds = nextLevelIds;
        }

        Map<String, String[]> levels = result.getLevels();
        // The level the loop stopped at is also recorded: it is empty when the walk ran out of
        // neighbours, or holds the unexpanded ids found at the last level when depth was reached;
        // with depth 1 that is level "2".
        levels.put(
                Integer.toString(currentLevel),
                (currentLevelIds == null || currentLevelIds.isEmpty()) ? new String[0]
                        : currentLevelIds.toArray(new String[0]));

        // Post-processing needs the key cache built by the relationship step, so it runs only
        // together with it.
        if (includeTfAssociations) {
            postProcessResults(result, tfKeys, userDO, sessionKey);
        }
        if (ignoredErrors != null && !ignoredErrors.isEmpty()) {
            result.setErrors(ignoredErrors);
        }

        // The self link repeats the request options; the ids are the ones originally given, not
        // the resolved ones.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("depth", depth);
        params.put("includeDependencies", includeDependencies);
        params.put("includeEvents", includeEvents);
        params.put("includePhantoms", includePhantoms);
        params.put("limit", limit);
        params.put("timeout", timeout);

        result.getLinks().addSelf(
                getAssociationsLink(ids.toArray(new String[0]), params));

        return result;
    }

    /**
     * Builds a regular expression from the object type prefixes known to the session. The prefixes
     * are joined with '|' in a group, and a digit group follows it.
     */
    private String buildCtfIdPattern(UserSessionKey sessionKey) {
        // The prefixes come from coreService for the current session, e.g. prefixes "a" and "b"
        // give "a|b" before wrapping.
        StringBuilder patternBuilder = new StringBuilder();
        for (Object prefixObj : coreService
                .getObjectTypePrefixList(new UserSessionKey[] { sessionKey })) {
            String prefixStr = prefixObj.toString();
            if (patternBuilder.length() > 0) {
                patternBuilder.append('|');
            }
            patternBuilder.append(prefixStr);
        }
        // Wrapping only happens when at least one prefix exists; "a|b" becomes "(a|b)(\d+)", which
        // Pattern.matches applies to the whole id, so "b17" matches and "b17x" does not.
        if (patternBuilder.length() > 0) {
            patternBuilder.insert(0, '(').append(")(\\d+)");
        }
        return patternBuilder.toString();
    }

    /**
     * Checks access, lists generic relationships up to limit and adds each accepted row; for
     * artifacts it can also add parent and child dependencies. Returns true when at least one row
     * was recorded. Unknown ids throw NoSuchObjectException from getObjectKey, and a failed
     * permission check throws before anything is added.
     */
    protected boolean processTeamForgeAssociations(String originId,
            boolean includeDependencies, int limit,
            GetAssociationsEntity result, Map<String, ObjectKey> objectKeys,
            UserDO userDO, UserSessionKey sessionKey)
            throws SfApplicationException {
        boolean hasAssociations = false;
        ObjectKey originKey = getObjectKey(originId, objectKeys, sessionKey,
                true);

        // The permission check runs inside this call, so a denied object propagates
        // SfApplicationException out of findAssociations.
        GenericRelationshipList rmiList = getGenericRelationshipList(originKey,
                limit, userDO, sessionKey);

        for (Object obj : rmiList) {
            GenericRelationshipRow rmiRow = (GenericRelationshipRow) obj;
            // Rows whose other end is excluded return false; they cache no keys and do not count
            // as associations.
            if (process(originId, rmiRow, result)) {
                // Caching both ends lets the next level and postProcessResults resolve the related
                // objects without another coreService call.
                cacheObjectKey(objectKeys, rmiRow.getOriginId());
                cacheObjectKey(objectKeys, rmiRow.getTargetId());

                hasAssociations = true;
            }
        }

        if (includeDependencies) {
            boolean isArtfId = AssociationsUtil.isTfArtifactId(originId);
            if (isArtfId) {
                // The id must both look like an artifact id and have resolved to an ArtifactKey
                // before dependency lists are requested.
                boolean canFetchDependencies = originKey instanceof ArtifactKey;
                if (canFetchDependencies) {
                    boolean addTrackerIcon = true;

                    ArtifactKey artfKey = (ArtifactKey) originKey;
                    // Rows here have this artifact as their target, so they hold its parents.
                    ArtifactDependencyList depRmiList = trackerService
                            .getParentDependencyList(artfKey, addTrackerIcon,
                                    new UserSessionKey[] { sessionKey });

                    for (Object depRow : depRmiList) {
                        ArtifactDependencyRow rmiRow = (ArtifactDependencyRow) depRow;

                        // Dependency rows set hasAssociations even when process skips them for
                        // lack of view permission.
                        process(originId, rmiRow, result);
                        cacheObjectKey(objectKeys, rmiRow.getOriginId());
                        cacheObjectKey(objectKeys, rmiRow.getTargetId());

                        hasAssociations = true;
                    }

                    // The child list has this artifact as its origin, so each row's target is one
                    // of its children.
                    depRmiList = trackerService.getChildDependencyList(artfKey,
                            addTrackerIcon, false,
                            new UserSessionKey[] { sessionKey });
                    for (Object depRow : depRmiList) {
                        ArtifactDependencyRow rmiRow = (ArtifactDependencyRow) depRow;

                        process(originId, rmiRow, result);
                        cacheObjectKey(objectKeys, rmiRow.getOriginId());
                        cacheObjectKey(objectKeys, rmiRow.getTargetId());

                        hasAssociations = true;
                    }
                }
            }
        }

        return hasAssociations;
    }

    /**
     * The first key stored for a guid is kept; later keys for the same guid are ignored.
     */
    private void cacheObjectKey(Map<String, ObjectKey> objectKeys,
            ObjectKey objKey) {
        String objectKeyString = objKey.getGuid();

        if (!objectKeys.containsKey(objectKeyString)) {
            objectKeys.put(objectKeyString, objKey);
        }
    }

    /**
     * Global pluggable components use verifyPluggableObjectPermission instead of the object-type
     * check, and postProcessResults never marks them editable.
     */
    protected boolean isGlobalComponent(ObjectKey key) {
        return key instanceof GlobalPlugComponentKey;
    }

    protected void verifyPluggableObjectPermission(
            GlobalPlugComponentKey plugObjectKey, UserDO userDO,
            UserSessionKey sessionKey) throws SfApplicationException {
        // The guid must contain an underscore; the part between the first and second underscore is
        // used as the link id, e.g. "x_5_y" gives "5".
        String[] splitObjectId = plugObjectKey.getGuid().split("_");
        if (splitObjectId != null) {
            PluggableService pluggableService = ServiceUtil.getPluggableService();
            String projectId = pluggableService.getProjectIdByLinkId(
                    splitObjectId[1], new UserSessionKey[] { sessionKey });
            ProjectPath prjPath = getProjectPath(projectId, sessionKey);

            // Access comes down to view permission on the project that owns the link.
            checkPermission(userDO.getUsername(),
                    ProjectType.CATEGORY_VIEW.VIEW, prjPath, sessionKey);
        } else {
            throw new NoSuchObjectException(plugObjectKey.getGuid());
        }
    }

    /**
     * Super users skip every check. Document reviews are checked against their document, planning
     * folders against their project's tracker application folder, and all other keys by looking
     * the operation up on their object type and checking it on the object's path. Denial surfaces
     * as SfApplicationException from checkPermission.
     */
    protected void verifyPermissionForAssociation(ObjectKey objectKey,
            String permissionName, UserDO userDO, UserSessionKey sessionKey)
            throws SfApplicationException {
        if (!userDO.getIsSuperUser()) {
            if (objectKey instanceof DocumentReviewKey) {
                verifyDocumentReviewObjectPermission(
                        (DocumentReviewKey) objectKey, permissionName, userDO,
                        sessionKey);
            } else if (objectKey instanceof PlanningFolderKey) {
                verifyPlanningFolderObjectPermission(
                        (PlanningFolderKey) objectKey, permissionName, userDO,
                        sessionKey);
            } else {
                // permissionName has the form "category.operation", as in "view.view" and
                // "edit.edit".
                String actualPermissionName = getActualPermissionName(
                        objectKey, permissionName);
                // An unknown operation name for this type throws NoSuchOperationException, which
                // postProcessResults treats as not editable.
                Operation operationType = objectKey.getObjectType()
                        .findOperationByName(actualPermissionName);
                Path objectPath = coreService.getObjectPath(objectKey,
                        new UserSessionKey[] { sessionKey });

                checkPermission(userDO.getUsername(), operationType,
                        objectPath, sessionKey);
            }
        }
    }

    private String getActualPermissionName(ObjectKey objKey,
            String permissionName) {
        String usePermissionName = permissionName;
        // Pages have no "edit.edit" operation of their own, so that name is replaced by the page
        // edit category and operation names joined with a dot.
        if ((objKey instanceof PageKey)
                && StringUtil.isEqual(permissionName, "edit.edit")) {
            usePermissionName = PageType.CATEGORY_EDIT.getName()
                    + "."
                    + PageType.CATEGORY_EDIT.EDIT_PAGE.getName();
        }
        return usePermissionName;
    }
    
    private void verifyDocumentReviewObjectPermission(
            DocumentReviewKey docReviewKey, String permission, UserDO userDO,
            UserSessionKey sessionKey) throws SfApplicationException {
        // This local variable shadows the injected docService field for the rest of the method.
        DocumentService docService = ServiceUtil.getDocumentService();
        // A review has no path of its own, so the check goes review, then document version, then
        // document, and uses that document's type and path.
        DocumentReviewDO docReviewDo = docService.getDocumentReviewData(
                docReviewKey, new UserSessionKey[] { sessionKey });
        DocumentDO docDo = docService.getDocumentData(
                docReviewDo.getDocumentVersionKey(),
                new UserSessionKey[] { sessionKey });

        checkPermission(userDO.getUsername(), docDo.getType()
                .findOperationByName(permission), docDo.getPath(), sessionKey);
    }

    private void verifyPlanningFolderObjectPermission(
            PlanningFolderKey pfKey, String permission, UserDO userDO,
            UserSessionKey sessionKey) throws SfApplicationException {
        PlanningFolderService pfService = ServiceUtil.getPlanningFolderService();
        PlanningFolderDO pfDo = pfService.getPlanningFolderData(pfKey,
                new UserSessionKey[] { sessionKey });
        // Planning folders are checked against the application folder of the owning project, using
        // the operation named on the tracker application folder type.
        ProjectPath prjPath = coreService.getProjectPath(pfDo.getProjectId(),
                new UserSessionKey[] { sessionKey });
        FolderPath appFolder = TrackerApplication.getApplicationFolder(prjPath);
        ObjectType objType = TrackerAppFolderType.getType();
        Operation op = objType.findOperationByName(permission);

        checkPermission(userDO.getUsername(), prjPath, op, appFolder, sessionKey);
    }

    private GenericRelationshipList getGenericRelationshipList(
            ObjectKey objKey, int limit, UserDO userDO,
            UserSessionKey sessionKey) throws SfApplicationException {
        // Global components and all other keys take different permission paths; either failure
        // throws before the relationship service is called.
        if (objKey instanceof GlobalPlugComponentKey) {
            verifyPluggableObjectPermission((GlobalPlugComponentKey) objKey,
                    userDO, sessionKey);
        } else {
            verifyPermissionForAssociation(objKey, "view.view", userDO,
                    sessionKey);
        }

        // limit is passed through unchanged, so zero or below follows whatever the relationship
        // service does with it.
        return relationshipService.listGenericRelationships(objKey, limit,
                new UserSessionKey[] { sessionKey });
    }

    /**
     * Records one generic relationship row for forObjectId. Returns false only when the end
     * opposite forObjectId is excluded; otherwise it creates or updates summaries for both ends
     * and stores the association info under forObjectId. It returns true even when forObjectId
     * matches neither end, in which case no info is stored.
     */
    private boolean process(String forObjectId, GenericRelationshipRow rmiRow,
            GetAssociationsEntity result) {
        ObjectKey originId = rmiRow.getOriginId();
        String originIdStr = originId.getGuid();
        ObjectKey targetId = rmiRow.getTargetId();
        String targetIdStr = targetId.getGuid();

        // Exclusion is tested only on the end that is not forObjectId, so the object being
        // expanded is never excluded by its own id.
        if (originIdStr.equals(forObjectId)
                && associationsUtil.isAssociationExcluded(targetIdStr)) {
            return false;
        } else if (targetIdStr.equals(forObjectId)
                && associationsUtil.isAssociationExcluded(originIdStr)) {
            return false;
        }

        ObjectSummaryEntity originSummary = result.getSummaryById(originIdStr,
                true, false);

        if (originSummary == null) {
            // Called with false for the origin end and true for the target end; existing summaries
            // are updated from the row instead.
            originSummary = associationsUtil.toObjectSummaryEntity(rmiRow, false);
            result.getObjectSummaries().put(originIdStr, originSummary);
        } else {
            originSummary.update(rmiRow);
        }

        ObjectSummaryEntity targetSummary = result.getSummaryById(targetIdStr,
                true, false);

        if (targetSummary == null) {
            targetSummary = associationsUtil.toObjectSummaryEntity(rmiRow, true);
            result.getObjectSummaries().put(targetIdStr, targetSummary);
        } else {
            targetSummary.update(rmiRow);
        }

        AssociationInfoEntity info = null;
        AssociationsEntity associations = null;

        if (forObjectId.equals(originIdStr)) {
            associations = result.supplyAssociationsEntity(originIdStr);
            info = associationsUtil.toAssociationInfoEntity(rmiRow);
            // Seen from the origin, the info is always written and replaces any earlier entry for
            // the target.
            associations.getGenericAssociations().put(targetIdStr, info);
        } else if (forObjectId.equals(targetIdStr)) {
            associations = result.supplyAssociationsEntity(targetIdStr);

            // Seen from the target, an existing entry is kept, so the first row found for a pair
            // wins.
            if (!associations.getGenericAssociations().containsKey(originIdStr)) {
                info = associationsUtil.toAssociationInfoEntity(rmiRow);
                associations.getGenericAssociations().put(originIdStr, info);
            }
        }

        return true;
    }

    /**
     * Records one dependency row in which the origin is the parent and the target the child. Rows
     * without view permission are ignored entirely. The parent gains a child association when
     * forObjectId is the parent, and the child gains a parent association when forObjectId is the
     * child; an existing entry for the pair is kept.
     */
    private void process(String forObjectId, ArtifactDependencyRow rmiRow,
            GetAssociationsEntity result) {
        if (rmiRow.getHasViewPermission()) {
            ObjectKey parentId = rmiRow.getOriginId();
            String parentIdStr = parentId.getGuid();

            // True when expanding from the parent; the flag is passed to the child's summary, and
            // its negation to the parent's, so the two ends are filled differently.
            boolean isDetailsForChild = StringUtil.isEqual(forObjectId,
                    parentIdStr);

            ObjectSummaryEntity parentSummary = result.getSummaryById(
                    parentIdStr, true, false);

            if (parentSummary == null) {
                parentSummary = associationsUtil.toObjectSummaryEntity(rmiRow,
                        false, !isDetailsForChild);
                result.getObjectSummaries().put(parentIdStr, parentSummary);
            } else {
                parentSummary.update(rmiRow, !isDetailsForChild);
            }

            ObjectKey childId = rmiRow.getTargetId();
            String childIdStr = childId.getGuid();
            ObjectSummaryEntity childSummary = result.getSummaryById(
                    childIdStr, true, false);

            if (childSummary == null) {
                childSummary = associationsUtil.toObjectSummaryEntity(rmiRow,
                        true, isDetailsForChild);
                result.getObjectSummaries().put(childIdStr, childSummary);
            } else {
                childSummary.update(rmiRow, isDetailsForChild);
            }

            // The stored summary ids are used from here on, because they can differ from the raw
            // guids and associations are keyed by them.
            parentIdStr = parentSummary.getId();
            childIdStr = childSummary.getId();
            AssociationsEntity associations = null;

            if (parentIdStr.equals(forObjectId)) {
                associations = result.supplyAssociationsEntity(parentIdStr);
                if (!associations.getChildAssociations().containsKey(childIdStr)) {
                    AssociationInfoEntity info = associationsUtil
                            .toAssociationInfoEntity(rmiRow, true);
                    associations.getChildAssociations()
                            .put(childIdStr, info);
                }
            }

            if (childIdStr.equals(forObjectId)) {
                associations = result.supplyAssociationsEntity(childIdStr);
                if (!associations.getParentAssociations()
                        .containsKey(parentIdStr)) {
                    AssociationInfoEntity info = associationsUtil
                            .toAssociationInfoEntity(rmiRow, false);
                    associations.getParentAssociations().put(parentIdStr, info);
                }
            }
        }
    }

    /**
     * Fills empty summary fields for every entity that has a getTeamForgeId value, using the
     * loaded domain object where possible and the first association info otherwise. It adds icon
     * and remoteUrl links, sets the edit flag and totals the associations. Entities that are
     * deleted or no longer resolve are left as they are.
     */
    private void postProcessResults(GetAssociationsEntity result,
            Map<String, ObjectKey> tfObjKeys, UserDO userDO,
            UserSessionKey sessionKey) throws SfApplicationException {
        // Per-call cache of loaded domain objects by guid, shared with getIcon and getTypeName so
        // one object is loaded at most once while it stays cached.
        Map<String, ObjectDO> tfObjLookup = new HashMap<String, ObjectDO>();

        for (ObjectSummaryEntity entity : result.getObjectSummaries().values()) {
            String tfIdStr = entity.getTeamForgeId();

            if (!StringUtil.isEmpty(tfIdStr)) {
                // A null deleted flag counts as not deleted.
                boolean isDeleted = entity.isDeleted() != null
                        && (boolean) entity.isDeleted();

                ObjectKey objKey = null;
                if (!isDeleted) {
                    try {
                        objKey = getObjectKey(tfIdStr, tfObjKeys, sessionKey,
                                true);
                    } catch (NoSuchObjectException e) {
                        // ignore
                    }
                }

                if (objKey == null) {
                    continue;
                }

                if (StringUtil.isEmpty(entity.getObjectType())) {
                    String objType = objKey.getObjectType().getObjectTypeName();
                    entity.setObjectType(objType);
                }

                if (StringUtil.isEmpty(entity.getObjectTypeSourceName())) {
                    String objTypeSourceName = getTypeName(objKey, tfObjLookup,
                            userDO, sessionKey);
                    entity.setObjectTypeSourceName(objTypeSourceName);
                }

                // Loaded lazily by whichever field is missing first, then reused for the remaining
                // fields of the same entity.
                ObjectDO objDo = null;

                if (StringUtil.isEmpty(entity.getStatus())
                        || StringUtil.isEmpty(entity.getStatusClass())) {
                    if (objDo == null) {
                        objDo = getObjectDo(objKey, tfObjLookup, sessionKey,
                                true);
                    }

                    if (objDo instanceof ArtifactDO) {
                        ArtifactDO artf = (ArtifactDO) objDo;
                        entity.setStatus(artf.getStatus());
                        entity.setStatusClass(artf.getStatusClass());
                    }
                }

                // Priority is kept in the custom data as text, e.g. priority 2 becomes "2".
                if (objKey instanceof ArtifactKey
                        && !entity.getCustomData().containsKey("priority")) {
                    if (objDo == null) {
                        objDo = getObjectDo(objKey, tfObjLookup, sessionKey,
                                true);
                    }

                    if (objDo instanceof ArtifactDO) {
                        ArtifactDO artf = (ArtifactDO) objDo;
                        entity.getCustomData().put("priority",
                                Integer.toString(artf.getPriority()));
                    }
                }

                if (StringUtil.isEmpty(entity.getDescription())) {
                    if (objDo == null) {
                        objDo = getObjectDo(objKey, tfObjLookup, sessionKey,
                                true);
                    }

                    if (objDo instanceof ArtifactDO) {
                        ArtifactDO artf = (ArtifactDO) objDo;
                        entity.setDescription(artf.getDescription());
                    } else if (objDo instanceof CommitDO) {
                        CommitDO cmmt = (CommitDO) objDo;
                        entity.setDescription(cmmt.getCommitMessage());
                    }
                }

                if (StringUtil.isEmpty(entity.getCreatedByFullName())) {
                    if (objDo == null) {
                        objDo = getObjectDo(objKey, tfObjLookup, sessionKey,
                                true);
                    }

                    if (objDo instanceof CommitDO) {
                        CommitDO cmmt = (CommitDO) objDo;
                        entity.setCreatedByFullName(cmmt.getCreatedByFullname());
                    }
                }

                if (StringUtil.isEmpty(entity.getRemoteId())) {
                    if (objDo == null) {
                        objDo = getObjectDo(objKey, tfObjLookup, sessionKey,
                                true);
                    }

                    if (objDo instanceof CommitDO) {
                        CommitDO cmmt = (CommitDO) objDo;
                        // Takes the version of the last file in the commit's file list; a commit
                        // without files leaves the remote id null.
                        String revision = null;
                        // the version of the last file is used as revision
                        for (Iterator i = cmmt.getFiles().iterator(); i
                                .hasNext();) {
                            ScmFileRow file = (ScmFileRow) i.next();
                            revision = file.getVersion();

                        }
                        entity.setRemoteId(revision);
                    }
                }

                if (StringUtil.isEmpty(entity.getTitle())
                        || StringUtil.isEmpty(entity.getCreatedBy())
                        || entity.getCreatedDate() == null
                        || entity.getLastModifiedDate() == null
                        || entity.getVersion() <= 0
                        || StringUtil.isEmpty(entity.getPath())) {
                    if (objDo == null) {
                        objDo = getObjectDo(objKey, tfObjLookup, sessionKey,
                                true);
                    }

                    // objDo is null when getObjectDo has no loader for the key type or the service
                    // returned nothing; the first association info found for the id is then used
                    // instead.
                    if (objDo != null) {
                        if (StringUtil.isEmpty(entity.getTitle())) {
                            String title = null;
                            if (objDo instanceof ItemDO) {
                                title = ((ItemDO) objDo).getTitle();
                            } else if (objDo instanceof FolderDO) {
                                title = ((FolderDO) objDo).getTitle();
                            }

                            entity.setTitle(title);
                        }

                        if (StringUtil.isEmpty(entity.getCreatedBy())) {
                            entity.setCreatedBy(objDo.getCreatedBy());
                        }

                        if (entity.getCreatedDate() == null) {
                            entity.setCreatedDate(objDo.getCreatedDate());
                        }

                        if (entity.getLastModifiedDate() == null) {
                            entity.setLastModifiedDate(objDo
                                    .getLastModifiedDate());
                        }

                        if (entity.getVersion() <= 0) {
                            entity.setVersion(objDo.getVersion());
                        }

                        if (StringUtil.isEmpty(entity.getPath())) {
                            String objPath = null;
                            if (objDo instanceof ItemDO) {
                                objPath = ((ItemDO) objDo).getPath()
                                        .getPathString();
                            } else if (objDo instanceof FolderDO) {
                                objPath = ((FolderDO) objDo).getPath()
                                        .getPathString();
                            }

                            entity.setPath(objPath);
                        }
                    } else {
                        AssociationInfoEntity asscInfo = result
                                .findFirstAssociationInfoFor(tfIdStr);
                        if (asscInfo != null) {
                            if (StringUtil.isEmpty(entity.getDescription())) {
                                entity.setDescription(asscInfo.getDescription());
                            }

                            if (StringUtil.isEmpty(entity.getCreatedBy())) {
                                entity.setCreatedBy(asscInfo.getAssociatedBy());
                            }

                            if (StringUtil.isEmpty(entity.getCreatedByFullName())) {
                                entity.setCreatedByFullName(asscInfo
                                        .getAssociatedByFullName());
                            }

                            if (entity.getCreatedDate() == null) {
                                entity.setCreatedDate(asscInfo
                                        .getAssociatedDate());
                            }
                        }
                    }
                }

                if (!entity.getLinks().containsKey("icon")) {
                    String icon = null;

                    // getIcon resolves artifacts through their tracker and falls back to an icon
                    // by type name.
                    if (StringUtil.isEmpty(icon)) {
                        icon = getIcon(objKey, tfObjLookup, sessionKey);
                    }

                    if (!StringUtil.isEmpty(icon)) {
                        entity.getLinks().add("icon", icon);
                    }
                }

                if (!entity.getLinks().containsKey("remoteUrl")) {
                    // The link is built from the guid, e.g. "x1" gives "/sf/go/x1".
                    String remoteUrl = "/sf/go/" + tfIdStr;

                    entity.getLinks().add("remoteUrl", remoteUrl);
                }

                boolean canUserEditObject = false;
                if (!isGlobalComponent(objKey)) {
                    // Edit permission is probed with the same check used for viewing; a denial or
                    // an unknown operation only leaves the flag false.
                    try {
                        verifyPermissionForAssociation(objKey, "edit.edit",
                                userDO, sessionKey);
                        canUserEditObject = true;
                    } catch (SfApplicationException e) {
                        // not editable
                    } catch (NoSuchOperationException e) {
                        // not editable
                    }
                }
                entity.setCanEdit(canUserEditObject);

            }
        }

        // Every stored child, generic and parent entry counts once, e.g. 2 generic plus 1 parent
        // plus 1 child gives 4.
        int totalAssociations = 0;
        for (AssociationsEntity asscEntity : result.getAssociations().values()) {
            totalAssociations += asscEntity.getChildAssociations().size();
            totalAssociations += asscEntity.getGenericAssociations().size();
            totalAssociations += asscEntity.getParentAssociations().size();
        }
        result.setAssociationCount(totalAssociations);
    }

    /**
     * Artifacts take the icon of their tracker, found through the artifact's folder id. Trackers
     * use their own icon file under the tracker icon path or a default work item image. Any other
     * key, or a tracker that could not be loaded, gets an icon from associationsUtil by object
     * type name.
     */
    private String getIcon(ObjectKey objKey,
            Map<String, ObjectDO> tfObjLookup, UserSessionKey sessionKey)
            throws SfApplicationException {
        if (objKey instanceof ArtifactKey) {
            ArtifactDO itemDo = (ArtifactDO) getObjectDo(objKey, tfObjLookup,
                    sessionKey, true);
            if (itemDo != null) {
                // The recursion runs once: the folder id is looked up as a tracker, not as an
                // artifact.
                return getIcon(itemDo.getFolderId(), tfObjLookup, sessionKey);
            }
        }

        String result = null;

        if (objKey instanceof TrackerKey) {
            TrackerDO tr = (TrackerDO) getObjectDo(objKey, tfObjLookup,
                    sessionKey, true);
            if (tr != null) {
                result = tr.getIcon();
                if (!StringUtil.isEmpty(result)) {
                    result = "/sf-images/tracker/icons/" + result;
                } else {
                    result = "/sf-images/associations/work-item.png";
                }
            }
        }

        if (StringUtil.isEmpty(result)) {
            String type = objKey.getObjectType().getObjectTypeName();
            result = associationsUtil.getIcon(type, "Generic");
        }

        return result;
    }

    /**
     * Artifacts take the title of their tracker, found through the folder id. Trackers use their
     * own title. Global components use the integrated app name when the key is an
     * IntegratedAppObjectKey, and null if that lookup finds nothing. Every other type gets the
     * "ObjectType.<type name>" message from the "common" bundle in the user's locale, or the JVM
     * default locale when the user has none.
     */
    private String getTypeName(ObjectKey objKey,
            Map<String, ObjectDO> tfObjLookup, UserDO userDO,
            UserSessionKey sessionKey) throws SfApplicationException {
        if (objKey instanceof ArtifactKey) {
            ArtifactDO itemDo = (ArtifactDO) getObjectDo(objKey, tfObjLookup,
                    sessionKey, true);
            if (itemDo != null) {
                return getTypeName(itemDo.getFolderId(), tfObjLookup, userDO,
                        sessionKey);
            }
        }

        String result = null;

        if (objKey instanceof TrackerKey) {
            FolderDO tr = (FolderDO) getObjectDo(objKey, tfObjLookup,
                    sessionKey, true);
            if (tr != null) {
                result = tr.getTitle();
            }
        }

        if (StringUtil.isEmpty(result)) {
            if (isGlobalComponent(objKey)) {
                try {
                    if (objKey instanceof IntegratedAppObjectKey) {
                        IntegratedAppObjectKey iaObjKey = (IntegratedAppObjectKey) objKey;
                        LinkPluggableComponentFolderKey lpcfk = new LinkPluggableComponentFolderKey(
                                iaObjKey.getIntegratedAppId());
                        result = ServiceUtil
                                .getPluggableService()
                                .getProjectIntegratedAppName(
                                        lpcfk,
                                        new UserSessionKey[] { sessionKey });
                    }
                } catch (NoSuchObjectException e) {
                    // ignore
                }
            } else {
                Locale locale = userDO.getLocale();
                if (locale == null) {
                    locale = Locale.getDefault();
                }

                String type = objKey.getObjectType().getObjectTypeName();
                result = MessageUtil.renderString(locale, "common", "ObjectType."
                        + type);
            }
        }

        return result;
    }

    /**
     * Returns the cached key or, when fetch is set, resolves it with coreService and caches it; a
     * NoSuchObjectException from the service propagates and nothing is stored.
     */
    private ObjectKey getObjectKey(String objKeyStr,
            Map<String, ObjectKey> tfObjKeys, UserSessionKey sessionKey,
            boolean fetch) throws NoSuchObjectException {
        ObjectKey result = null;

        if (tfObjKeys.containsKey(objKeyStr)) {
            result = tfObjKeys.get(objKeyStr);
        }

        if (fetch && result == null) {
            result = coreService.getObjectKey(objKeyStr,
                    new UserSessionKey[] { sessionKey });
            tfObjKeys.put(objKeyStr, result);
        }

        return result;
    }

    /**
     * Returns the cached object or, when fetch is set, loads it with the loader matching the key;
     * the first matching instanceof branch wins. Key types without a branch return null and
     * nothing is cached for them.
     */
    private ObjectDO getObjectDo(ObjectKey objKey,
            Map<String, ObjectDO> tfObjLookup, UserSessionKey sessionKey,
            boolean fetch) throws SfApplicationException {
        Object o = null;

        if (tfObjLookup.containsKey(objKey.getGuid())) {
            o = tfObjLookup.get(objKey.getGuid());
        }

        if (fetch && o == null) {
            if (objKey instanceof ArtifactKey) {
                o = trackerService.getArtifactData((ArtifactKey) objKey,
                        new UserSessionKey[] { sessionKey });
            } else if (objKey instanceof TrackerKey) {
                o = trackerService.getTrackerData((TrackerKey) objKey,
                        new UserSessionKey[] { sessionKey });
            } else if (objKey instanceof CommitKey) {
                // Commits are loaded with revision file data only, which is enough for the
                // message, author and last file version used by postProcessResults.
                o = ServiceUtil.getScmService().getCommitDataRevisionFileOnly(
                        (CommitKey) objKey, new UserSessionKey[] { sessionKey });
            } else if (objKey instanceof ItemKey) {
                o = coreService.getItemData((ItemKey) objKey,
                        new UserSessionKey[] { sessionKey });
            } else if (objKey instanceof FolderKey) {
                o = coreService.getFolderData((FolderKey) objKey,
                        new UserSessionKey[] { sessionKey });
            } else if (objKey instanceof DocumentReviewKey) {
                o = docService.getDocumentReviewData(
                        (DocumentReviewKey) objKey,
                        new UserSessionKey[] { sessionKey });
            } else if (objKey instanceof ProjectKey) {
                o = coreService.getProjectData((ProjectKey) objKey,
                        new UserSessionKey[] { sessionKey });
            }

            if (o != null) {
                tfObjLookup.put(objKey.getGuid(), (ObjectDO) o);
            }
        }

        return (ObjectDO) o;
    }

    /**
     * Turns "repository:<repoId>:<revision>" into the guid of that commit; the first part is
     * matched case-insensitively and exactly three parts are required, e.g. "Repository:r7:1234"
     * resolves while "repository:r7" does not. Any other id, or a lookup that throws
     * SfApplicationException, returns the input unchanged.
     */
    private String resolveTeamForgeObjectId(String anId,
            UserSessionKey sessionKey) {
        if (anId.contains(":")) {
            String[] splitted = anId.split(":");
            if (splitted.length == 3) {
                String idType = splitted[0];
                if ("repository".equalsIgnoreCase(idType)) {
                    String repoId = splitted[1];
                    String revision = splitted[2];
                    try {
                        return getCommitId(repoId, revision, sessionKey);
                    } catch (SfApplicationException e) {
                        // fall back to the given id
                    }
                }
            }
        }
        return anId;
    }

    private String getCommitId(String repoId, String revision,
            UserSessionKey sessionKey) throws SfApplicationException {
        // scmService looks the commit up by repository key and revision; its guid becomes the id
        // used for the rest of the traversal.
        CommitKey commitKey = scmService.getCommitKey(new RepositoryKey(repoId),
                revision, new UserSessionKey[] { sessionKey });
        return commitKey.getGuid();
    }

    /**
     * Converts a failure of the activity service into the same ErrorEntity the REST layer produces
     * for system exceptions. A socket timeout cause names the configured read or connect timeout,
     * chosen by whether its message contains "Read"; e.g. a read timeout of 5000 gives "Call to
     * EventQ API timed out (Read timeout = 5000 ms)". Other causes use the exception's localized
     * message.
     */
    private ErrorEntity getErrorEntityForEventQ(RuntimeException exc) {
        String msg = null;

        Throwable t = exc.getCause();
        if (t instanceof SocketTimeoutException) {
            String msg1 = "";
            if (t.getMessage() != null && t.getMessage().contains("Read")) {
                int to = (Integer) AppConfiguration.EVENTQ_SOCKET_TIMEOUT
                        .getValue();
                msg1 = "(Read timeout = " + to + " ms)";
            } else {
                int to = (Integer) AppConfiguration.EVENTQ_CONNECTION_TIMEOUT
                        .getValue();
                msg1 = "(Connect timeout = " + to + " ms)";
            }
            msg = "Call to EventQ API timed out " + msg1;
        }

        if (msg == null) {
            msg = "Call to EventQ API failed: " + exc.getLocalizedMessage();
        }

        SfSystemException tfRtExc = new SfSystemException(msg);
        // The original stack trace is copied so the mapped error shows where the call failed, not
        // where this wrapper was made.
        if (exc.getStackTrace() != null) {
            tfRtExc.setStackTrace(exc.getStackTrace());
        }

        TfSystemExceptionMapper mapper = new TfSystemExceptionMapper();
        Response resp = mapper.toResponse(tfRtExc);

        Object entity = resp.getEntity();
        // Returns null when the mapper's entity is not an ErrorEntity, and findAssociations then
        // drops the error.
        return entity instanceof ErrorEntity ? (ErrorEntity) entity : null;
    }

    /**
     * A single id builds the AssociationController path with that id filled in; several ids use
     * the AssociationsController path with an "ids" parameter joined by commas, e.g. "a,b". An
     * empty array takes that second branch with an empty ids value. Each entry of params becomes a
     * query parameter in the map's iteration order, and the final URI is prefixed with "~".
     */
    protected static Link getAssociationsLink(String[] ids,
            Map<String, Object> params) {
        UriBuilder uriBuilder = null;

        if (ids.length == 1) {
            String path = UriBuilder
                    .fromResource(AssociationController.class)
                    .build(ids[0])
                    .getPath();
            uriBuilder = UriBuilder.fromPath(path);
        } else {
            uriBuilder = UriBuilder.fromResource(AssociationsController.class);
            uriBuilder = uriBuilder.queryParam("ids",
                    String.join(",", ids));
        }

        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                uriBuilder = uriBuilder.queryParam(entry.getKey(),
                        entry.getValue());
            }
        }

        return new Link("~" + uriBuilder.build().toString());
    }

}
