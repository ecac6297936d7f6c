/*
 * Keeps per-user recent-access lists of objects, repositories and projects, and prunes them. An
 * accessed key is first resolved to its project, and for commits and folders to a folder; nothing
 * is recorded when no project is found. With a project, an object entry is added if the type
 * qualifies, the folder's repository entry is moved to newest by removing and re-creating it, and
 * a project entry is always added. Integrated-app objects are stored under a global plug component
 * key with a companion record in PluggableService, which removal deletes before the entry itself.
 * Pruning trims every type to its newest entries for users held in a cached set, and can also drop
 * entries older than a given date.
 */
package com.galroto.ctf.auditing.ejb.impl;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.auditing.RecentAccessType;
import com.galroto.ctf.auditing.model.RecentAccess;
import com.galroto.ctf.auditing.repository.RecentAccessRepository;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.annotation.Timed;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.pluggable.model.IARecentAccessObj;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.google.common.collect.ImmutableMap;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.CommitType;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.LinkedApplicationType;
import com.jalvinex.sf.server.types.NewsPostType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RecentAccessKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.ReportType;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class RecentAccessHelperBean {
    @EJB
    private CoreService coreService;

    @EJB
    private CacheService cacheService;

    @EJB
    DocumentService documentService;

    @EJB
    PluggableService pluggableService;

    @Inject
    RecentAccessRepository raRepository;

    @EJB
    ApplicationRegistryService appRegService;

    @Inject
    Logger smLogger;

    private static final int DEFAULT_LIMIT = 20;
    /**
     * Per-type maximum number of entries kept for each user; all three types keep 20.
     */
    private static final Map<RecentAccessType, Integer> recentAccessLimit = ImmutableMap.of(RecentAccessType.OBJECTS, DEFAULT_LIMIT, RecentAccessType.REPOSITORIES, DEFAULT_LIMIT, RecentAccessType.PROJECTS, DEFAULT_LIMIT);

    /**
     * Discards the created object entry, which only the integrated-app variant needs.
     */
    public void updateRecentAccess(UserKey userKey, ObjectKey objectKey) {
        updateRecentAccessEntries(userKey, objectKey);
    }

    public void updateIntAppObjectRecentAccess(UserKey userKey, ObjectKey objectKey, String title) {
        // The title is stored with PluggableService only when an object entry was created; any
        // failure is rethrown as SfSystemException.
        RecentAccess local = updateRecentAccessEntries(userKey, objectKey);
        try {
            if (null != local)
                this.pluggableService.create(new RecentAccessKey(local.getId()), title, new UserSessionKey[0]);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    private RecentAccess updateRecentAccessEntries(UserKey userKey, ObjectKey objectKey) {
        // Stays null for key types none of the branches below recognise, and then nothing is
        // recorded for the access.
        ProjectKey projectId = null;
        FolderKey folderId = null;
        boolean isIntegratedAppObject = false;

        try {

            // Items give their project from item data; only commit keys also set the folder, so
            // that commits can feed the repository list.
            if (objectKey instanceof ItemKey) {
                ItemDO item = coreService.getItemData((ItemKey) objectKey, new UserSessionKey[0]);
                projectId = item.getProjectId();
                if ((Object) objectKey instanceof CommitKey) {
                    folderId = item.getFolderId();
                }
            } else if (objectKey instanceof FolderKey) {
                // A folder's project is found through the project path of the folder's path.
                projectId = coreService.getProjectKey(coreService.getFolderPath((FolderKey) objectKey, new UserSessionKey[0]).getProjectPath(), new UserSessionKey[0]);
                folderId = (FolderKey) objectKey;
            } else if (objectKey instanceof ProjectKey) {
                projectId = (ProjectKey) objectKey;
            } else if ((Object) objectKey instanceof DocumentReviewKey) {
                // A review has no project of its own, so the project is read from the data of the
                // document version the review belongs to.
                DocumentReviewDO reviewDO = documentService.getDocumentReviewData((DocumentReviewKey) (Object) objectKey, new UserSessionKey[0]);
                DocumentDO documentData = documentService.getDocumentData(reviewDO.getDocumentVersionKey(), new UserSessionKey[0]);
                projectId = documentData.getProjectId();
            } else if ((Object) objectKey instanceof IntegratedAppObjectKey) {
                // Marks the key so the object entry below is stored under the global plug
                // component key instead of the key itself.
                isIntegratedAppObject = true;
                String intAppId = ((IntegratedAppObjectKey) (Object) objectKey).getIntegratedAppId();
                projectId = new ProjectKey(pluggableService.getProjectIdByLinkId(intAppId, new UserSessionKey[0]));
            }
        } catch (NoSuchObjectException | PermissionDeniedException e) {
            throw new SfSystemException(e);
        }

        RecentAccess local = null;
        if (projectId != null) {

            if (shouldBeIncludedForObjectList(objectKey)) {
                if (isIntegratedAppObject) {
                    GlobalPlugComponentKey key = new GlobalPlugComponentKey(((IntegratedAppObjectKey) (Object) objectKey).getGlplId());
                   local = raRepository.create(userKey, key, RecentAccessType.OBJECTS);
                }
                else
                    local = raRepository.create(userKey, objectKey, RecentAccessType.OBJECTS);
            }

            // Needs both a commit or repository type and a resolved folder; folder keys of other
            // types are skipped here.
            if (shouldBeIncludedForRepositoryList(objectKey) && folderId != null) {

                RecentAccess existingEntry = null;
                // Takes the first repository entry whose object id matches the folder guid; a
                // NoSuchObjectException is treated as the user having no repository entries.
                try {
                    Collection<RecentAccess> recentRepoList = raRepository.findByUserAndType(userKey.getGuid(), RecentAccessType.REPOSITORIES);
                    for (RecentAccess recentRepoEntry : recentRepoList) {
                        if (folderId.getGuid().equals(recentRepoEntry.getObjectId())) {
                            existingEntry = recentRepoEntry;
                            break;
                        }
                    }
                } catch (NoSuchObjectException ignore) {

                }
                // Removing before creating keeps one entry per folder, with a fresh creation date
                // that pruning treats as newest.
                if (existingEntry != null) {
                    raRepository.remove(existingEntry);
                }
                raRepository.create(userKey, folderId, RecentAccessType.REPOSITORIES);
            }

            // Added on every recorded access; no check for an existing project entry is made here.
            raRepository.create(userKey, projectId, RecentAccessType.PROJECTS);
        }
        // Null unless an object entry was created in this call.
        return local;
    }

    @Timed
    public void pruneRecentAccessForUser(String userKey, RecentAccessType type, int trimCount) {
        // Keeps the newest trimCount entries; e.g. 25 entries with trimCount 20 sorts newest
        // first, skips 20 and removes the 5 oldest, while 20 or fewer removes nothing.
        int totalEntries = raRepository.getRecentObjectCount(userKey, type);

        if (totalEntries > trimCount) {
            smLogger.debug(() -> "Found " + totalEntries + " recent access entries for user `" + userKey + "`, " + (totalEntries - trimCount) + " entries will be cleaned up from the database.");
            try {
                Collection<RecentAccess> recentAccessCol = raRepository.findByUserAndType(userKey, type);
                recentAccessCol.stream()
                        .sorted(Comparator.comparing(RecentAccess::getDateCreated).reversed())
                        .skip(trimCount).forEach(this::removeRecentAccessEntry);
            } catch (NoSuchObjectException e) {
                smLogger.error("Clean up failed", e);
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * The companion record is removed before the repository row, and a missing record is rethrown
     * unchecked.
     */
    private void removeRecentAccessEntry(RecentAccess recentAccess) {
        try {
            removeIntAppRecentAccessEntry(recentAccess.getId(), recentAccess.getObjectId());
            raRepository.remove(recentAccess);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    private void removeIntAppRecentAccessEntry(String recentAccessId, String objectId) throws NoSuchObjectException {
        // Only entries whose object id resolves to a global plug component key have a companion
        // record to remove.
        if (this.appRegService.getObjectKey(objectId) instanceof GlobalPlugComponentKey) {
            IARecentAccessObj local = this.pluggableService.findRecentAccessById(recentAccessId, new UserSessionKey[0]);
            this.pluggableService.removeRecentAccess(local, new UserSessionKey[0]);
        }
    }

    public void pruneRecentAccessByMaxEntries() {
        // A null set means no pruning; after all three types are trimmed for a user, that user's
        // key is removed from the cache region.
        Set<String> recentAccessUserCache = (Set<String>) cacheService.getCachedObject("RecentAccessCache", "RecentAccessCache");

        if(recentAccessUserCache != null) {
            for (String userId : recentAccessUserCache) {
                for (RecentAccessType type : RecentAccessType.values()) {
                    pruneRecentAccessForUser(userId, type, recentAccessLimit.get(type));
                }
                cacheService.removeCachedObject("RecentAccessCache", userId);
            }
        }
    }

    /**
     * Trims by count first, then removes entries older than the given date.
     */
    public void pruneRecentAccessByMaxAgeAndMaxEntries(final Date pruneAllEntriesOlderThan) {
        pruneRecentAccessByMaxEntries();
        pruneRecentAccessByMaxAge(pruneAllEntriesOlderThan);
    }

    private void pruneRecentAccessByMaxAge(final Date pruneAllEntriesOlderThan){
        try {
            // Covers entries of every user and every type older than the date, not just users in
            // the cache.
            Collection<RecentAccess> recentAccessList = raRepository.findAllAgedRecentAccessEntries(pruneAllEntriesOlderThan);
            for (RecentAccess recentAccessLocal : recentAccessList) {
                removeRecentAccessEntry(recentAccessLocal);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * A null key is excluded; project, news post, report, FRS file and linked application types
     * are excluded, folder types only when release or page, and every other type is included.
     */
    private boolean shouldBeIncludedForObjectList(ObjectKey objectKey) {
        if (objectKey == null) {
            smLogger.debug(() -> "AuditableEvent without object id found");
            return false;
        }
        final ObjectType objectType = objectKey.getObjectType();
        if ((Object) objectType instanceof ProjectType) {
            return false;
        } else if (objectType instanceof FolderType) {
            // pages should be included
            return (Object) objectType instanceof ReleaseType || objectType instanceof PageType;
        } else if ((Object) objectType instanceof NewsPostType) {
            return false;
        } else if ((Object) objectType instanceof ReportType) {
            return false;
        } else if ((Object) objectType instanceof FrsFileType) {
            return false;
        } else if ((Object) objectType instanceof LinkedApplicationType) {
            return false;
        }
        return true;
    }


    /**
     * Only commit or repository keys go to the repository list, and a null key is excluded.
     */
    private boolean shouldBeIncludedForRepositoryList(ObjectKey objectKey) {
        if (objectKey == null) {
            smLogger.debug(() -> "AuditableEvent without object id found");
            return false;
        }

        final ObjectType objectType = objectKey.getObjectType();
        return (Object) objectType instanceof CommitType || (Object) objectType instanceof RepositoryType;
    }

}
