/*
 * Serves as the auditing singleton: it records audit entries and recent-access marks through two
 * helper beans, and reads audit history back as display-ready lists. Startup registers an event
 * listener and schedules two recent-access purge jobs, and shutdown removes that same listener.
 * History reads run a ListAuditTrailQuery with an AuditHistoryListPostProcessor attached, then
 * pass the rows to populateAuditHistoryList, which turns stored ids into user objects, folder
 * paths, team titles and tag names. The association-and-attachment variant also merges
 * relationship audit rows, re-sorts everything newest first, and applies the filter's criteria to
 * relationship and attachment rows in memory before that final pass.
 */
package com.galroto.ctf.auditing.service.impl;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.auditing.IAuditChange;
import com.galroto.ctf.auditing.RecentAccessType;
import com.galroto.ctf.auditing.ejb.impl.AuditingHelperBean;
import com.galroto.ctf.auditing.ejb.impl.RecentAccessHelperBean;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.auditing.service.AuditingServiceRemote;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.dataobject.auditing.AuditHistoryData;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.tag.service.TagService;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.apps.sfmain.auditing.AuditHistoryListPostProcessor;
import com.jalvinex.sf.server.apps.sfmain.auditing.AuditingEventListener;
import com.jalvinex.sf.server.apps.sfmain.auditing.ListAuditTrailQuery;
import com.jalvinex.sf.server.apps.sfmain.auditing.RecentAccessPurgeMaxAgeAndMaxEntriesJob;
import com.jalvinex.sf.server.apps.sfmain.auditing.RecentAccessPurgeMaxEntriesJob;
import com.jalvinex.sf.server.apps.sfmain.auditing.RecentObjectListQuery;
import com.jalvinex.sf.server.apps.sfmain.auditing.RecentProjectListQuery;
import com.jalvinex.sf.server.apps.sfmain.auditing.RecentRepositoryListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditHistoryList;
import com.jalvinex.sf.server.services.auditing.AuditHistoryListFilter;
import com.jalvinex.sf.server.services.auditing.AuditHistoryRow;
import com.jalvinex.sf.server.services.auditing.AuditList;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentProjectList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.ExternalSystemType;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.MessagingTemplateType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.PluggableComponentType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RequestType;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * Bean-managed concurrency means the container does not serialize calls, so methods may run in
 * parallel; the only instance field assigned after injection is the listener set in start.
 * DependsOn makes the event, cache and scheduler singletons initialize first, which start needs
 * because it registers with the event service and schedules jobs.
 */
@Profiled
@Singleton
@Local(AuditingService.class)
@Remote(AuditingServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@DependsOn({"events-impl.jar#EventServiceImpl", "CacheServiceImpl", "SchedulerServiceImpl"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class AuditingServiceImpl implements AuditingService {

    // Handles the storage-level audit work: writing entries, the plain audit trail, paged
    // transaction history, counts and the latest change for a property.
    @Inject
    private AuditingHelperBean mAuditingHelper;

    // Handles writes and pruning of each user's recent-access entries; every recent-access method
    // in this class delegates here.
    @Inject
    private RecentAccessHelperBean mRecentAccessHelper;

    @Inject
    private TagService tagService;

    @EJB
    private CoreService coreService;

    @EJB
    private RelationshipService relationshipService;

    @EJB
    private EventService eventService;

    @EJB
    private CacheService cacheService;

    @EJB
    private SchedulerService schedulerService;

    @EJB
    private AttachmentService attachmentService;

    @Inject
    private Logger smLogger;

    // Created and registered in start and removed in stop, so stop unregisters exactly the
    // instance that start registered.
    private AuditingEventListener mAuditingEventListener;

    // Job and trigger names identify the two purge jobs to the scheduler service; each job has its
    // own trigger, while both share one job group and one trigger group.
    private static final String RECENT_ACCESS_MAXENTRIES_TRIGGER = "recentAccessMaxEntriesTrigger";
    private static final String RECENT_ACCESS_TRIGGER_GROUP = "recentAccessTriggerGroup";
    private static final String RECENT_ACCESS_PURGE_MAXENTRIES_JOB = "purgeRecentAccessMaxEntriesJob";
    private static final String RECENT_ACCESS_JOB_GROUP = "recentAccessJobGroup";
    private static final String RECENT_ACCESS_MAXAGE_AND_MAXENTRIES_TRIGGER = "recentAccessMaxAgeAndMaxEntriesTrigger";
    private static final String RECENT_ACCESS_PURGE_MAXAGE_AND_MAXENTRIES_JOB = "purgeRecentAccessMaxAgeAndMaxEntriesJob";

    // Multi-valued audit values such as user ids, tag ids and attachment ids are stored as one
    // string joined by a newline and are split on this.
    private static final String STRING_DELIMITER = new String(new char[]{'\n'});

    // Object id prefixes of admin and framework object types; getAdminAndFrameworkObjectFilter
    // turns each into a starts-with filter on the audit object id, so a row whose object id begins
    // with any of these nine prefixes counts as an admin or framework row.
    private static final String[] smAdminAndFrameworkObjectPrefixes = {MessagingTemplateType.getType().getPrefix(),
            ExternalSystemType.getType().getPrefix(),
            CategoryType.getType().getPrefix(),
            UserType.getType().getPrefix(),
            GroupType.getType().getPrefix(),
            ProjectType.getType().getPrefix(),
            RoleType.getType().getPrefix(),
            RequestType.getType().getPrefix(),
            PluggableComponentType.getType().getPrefix()
    };

    // Runs once after injection, before any business method; the listener is registered before
    // either purge job is scheduled.
    @PostConstruct
    private void start() {

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Auditing Service...");
        }

        //Register the AuditingEventListener
        mAuditingEventListener = new AuditingEventListener();
        // The listener supplies its own event filter, so which events reach auditing is decided
        // inside AuditingEventListener rather than here.
        eventService.registerEventListener(mAuditingEventListener, mAuditingEventListener.getEventFilter());

        // Schedule the recent access purge jobs
        String triggerExpression = "0 0/45 * * * ?";
        // Schedules the max-entries purge here and the max-age-and-max-entries purge below, each
        // with its own trigger name and trigger expression.
        schedulerService.scheduleJob(RECENT_ACCESS_PURGE_MAXENTRIES_JOB,
                RECENT_ACCESS_JOB_GROUP,
                RecentAccessPurgeMaxEntriesJob.class,
                RECENT_ACCESS_MAXENTRIES_TRIGGER,
                RECENT_ACCESS_TRIGGER_GROUP,
                triggerExpression);
        triggerExpression = "0 30 2 * * ?";
        schedulerService.scheduleJob(RECENT_ACCESS_PURGE_MAXAGE_AND_MAXENTRIES_JOB,
                RECENT_ACCESS_JOB_GROUP,
                RecentAccessPurgeMaxAgeAndMaxEntriesJob.class,
                RECENT_ACCESS_MAXAGE_AND_MAXENTRIES_TRIGGER,
                RECENT_ACCESS_TRIGGER_GROUP,
                triggerExpression);

        if (smLogger.isDebugEnabled()) {
            smLogger.info("Started Auditing Service.");
        }

    }

    // Excluded from class interceptors so the health check answers without passing through the
    // class-level SessionInterceptor.
    @ExcludeClassInterceptors
    public String status() {
        // Just a health check, succeeds if we get a response to this call
        return "Service running normally.";
    }

    // Runs before the singleton is destroyed; a failure to unregister is logged and swallowed so
    // shutdown continues.
    @PreDestroy
    private void stop() {
        try {
            eventService.removeEventListener(mAuditingEventListener);
        } catch (SfApplicationException e) {
            smLogger.error("Unable to stop audit event listener", e);
        }
    }

    /**
     * Audits the input transaction.
     *
     * @param auditingChanges the changes to audit
     */
    @Override
    public void createAuditEntry(ObjectKey objectId, String operation, Collection auditingChanges,
            String comment, AuditChangeStatus status,
            UserSessionKey... sessionKey) {
        mAuditingHelper.createAuditEntry(objectId, operation, auditingChanges, comment, status);
    }

    /**
     * Audits the input transaction.
     *
     * @param auditingChange the change to audit
     */
    public void createAuditEntry(String objectId, String operation, Object auditingChange,
            AuditChangeStatus status,
            UserSessionKey... sessionKey) {
        // Unlike the other overload, this one takes a string id and a single change object and has
        // no comment argument.
        mAuditingHelper.createAuditEntry(objectId, operation, auditingChange, status);
    }

    /**
     * Records the user's recent access to the object.
     */
    @Override
    public void updateRecentAccess(UserKey userKey, ObjectKey objectKey, UserSessionKey... sessionKey) {
        mRecentAccessHelper.updateRecentAccess(userKey, objectKey);
    }

    /**
     * Records the user's recent access to the integrated application object.
     */
    public void updateIntAppObjectRecentAccess(UserKey userKey,
            ObjectKey objectKey, String title, UserSessionKey... sessionKey) {
        mRecentAccessHelper.updateIntAppObjectRecentAccess(userKey, objectKey, title);
    }

    /**
     * Purges recent access entries by the maximum number of entries.
     */
    @Override
    @ExcludeClassInterceptors
    public void pruneRecentAccessByMaxEntries(UserSessionKey... sessionKey) {
        // Runs without the class-level SessionInterceptor, as does the max-age variant below.
        mRecentAccessHelper.pruneRecentAccessByMaxEntries();
    }

    /**
     * Purges recent access entries by maximum age and maximum number of entries.
     */
    @Override
    @ExcludeClassInterceptors
    public void pruneRecentAccessByMaxAgeAndMaxEntries(Date pruneAllEntriesOlderThan, UserSessionKey... sessionKey) {
        // Entries older than the given date are pruned together with the max-entries rule; the
        // cutoff date is chosen by the caller.
        mRecentAccessHelper.pruneRecentAccessByMaxAgeAndMaxEntries(pruneAllEntriesOlderThan);
    }

    public AuditList listAuditTrail(ObjectKey objectId, UserSessionKey... sessionKey) {
        return mAuditingHelper.listAuditTrail(objectId, true);
    }

    public AuditHistoryList getAuditHistoryForAdminAndFrameworkEvents(
            Filter filter,
            int pageSize,
            int pageNumber,
            UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException {

        // Restrict the passed filter to admin and framework objects.
        FilterAndCombiner filterAndCombiner = new FilterAndCombiner();
        // The caller's filter and the prefix OR-group are AND-ed, so a row must both match the
        // filter and belong to an admin or framework object.
        filterAndCombiner.add(filter);
        filterAndCombiner.add(getAdminAndFrameworkObjectFilter());

        // Converts a 1-based page number into start and end indexes: pageSize 25 and pageNumber 3
        // give startWith 50 and endAt 74, a span of one page; pageNumber 1 starts at 0.
        final int startWith = ((pageNumber) - 1) * pageSize;
        final int endAt = pageNumber * pageSize - 1;

        Query query = ListAuditTrailQuery.getAuditHistory(null, filterAndCombiner);
        // The post processor collects the user and project ids seen while the query runs; its maps
        // are only read after execute has returned.
        final AuditHistoryListPostProcessor auditTrailDataProcessor = new AuditHistoryListPostProcessor();
        query.addPostProcessor(auditTrailDataProcessor);

        AuditHistoryList auditHistoryList = (AuditHistoryList) query.execute(new AuditHistoryList(), startWith, endAt);
        // Call this first!!
        auditHistoryList.addColumn("newValueData");
        auditHistoryList.addColumn("oldValueData");
        // Fetch the related user objects. The associated User Ids are returned by the auditTrailDataProcessor.
        Map userIdToUserValueDOMap = auditTrailDataProcessor.getUserIdToUserValueDOMap();
        // The association-and-attachment path passes true here instead of false; the effect of the
        // flag is defined in AuditHistoryListPostProcessor.
        Map userNameToUserValueDOMap = auditTrailDataProcessor.getUserNameToUserValueDOMap(false);
        // Only this admin path asks the processor for project objects, so only its rows get
        // project titles and path strings from populateAuditHistoryList.
        Map projectIdToUserValueDOMap = auditTrailDataProcessor.getProjectIdToProjectDOMap();
        // This method will set the user identity on the new and old values of the auditing rows. It will also set the project
        // titles and project path string.
        populateAuditHistoryList(userIdToUserValueDOMap, userNameToUserValueDOMap, projectIdToUserValueDOMap, auditHistoryList, false);

        return auditHistoryList;
    }

    // Counts with the same AND of caller filter and admin prefix filter as
    // getAuditHistoryForAdminAndFrameworkEvents, so the count matches the rows that method pages
    // through.
    public int getAuditHistoryEntriesCountForAdminAndFrameworkEvents(Filter filter,
            UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException {
        FilterAndCombiner filterAndCombiner = new FilterAndCombiner();
        filterAndCombiner.add(filter);
        filterAndCombiner.add(getAdminAndFrameworkObjectFilter());
        return mAuditingHelper.getAuditHistoryEntriesCountForAdminAndFrameworkEvents(filterAndCombiner);
    }

    private FilterOrCombiner getAdminAndFrameworkObjectFilter() {
        // Builds a fresh OR combiner on every call, with one starts-with filter on OBJECT_ID for
        // each prefix.
        FilterOrCombiner objectFilters = new FilterOrCombiner();
        for (int i = 0; i < smAdminAndFrameworkObjectPrefixes.length; i++) {
            objectFilters.add(StringFilter.newStartsWithFilter(AuditHistoryListFilter.OBJECT_ID, smAdminAndFrameworkObjectPrefixes[i]));
        }
        return objectFilters;
    }

    public AuditHistoryList getAuditHistory(ObjectKey objectId, Filter filter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException {
        // Callers of this overload always get planning folder ids turned into folder paths.
        return getAuditHistory(objectId, filter, true);
    }

    public AuditHistoryList getAuditHistory(ObjectKey objectId, Filter filter, boolean transformPfIdToPfPath,
            UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException {
        // Unlike the admin variant this runs unpaged and passes no project map, so project titles
        // and path strings are left unset.
        Query query = ListAuditTrailQuery.getAuditHistory(objectId, filter);
        final AuditHistoryListPostProcessor auditTrailDataProcessor = new AuditHistoryListPostProcessor();
        query.addPostProcessor(auditTrailDataProcessor);
        AuditHistoryList auditHistoryList = (AuditHistoryList) query.execute(new AuditHistoryList());

        // Call this first!!
        auditHistoryList.addColumn("newValueData");
        auditHistoryList.addColumn("oldValueData");

        // Fetch the related user objects. The associated User Ids are returned by the auditTrailDataProcessor.
        Map userIdToUserValueDOMap = auditTrailDataProcessor.getUserIdToUserValueDOMap();
        Map userNameToUserValueDOMap = auditTrailDataProcessor.getUserNameToUserValueDOMap(false);
        // This method will set the user identity on the new and old values of the auditing rows
        populateAuditHistoryList(userIdToUserValueDOMap, userNameToUserValueDOMap, null, auditHistoryList, transformPfIdToPfPath);

        return auditHistoryList;
    }

    // Makes one pass over the rows, rewriting values by property type. Project details are filled
    // only when a non-empty project map is given, which only the admin path supplies.
    // pfIdFullPathMap lives only for this call and caches folder paths, so a repeated planning
    // folder id costs one folder walk. The projects-branch key is fetched once per call so rows
    // belonging to that root project show Site.
    private void populateAuditHistoryList(Map<String, UserValueDO> userIdToUserValueDOMap,
            Map<String, UserValueDO> userNameToUserValueDOMap,
            Map<String, ProjectDO> projectIdToProjectDOMap,
            AuditHistoryList auditHistoryList,
            boolean transformPfIdToPfPath) {
        boolean populateProjectDetails = (projectIdToProjectDOMap != null && !projectIdToProjectDOMap.isEmpty());
        ProjectKey projectKey = null;
        Map<String, String> pfIdFullPathMap = new HashMap<String, String>();
        ProjectKey projectsProjectKey = coreService.getProjectKey(ProjectPath.PROJECTS_BRANCH);
        for (Object anAuditHistoryList : auditHistoryList) {
            AuditHistoryRow auditHistoryRow = (AuditHistoryRow) anAuditHistoryList;
            String propertyType = auditHistoryRow.getPropertyType();
            ObjectKey dataObjectKey = auditHistoryRow.getObjectId();
            projectKey = null;
            if (populateProjectDetails) {
                // Six admin types are shown as site-wide. Project rows use their own key, and
                // role, request and every other type fall through to the row's project key.
                if (MessagingTemplateType.getType().getPrefix().equals(dataObjectKey.getPrefix()) ||
                        ExternalSystemType.getType().getPrefix().equals(dataObjectKey.getPrefix()) ||
                        CategoryType.getType().getPrefix().equals(dataObjectKey.getPrefix()) ||
                        UserType.getType().getPrefix().equals(dataObjectKey.getPrefix()) ||
                        GroupType.getType().getPrefix().equals(dataObjectKey.getPrefix()) ||
                        PluggableComponentType.getType().getPrefix().equals(dataObjectKey.getPrefix())) {
                    auditHistoryRow.setProjectTitle("Site");
                } else if (ProjectType.getType().getPrefix().equals(dataObjectKey.getPrefix())) {
                    projectKey = (ProjectKey) dataObjectKey;
                } else {
                    projectKey = auditHistoryRow.getProjectKey();
                }
                if (projectKey != null) {
                    if (projectKey.equals(projectsProjectKey)) {
                        auditHistoryRow.setProjectTitle("Site");
                    } else {
                        // A project missing from the processor's map leaves the row's title and
                        // path unset.
                        ProjectDO projectDO = projectIdToProjectDOMap.get(projectKey.toString());
                        if (projectDO != null) {
                            auditHistoryRow.setProjectTitle(projectDO.getTitle());
                            auditHistoryRow.setProjectPathString(projectDO.getPath().toStringProjectPath());
                        }
                    }
                }
            }

            // Each newline-separated user id is trimmed and mapped to a UserValueDO; an id absent
            // from the map gives a null slot, so the array length always equals the id count, for
            // example two ids give a two-element array.
            if (propertyType.equals(AuditingPropertyType.USER_KEY_ARRAY.toString())) {
                String oldValue = auditHistoryRow.getOldValue();
                if (!StringUtil.isEmpty(oldValue)) {
                    String[] oldValueUserIds = oldValue.split(STRING_DELIMITER);
                    UserValueDO[] oldUserValueDOs = new UserValueDO[oldValueUserIds.length];
                    for (int i = 0; i < oldValueUserIds.length; i++) {
                        oldUserValueDOs[i] = userIdToUserValueDOMap.get(oldValueUserIds[i].trim());
                    }
                    auditHistoryRow.setOldValueData(oldUserValueDOs);

                }
                String newValue = auditHistoryRow.getNewValue();
                if (!StringUtil.isEmpty(newValue)) {
                    String[] newValueUserIds = newValue.split(STRING_DELIMITER);
                    UserValueDO[] newUserValueDOs = new UserValueDO[newValueUserIds.length];
                    for (int i = 0; i < newValueUserIds.length; i++) {
                        newUserValueDOs[i] = userIdToUserValueDOMap.get(newValueUserIds[i].trim());
                    }
                    auditHistoryRow.setNewValueData(newUserValueDOs);
                }
            } else if (propertyType.equals(AuditingPropertyType.USERNAME.toString())) {
                String oldValue = auditHistoryRow.getOldValue();
                // If the username is anonymous (nobody) or null then we will not store any values.
                if (oldValue != null && !oldValue.equals("nobody")) {
                    // A user name not in the map yields a one-element array holding null.
                    auditHistoryRow.setOldValueData(new UserValueDO[]{userNameToUserValueDOMap.get(oldValue)});
                }
                String newValue = auditHistoryRow.getNewValue();
                // If the username is anonymous (nobody) or null then we will not store any values.
                if (newValue != null && !newValue.equals("nobody")) {
                    auditHistoryRow.setNewValueData(new UserValueDO[]{userNameToUserValueDOMap.get(newValue)});
                }
            } else if (propertyType.equals(AuditingPropertyType.PLANNING_FOLDER_KEY.toString()) && transformPfIdToPfPath) {
                // Planning folder ids are replaced in place by their full paths only when the
                // caller asked for it; otherwise the raw ids stay in the row.
                String oldPFId = auditHistoryRow.getOldValue();
                String newPFId = auditHistoryRow.getNewValue();
                auditHistoryRow.setOldValue(getPfFullPath(pfIdFullPathMap, oldPFId));
                auditHistoryRow.setNewValue(getPfFullPath(pfIdFullPathMap, newPFId));
            } else if (propertyType.equals(AuditingPropertyType.RANK.toString())) {
                String newValue = auditHistoryRow.getNewValue();
                // Splits the comma-separated rank value, so "3,7" becomes {"3", "7"}. A null new
                // value leaves no new value data.
                if (newValue != null) {
                    String[] v = newValue.split(",");
                    // The new value holds comma separated values; expose them as an array
                    auditHistoryRow.setNewValueData(v);
                }
            } else if (propertyType.equals(AuditingPropertyType.TEAM_KEY.toString())) {
                // Team ids become team titles via Translator; an empty or missing id becomes an
                // empty string, so the row never keeps a raw team id.
                String oldTeamId = auditHistoryRow.getOldValue();
                String newTeamId = auditHistoryRow.getNewValue();
                Translator translator = new Translator();
                if (!StringUtil.isEmpty(oldTeamId))
                    auditHistoryRow.setOldValue(translator.getTeamTitle(new TeamKey(oldTeamId)));
                else
                    auditHistoryRow.setOldValue("");
                if (!StringUtil.isEmpty(newTeamId))
                    auditHistoryRow.setNewValue(translator.getTeamTitle(new TeamKey(newTeamId)));
                else
                    auditHistoryRow.setNewValue("");
            } else if (propertyType.equals(AuditingPropertyType.TAG_TYPE.toString())) {
                // Old ids t1 and t2 with new ids t2 and t3 give sets {t1,t2} and {t2,t3}; their
                // union {t1,t2,t3} is resolved in one tag service call, then each side is
                // formatted into display names from that shared map.
                String oldTagId = auditHistoryRow.getOldValue();
                if (StringUtil.isEmpty(oldTagId))
                    oldTagId = "";
                String newTagId = auditHistoryRow.getNewValue();
                if (StringUtil.isEmpty(newTagId))
                    newTagId = "";
                Translator translator = new Translator();
                // Splitting an empty string gives one empty entry, which the removals drop, so an
                // empty side ends up as an empty set.
                Set<String> oldSet = new HashSet<String>(Arrays.asList(oldTagId.split(STRING_DELIMITER)));
                oldSet.remove(null); // remove all instances of null
                oldSet.remove(""); // remove all instances of empty string
                Set<String> newSet = new HashSet<String>(Arrays.asList(newTagId.split(STRING_DELIMITER)));
                newSet.remove(null); // remove all instances of null
                newSet.remove(""); // remove all instances of empty string
                Set<String> allTags = new HashSet<String>(oldSet);
                allTags.addAll(newSet);
                // get titles of all the tags
                Map<String, String> tagIdNameMap = getTagIdsNameMap(allTags);
                // Make the audit history strings to display
                String oldTagString = Translator.getFormattedTagNames(oldSet, tagIdNameMap);
                String newTagString = Translator.getFormattedTagNames(newSet, tagIdNameMap);
                auditHistoryRow.setOldValue(oldTagString);
                auditHistoryRow.setNewValue(newTagString);

            }
        }
    }

    // Combines the object's own audit rows with the audit rows of its relationships, orders them
    // newest first, filters relationship and attachment rows in memory, then resolves users and
    // folder paths as getAuditHistory does.
    public AuditHistoryList getAuditHistoryIncludeAssociationAndAttachment(ObjectKey objectId,
            Filter filter,
            UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException {

        Query query = ListAuditTrailQuery.getAuditHistory(objectId, filter, false);
        final AuditHistoryListPostProcessor queryPostProcessor = new AuditHistoryListPostProcessor();
        query.addPostProcessor(queryPostProcessor);

        AuditHistoryList auditHistoryList = (AuditHistoryList) query.execute(new AuditHistoryList());

        //get GenericRelationShiplist
        Map<String, GenericRelationshipRow> relationshipIdToRowMap = new HashMap<String, GenericRelationshipRow>(); //dataId or relationshipId as key
        // Each relationship guid is used twice: in the id array for the association query and as
        // the map key that later matches audit rows whose object guid is that relationship.
        GenericRelationshipList relationshipList = relationshipService.getRelationshipsHistory(objectId);
        String[] relationships = new String[relationshipList.size()];
        int i = 0;
        for (Object aRelationshipList : relationshipList) {
            GenericRelationshipRow row = (GenericRelationshipRow) aRelationshipList;
            String id = row.getId().getGuid();
            relationships[i++] = id;
            relationshipIdToRowMap.put(id, row);
        }

        AuditHistoryList assocAuditHistoryList = new AuditHistoryList();
        // The association query runs only when the object has relationship history; otherwise the
        // association list stays empty.
        if (relationships.length > 0) {
            Query auditHistorysAssocQuery = ListAuditTrailQuery.getAuditHistoryAssocationQuery(relationships, filter);
            AuditHistoryListPostProcessor auditHistoryAssocsPostProcessor = new AuditHistoryListPostProcessor();
            auditHistorysAssocQuery.addPostProcessor(auditHistoryAssocsPostProcessor);
            assocAuditHistoryList = (AuditHistoryList) auditHistorysAssocQuery.execute(assocAuditHistoryList);
        }

        // Sorts by creation date, newest first. A tie returns 1 rather than 0 because a TreeSet
        // drops elements that compare equal, so every row sharing a timestamp is kept.
        Set<AuditHistoryRow> auditHistoryOrderedSet = new TreeSet<AuditHistoryRow>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                AuditHistoryRow auditHistoryRow1Time = (AuditHistoryRow) o1;
                AuditHistoryRow auditHistoryRow2Time = (AuditHistoryRow) o2;
                int compare = auditHistoryRow2Time.getDateCreated().compareTo(auditHistoryRow1Time.getDateCreated());
                if (compare == 0) {
                    compare = 1;
                }
                return compare;
            }
        });

        // Moves rows out of the query's list into the sorted set so the same list object returned
        // by the query can be refilled in date order.
        Iterator iterator = auditHistoryList.iterator();
        while (iterator.hasNext()) {
            AuditHistoryRow auditHistoryRow = (AuditHistoryRow) iterator.next();
            auditHistoryOrderedSet.add(auditHistoryRow);
            iterator.remove();
        }

        for (Object anAssocAuditHistoryList : assocAuditHistoryList) {
            AuditHistoryRow auditHistoryRow = (AuditHistoryRow) anAssocAuditHistoryList;
            auditHistoryOrderedSet.add(auditHistoryRow);
        }

        auditHistoryList.addAll(auditHistoryOrderedSet);
// Call this first!!
        auditHistoryList.addColumn("newValueData");
        auditHistoryList.addColumn("oldValueData");

        // Attachments are listed only when some row's property name ends in _attachment, so
        // objects without such rows skip the attachment lookup.
        boolean hasAttachment = auditHistoryList.stream().anyMatch(r -> ((AuditHistoryRow) r).getPropertyName().endsWith("_attachment"));
        List<AttachmentData> attachmentList = hasAttachment ?
                attachmentService.listAttachments(objectId, true) : new ArrayList<AttachmentData>();
        // Keyed by attachment id, the form in which $add_attachment rows store their new values.
        Map<String, AttachmentData> attachmentIdToRowMap = new HashMap<String, AttachmentData>(); //dataId or attachmentId as key
        for (Object aAttachmentList : attachmentList) {
            AttachmentData row = (AttachmentData) aAttachmentList;
            attachmentIdToRowMap.put(row.getAttachmentId(), row);
        }

        // Runs before populateAuditHistoryList so rows dropped here never reach that later pass.
        auditHistoryListPostMappingProcessing(filter, auditHistoryList, attachmentIdToRowMap, relationshipIdToRowMap);

        // Fetch the related user objects. The associated User Ids are returned by the auditTrailDataProcessor.
        Map userIdToUserValueDOMap = queryPostProcessor.getUserIdToUserValueDOMap();
        Map userNameToUserValueDOMap = queryPostProcessor.getUserNameToUserValueDOMap(true);
        // This method will set the user identity on the new and old values of the auditing rows
        populateAuditHistoryList(userIdToUserValueDOMap, userNameToUserValueDOMap, null, auditHistoryList, true);
        return auditHistoryList;
    }

    // Checks one relationship audit row against the parsed criteria and sets a key to false when
    // it fails. Keys absent from the map are skipped and passing keys are left as they were. Value
    // matches look inside the lowercased target guid or title, so a match string abc hits a title
    // containing ABC. Date bounds are inclusive: a date equal to a bound passes.
    private void filterAssociations(HashMap filterCriteria,
            AuditHistoryRow auditHistoryRow,
            GenericRelationshipRow row,
            String newValueMatch,
            String oldValueMatch,
            Date beginOfDate,
            Date endOfDate,
            String createByUser) {
        String id = row.getTargetId().getGuid().toLowerCase();
        String title = row.getTargetTitle().toLowerCase();

        if (filterCriteria.get("newValue") != null) {
            if (auditHistoryRow.getNewValue() == null) {
                filterCriteria.put("newValue", false);
            } else {
                if (!id.contains(newValueMatch) && !title.contains(newValueMatch)) {
                    filterCriteria.put("newValue", false);
                }
            }
        }
        if (filterCriteria.get("oldValue") != null) {
            if (auditHistoryRow.getOldValue() == null) {
                filterCriteria.put("oldValue", false);
            } else {
                if (!id.contains(oldValueMatch) && !title.contains(oldValueMatch)) {
                    filterCriteria.put("oldValue", false);
                }
            }
        }
        if (filterCriteria.get("dateCreated") != null) {
            // Creation rows are dated by the relationship's creation date, all other rows by its
            // last modification date.
            if (auditHistoryRow.getPropertyName().equals("$create")) {
                if (row.getDateCreated().before(beginOfDate) || row.getDateCreated().after(endOfDate)) {
                    filterCriteria.put("dateCreated", false);
                }
            } else {
                if (row.getDateLastModified().before(beginOfDate) || row.getDateLastModified().after(endOfDate)) {
                    filterCriteria.put("dateCreated", false);
                }
            }
        }
        if (filterCriteria.get("createdBy") != null) {
            // The user check is an exact, case-sensitive comparison, unlike the lowercased value
            // checks.
            if (!row.getCreatedBy().equals(createByUser)) {
                filterCriteria.put("createdBy", false);
            }
        }
    }

    // Its only caller passes met as true, because attachment rows are built only for
    // $add_attachment. So the old-value criterion fails whenever it is active, and the audit row's
    // own date and creator are used only when the attachment entry is null.
    private void filterAttachments(HashMap filterCriteria,
            AuditHistoryRow auditHistoryRow,
            AttachmentData row,
            String newValueMatch,
            String oldValueMatch,
            Date beginOfDate,
            Date endOfDate,
            String createByUser,
            boolean met) {

        String oldValue = auditHistoryRow.getOldValue();

        if (filterCriteria.get("newValue") != null) {
            // For added attachments the new-value match is checked against the file name, failing
            // when the attachment is missing, and the old-value criterion always fails. For other
            // rows the old-value text is matched and the new-value criterion always fails.
            if (met && row != null) {
                if (!row.getFileName().toLowerCase().contains(newValueMatch))
                    filterCriteria.put("newValue", false);
            } else {
                filterCriteria.put("newValue", false);
            }
        }
        if (filterCriteria.get("oldValue") != null) {
            if (!met) {
                if (!oldValue.toLowerCase().contains(oldValueMatch))
                    filterCriteria.put("oldValue", false);
            } else {
                filterCriteria.put("oldValue", false);
            }
        }
        if (filterCriteria.get("dateCreated") != null) {
            // Added attachments that are found use the attachment's own creation date and
            // uploader. Other rows use the audit row's date and creator.
            if (met && row != null) {
                if (row.getDateCreated().before(beginOfDate) || row.getDateCreated().after(endOfDate))
                    filterCriteria.put("dateCreated", false);
            } else {
                if (auditHistoryRow.getDateCreated().before(beginOfDate) || auditHistoryRow.getDateCreated().after(endOfDate))
                    filterCriteria.put("dateCreated", false);
            }
        }
        if (filterCriteria.get("createdBy") != null) {
            if (met && row != null) {
                if (!row.getCreatedByUsername().equals(createByUser))
                    filterCriteria.put("createdBy", false);
            } else {
                if (!auditHistoryRow.getCreatedBy().equals(createByUser))
                    filterCriteria.put("createdBy", false);
            }

        }
    }

    // First turns the filter's top-level string and date filters into criteria: a key in
    // filterCriteria means that criterion is active, and its value records pass or fail for the
    // row being checked. Then it walks the list, dropping relationship and attachment rows that
    // fail any active criterion and rewriting the survivors for display; other rows pass through
    // untouched. Filters nested inside inner combiners are not examined.
    private void auditHistoryListPostMappingProcessing(Filter filter,
            AuditHistoryList auditHistoryList,
            Map attachmentIdToRowMap,
            Map relationshipIdToRowMap) {
        String newValueMatch = null;
        String oldValueMatch = null;
        Date beginOfDate = null;
        Date endOfDate = null;
        String createByUser = null;
        HashMap filterCriteria = new HashMap();
        boolean filtering = false;
        FilterCombiner filterCombiner;

        // Criteria are read only from a non-empty filter; with none, filtering stays false and no
        // row is dropped for failing a criterion.
        if (filter != null && ((FilterCombiner) filter).size() != 0) {
            filtering = true;
            filterCombiner = (FilterAndCombiner) filter;

            Iterator iterator = filterCombiner.getFilterSet().iterator();
            while (iterator.hasNext()) {
                Filter pendingFilter = (Filter) iterator.next();
                // Only newValue, oldValue and createdBy string filters become criteria. Value
                // matches are lowercased for case-insensitive checks, while the user name is kept
                // as given. Any date filter becomes the dateCreated criterion, and the last one
                // seen sets the bounds.
                if (pendingFilter instanceof StringFilter) {
                    String fieldName = ((StringFilter) pendingFilter).getTarget().getFieldName();
                    if ("newValue".equals(fieldName)) {
                        filterCriteria.put("newValue", true);
                        newValueMatch = ((StringFilter) pendingFilter).getMatch().toString().toLowerCase();
                    } else if ("oldValue".equals(fieldName)) {
                        filterCriteria.put("oldValue", true);
                        oldValueMatch = ((StringFilter) pendingFilter).getMatch().toString().toLowerCase();
                    } else if ("createdBy".equals(fieldName)) {
                        filterCriteria.put("createdBy", true);
                        createByUser = ((StringFilter) pendingFilter).getMatch().toString();
                    }
                } else if (pendingFilter instanceof DateFilter) {
                    filterCriteria.put("dateCreated", true);
                    beginOfDate = ((DateFilter) pendingFilter).getLowerBound();
                    endOfDate = ((DateFilter) pendingFilter).getUpperBound();
                }
            }
        }

        outerLoop:
        for (int i = 0; i < auditHistoryList.size(); i++) {
            AuditHistoryRow auditHistoryRow = (AuditHistoryRow) auditHistoryList.get(i);
            String dataId = auditHistoryRow.getObjectId().getGuid();
            // Rows whose object guid starts with reln are treated as relationship rows and looked
            // up in the relationship history by that guid.
            if (dataId.startsWith("reln")) {
                GenericRelationshipRow row = (GenericRelationshipRow) relationshipIdToRowMap.get(dataId);
                if (row != null) {
                    if (filtering) {
                        filterAssociations(filterCriteria, auditHistoryRow, row, newValueMatch, oldValueMatch, beginOfDate, endOfDate, createByUser);
                        // Criteria are reset only when a row fails; a passing row leaves every
                        // value true, so the next row starts with every criterion true either way.
                        if (filterCriteria.size() > 0) {
                            Iterator iterator = filterCriteria.keySet().iterator();
                            boolean met = true;
                            while (iterator.hasNext()) {
                                if (!((Boolean) filterCriteria.get(iterator.next()))) {
                                    met = false;
                                    break;
                                }
                            }
                            // Drop rows that fail any of the filter criteria
                            if (!met) {
                                // Removing shifts the next row into index i, so i is stepped back
                                // to revisit that index.
                                auditHistoryList.remove(i);
                                i--;
                                resetCriteria(filterCriteria);
                                continue;
                            }
                        }
                    }

                    // Create and delete rows get association property names and carry the target's
                    // guid and title on the side that changed: the new value for create, the old
                    // value for delete.
                    if (auditHistoryRow.getPropertyName().equals("$create")) {
                        auditHistoryRow.setPropertyName("$create_association");
                        auditHistoryRow.setNewValue(row.getTargetId().getGuid());
                        auditHistoryRow.setNewValueData(new String[]{row.getTargetTitle()});
                    } else if (auditHistoryRow.getPropertyName().equals("$delete")) {
                        auditHistoryRow.setPropertyName("$delete_association");
                        auditHistoryRow.setOldValue(row.getTargetId().getGuid());
                        auditHistoryRow.setOldValueData(new String[]{row.getTargetTitle()});
                    }
                } else {
                    // A relationship row with no matching history entry is dropped even when no
                    // filter is given.
                    auditHistoryList.remove(i);
                    i--;
                }
            } else if (auditHistoryRow.getPropertyName().endsWith("_attachment")) {
                boolean createAttachment = false;
                AttachmentData[] attachmentRows = null;
                // Only added attachments resolve their newline-separated ids against the
                // attachment map; an id not in the map leaves a null slot, which filterAttachments
                // treats as failing the new-value check.
                if (auditHistoryRow.getPropertyName().equals("$add_attachment")) {
                    createAttachment = true;
                    String newValue = auditHistoryRow.getNewValue();
                    if (!StringUtil.isEmpty(newValue)) {
                        String[] newValues = newValue.split(STRING_DELIMITER);
                        attachmentRows = new AttachmentData[newValues.length];
                        for (int j = 0; j < newValues.length; j++) {
                            attachmentRows[j] = (AttachmentData) attachmentIdToRowMap.get(newValues[j].trim());
                        }
                    }
                }

                // Deleted attachment rows, and added rows with an empty new value, skip the
                // criteria entirely and are always kept. For an added row every listed attachment
                // must pass; the first failure drops the whole row and skips the rewrite below.
                if (filtering && attachmentRows != null && attachmentRows.length > 0) {
                    for (int j = 0; j < attachmentRows.length; j++) {
                        filterAttachments(filterCriteria, auditHistoryRow, attachmentRows[j], newValueMatch, oldValueMatch, beginOfDate, endOfDate, createByUser, createAttachment);
                        if (filterCriteria.size() > 0) {
                            Iterator iterator = filterCriteria.keySet().iterator();
                            while (iterator.hasNext()) {
                                // Drop rows that fail any of the filter criteria
                                if (!((Boolean) filterCriteria.get(iterator.next()))) {
                                    auditHistoryList.remove(i);
                                    i--;
                                    resetCriteria(filterCriteria);
                                    continue outerLoop;
                                }
                            }
                        }
                    }
                }
                // Surviving attachment rows get a plain create or delete operation, and added rows
                // also carry the resolved AttachmentData array as new value data.
                if (createAttachment) {
                    auditHistoryRow.setOperation("create");
                    auditHistoryRow.setNewValueData(attachmentRows);
                } else {
                    auditHistoryRow.setOperation("delete");
                }
            }
        }
    }

    // Sets every active key back to true without removing any, so the set of active criteria stays
    // the one parsed from the filter. Only existing keys are overwritten, so the key set does not
    // change during iteration.
    private void resetCriteria(HashMap map) {
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            map.put(iterator.next(), true);
        }
    }


    public AuditHistoryList getAuditHistory(Path objectPath, Filter entityFilter,
            UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException {
        // Resolves the path to an object key and uses the two-argument form, so planning folder
        // ids are transformed into paths.
        return getAuditHistory(coreService.getObjectKey(objectPath), entityFilter);
    }


    public AuditHistoryList getAuditHistoryIncludeAssociationAndAttachment(Path objectPath, Filter entityFilter,
            UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException {
        // Resolves the path to an object key and then follows the same merge, filter and populate
        // steps as the key-based overload.
        return getAuditHistoryIncludeAssociationAndAttachment(coreService.getObjectKey(objectPath), entityFilter);
    }

    public RecentObjectList listRecentObjects(UserSessionKey... sessionKey) {
        // The overloads without a count leave the number of entries to the query class.
        return RecentObjectListQuery.execute();
    }

    public RecentObjectList listRecentObjects(int count, UserSessionKey... sessionKey) {
        return RecentObjectListQuery.execute(count);
    }

    public RecentObjectList listRecentRepositories(UserSessionKey... sessionKey) {
        return RecentRepositoryListQuery.execute();
    }

    public RecentObjectList listRecentRepositories(int count, UserSessionKey... sessionKey) {
        return RecentRepositoryListQuery.execute(count);
    }

    public RecentProjectList listRecentProjects(UserSessionKey... sessionKey) {
        return RecentProjectListQuery.execute();
    }

    public RecentProjectList listRecentProjects(int count, UserSessionKey... sessionKey) {
        return RecentProjectListQuery.execute(count);
    }

    // Returns a cached path when there is one. Otherwise it loads the folder and prepends each
    // ancestor's title while that ancestor is a planning folder, stopping at the first ancestor of
    // another type, which is left out. Example: planning folder Sprint 2 inside planning folder
    // Release 1 inside another folder type gives Release 1 > Sprint 2. An empty id or a missing
    // folder returns an empty string and is not cached.
    private String getPfFullPath(Map<String, String> pfIdFullPathMap, String pfId) {
        if (pfIdFullPathMap.containsKey(pfId)) {
            return pfIdFullPathMap.get(pfId);
        } else {
            FolderDO pfFolder;
            try {
                if (StringUtil.isEmpty(pfId)) {
                    return "";
                }
                pfFolder = coreService.getFolderData(new PlanningFolderKey(pfId), true);
                StringBuilder fullPath = new StringBuilder();
                fullPath.append(pfFolder.getTitle());
                pfFolder = coreService.getFolderData(pfFolder.getParentFolderId(), true);
                while (pfFolder.getType().equals(PlanningFolderType.getType())) {
                    fullPath.insert(0, pfFolder.getTitle() + " > ");
                    pfFolder = coreService.getFolderData(pfFolder.getParentFolderId(), true);
                }
                pfIdFullPathMap.put(pfId, fullPath.toString());
                return fullPath.toString();
            } catch (NoSuchObjectException e) {
                return "";
            }
        }
    }

    private Map<String, String> getTagIdsNameMap(Set<String> allTagIdSet) {
        // Resolves all tag ids to names in one tag service call.
        return tagService.getTagIdNameMap(allTagIdSet);
    }

    public void pruneRecentAccessForUser(String userKey, RecentAccessType type, int trimCount,
            UserSessionKey... sessionKey) {
        mRecentAccessHelper.pruneRecentAccessForUser(userKey, type, trimCount);
    }

    public List<AuditHistoryData> getAuditHistory(String objectId, int firstResult, int pageSize,
            UserSessionKey... sessionKey) {
        // Checks the total transaction count first and returns an immutable empty list when
        // firstResult is at or past it, for example 40 transactions and firstResult 40; this costs
        // one count query on every call.
        if (firstResult >= getTotalAuditTransactionCount(objectId)) {
            return Collections.emptyList();
        }
        return mAuditingHelper.getAuditHistory(objectId, firstResult, pageSize);
    }

    public int getTotalAuditTransactionCount(String objectId, UserSessionKey... sessionKey) {
        return mAuditingHelper.getTotalTransactionCount(objectId);
    }

    public IAuditChange getLatestAuditChangeForObject(String objectId, String propertyName,
            UserSessionKey... sessionKey) {
        return mAuditingHelper.getLatestAuditChangeForObject(objectId, propertyName);
    }
}
