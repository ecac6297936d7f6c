/*
 * Runs the platform's statistics service as a singleton that connects a statistics event listener
 * to two event services at startup and schedules five cron-driven statistics jobs. Each public
 * call goes to a per-domain helper for tasks, artifacts, documents, file releases, projects or
 * project activity. The processRequestUpdate and processStatisticUpdate overloads turn item,
 * folder and field events into lists of statistic requests, or pass statistics events on to
 * helpers. processRequest sends a single request to a helper based on its type string. The
 * listener field is shared state: start creates it, and processStatisticRequests and stop use it,
 * so start has to run before either of them.
 */
package com.galroto.ctf.statistics.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.statistics.ArtifactStatisticRequest;
import com.galroto.ctf.statistics.DocumentStatisticRequest;
import com.galroto.ctf.statistics.FrsStatisticRequest;
import com.galroto.ctf.statistics.StatisticRequest;
import com.galroto.ctf.statistics.TaskStatisticRequest;
import com.galroto.ctf.statistics.ejb.ArtifactStatisticHelper;
import com.galroto.ctf.statistics.ejb.StatisticsEventListener;
import com.galroto.ctf.statistics.ejb.impl.ActivityStatisticHelperBean;
import com.galroto.ctf.statistics.ejb.impl.DocumentStatisticHelperBean;
import com.galroto.ctf.statistics.ejb.impl.FrsStatisticHelperBean;
import com.galroto.ctf.statistics.ejb.impl.ProjectStatisticHelperBean;
import com.galroto.ctf.statistics.ejb.impl.StatisticsEventListenerBean;
import com.galroto.ctf.statistics.ejb.impl.TaskStatisticHelperBean;
import com.galroto.ctf.statistics.jobs.ArtifactStatisticsJob;
import com.galroto.ctf.statistics.jobs.DocumentStatisticsJob;
import com.galroto.ctf.statistics.jobs.FrsStatisticsJob;
import com.galroto.ctf.statistics.jobs.ProjectActivityStatisticsJob;
import com.galroto.ctf.statistics.jobs.TaskStatisticsJob;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.galroto.ctf.statistics.service.StatisticsServiceRemote;
import com.galroto.ctf.statistics.util.SiteStatisticUtil;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.event.FieldEvent;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.StatisticsEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.statistics.ArtifactStatisticList;
import com.jalvinex.sf.server.services.statistics.DocumentStatisticList;
import com.jalvinex.sf.server.services.statistics.FrsStatisticList;
import com.jalvinex.sf.server.services.statistics.SfDotNetConfigurationException;
import com.jalvinex.sf.server.services.statistics.SiteStatisticList;
import com.jalvinex.sf.server.services.statistics.TaskStatisticList;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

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

@Singleton
@Local(StatisticsService.class)
@Remote(StatisticsServiceRemote.class)
@Profiled
@Interceptors(SessionInterceptor.class)
@DependsOn({"events-impl.jar#EventServiceImpl",
        "events-impl.jar#Event2ServiceImpl", "core.jar#CacheServiceImpl",
        "core.jar#SchedulerServiceImpl"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class StatisticsServiceImpl extends Service implements
        StatisticsService {
    @Inject
    private Logger smLogger;
    // Jobs and triggers are named in pairs per domain. All five jobs share STATISTICS_JOB_GROUP
    // and all five triggers share STATISTICS_TRIGGER_GROUP, and each name is passed to scheduleJob
    // together with its group.
    private static final String TASK_JOB_NAME = "taskStatisticsJob";
    private static final String TASK_TRIGGER_NAME = "taskStatisticsTrigger";

    private static final String ARTIFACT_JOB_NAME = "artifactStatisticsJob";
    private static final String ARTIFACT_TRIGGER_NAME = "artifactStatisticsTrigger";

    private static final String DOCUMENT_JOB_NAME = "documentStatisticsJob";
    private static final String DOCUMENT_TRIGGER_NAME = "documentStatisticsTrigger";

    private static final String FRS_JOB_NAME = "frsStatisticsJob";
    private static final String FRS_TRIGGER_NAME = "frsStatisticsTrigger";

    private static final String PROJECT_ACTIVITY_JOB_NAME = "projectActivityStatsJob";
    private static final String PROJECT_ACTIVITY_TRIGGER_NAME = "projectActivityStatsTrigger";

    private static final String STATISTICS_JOB_GROUP = "statisticsJobGroup";
    private static final String STATISTICS_TRIGGER_GROUP = "statisticsTriggerGroup";

    // Stays null until start runs. The same instance is registered with both event2Service and
    // eventService and later receives the lists given to processStatisticRequests.
    private StatisticsEventListener mStatisticsEventListener;
    
    @Inject
    private TaskStatisticHelperBean taskStatisticHelper;

    @Inject
    private FrsStatisticHelperBean frsStatisticHelper;

    @Inject
    private DocumentStatisticHelperBean documentStatisticHelper;

    // The artifact helper is injected as an EJB through its interface, while the other helpers are
    // CDI-injected concrete beans.
    @EJB
    private ArtifactStatisticHelper artifactStatisticHelper;

    @Inject
    private ProjectStatisticHelperBean projectStatisticHelper;
    
    @Inject
    private ActivityStatisticHelperBean activityStatisticHelper;

    @EJB
    private EventService eventService;
    
    @EJB
    Event2Service event2Service;

    @EJB
    private CacheService cacheService;
    
    @EJB
    private SchedulerService schedulerService;

    // Runs once after injection, in this order: create the listener, register it for asynchronous
    // and then synchronous delivery, then schedule the jobs. Both registrations need the listener
    // instance created on the first line.
    @PostConstruct
    private void start() {
        // Created with new, so the container does not manage this instance.
        mStatisticsEventListener = new StatisticsEventListenerBean();

        // Asynchronous registration uses the listener's own async filter and topic patterns
        // covering every item, folder and statistics event. The numeric argument 1000 is passed as
        // given.
        event2Service
                .registerAsynchronousEventListener(
                        mStatisticsEventListener,
                        1000,
                        mStatisticsEventListener.getAsyncEventFilter(),
                        new String[] { "object.item.*", "object.folder.*",
                                "statistics.*" });

        // Also registered for synchronous delivery, with a separate filter taken from the
        // listener.
        eventService.registerEventListener(mStatisticsEventListener,
                mStatisticsEventListener.getEventFilter());

        // schedule task statistics
        this.schedulerService.scheduleJob(TASK_JOB_NAME, STATISTICS_JOB_GROUP,
                TaskStatisticsJob.class, TASK_TRIGGER_NAME,
                STATISTICS_TRIGGER_GROUP, "0 0 0 * * ?");

        // schedule artifact statistics
        this.schedulerService.scheduleJob(ARTIFACT_JOB_NAME,
                STATISTICS_JOB_GROUP, ArtifactStatisticsJob.class,
                ARTIFACT_TRIGGER_NAME, STATISTICS_TRIGGER_GROUP,
                "0 0 0 * * ?");

        // schedule document statistics
        this.schedulerService.scheduleJob(DOCUMENT_JOB_NAME,
                STATISTICS_JOB_GROUP, DocumentStatisticsJob.class,
                DOCUMENT_TRIGGER_NAME, STATISTICS_TRIGGER_GROUP,
                "0 0 0 * * ?");

        //schedule frs statistics
        this.schedulerService.scheduleJob(FRS_JOB_NAME, STATISTICS_JOB_GROUP,
                FrsStatisticsJob.class, FRS_TRIGGER_NAME,
                STATISTICS_TRIGGER_GROUP, "0 0 0 * * ?");

        // schedule project activity statistics
        this.schedulerService.scheduleJob(PROJECT_ACTIVITY_JOB_NAME,
                STATISTICS_JOB_GROUP, ProjectActivityStatisticsJob.class,
                PROJECT_ACTIVITY_TRIGGER_NAME, STATISTICS_TRIGGER_GROUP,
                "0 0 0/4 * * ?");
    }

    // Returns a fixed string whatever serviceInfo holds, so it only shows that the singleton is
    // reachable.
    @Override
    public String status(ServiceMetaData serviceInfo)
            throws SfApplicationException {
        return "Service running.";
    }

    // Both the asynchronous registration and the registration with eventService are removed here.
    @PreDestroy
    private void stop() {
        // This call is outside the try block, so an exception here propagates and the synchronous
        // removal below never runs.
        event2Service
                .unregisterAsynchronousEventListener(mStatisticsEventListener);
        try {
            eventService.removeEventListener(mStatisticsEventListener);
        } catch (Exception e) {
            // ignore exceptions on shutdown
        }
    }

    // The userSessionKey varargs are never read in these bodies. These methods pass through the
    // class-level SessionInterceptor and Profiled, unlike the methods marked
    // @ExcludeClassInterceptors further down.
    @Override
    public TaskStatisticList listTaskStatistics(ProjectKey projectKey,
            Filter filters, UserSessionKey... userSessionKey) {
        return taskStatisticHelper.listTaskStatistics(projectKey, filters);
    }

    @Override
    public ArtifactStatisticList listArtifactStatistics(ProjectKey projectKey,
            Filter filters, UserSessionKey... userSessionKey) {
        return artifactStatisticHelper.listArtifactStatistics(projectKey,
                filters);
    }

    @Override
    public DocumentStatisticList listDocumentStatistics(ProjectKey projectKey,
            Filter filters, UserSessionKey... userSessionKey) {
        return documentStatisticHelper.listDocumentStatistics(projectKey,
                filters);
    }

    // Delegates the download count for the given path to the document helper and returns nothing.
    @Override
    public void countDocumentDownload(ProjectPath projectPath,
            UserSessionKey... userSessionKey) {
        documentStatisticHelper.countDocumentDownload(projectPath);
    }

    @Override
    public FrsStatisticList listFrsStatistics(ProjectKey projectKey,
            Filter filters,
            UserSessionKey... userSessionKey) {
        return frsStatisticHelper.listFrsStatistics(projectKey, filters);
    }

    @Override
    public void countFrsDownload(ProjectPath projectPath,
            UserSessionKey... userSessionKey) {
        frsStatisticHelper.countFrsDownload(projectPath);
    }

    @Override
    public void verifySfDotNetIntegration(UserSessionKey... userSessionKey)
            throws SfDotNetConfigurationException {
        projectStatisticHelper.verifySfDotNetIntegration();
    }

    // Site statistics come from a static utility rather than an injected helper.
    @Override
    public SiteStatisticList listSiteStatistics(UserSessionKey... userSessionKey) {
        return SiteStatisticUtil.listSiteStatistics();
    }

    // The raw Map is passed on unchanged, and nothing here checks its keys or values.
    @Override
    public void updateAllProjectStatistics(Map projectStatistics,
            UserSessionKey... userSessionKey) {
        projectStatisticHelper.updateAllProjectStatistics(projectStatistics);
    }

    @Override
    public long getProjectHits(ProjectKey projectKey, Date statDate,
            UserSessionKey... userSessionKey) {
        return projectStatisticHelper.getProjectHits(projectKey, statDate);
    }

    @Override
    public long getProjectAdminHits(ProjectKey projectKey, Date statDate,
            UserSessionKey... userSessionKey) {
        return projectStatisticHelper.getProjectAdminHits(projectKey, statDate);
    }

    // Region and key are both "ProjectActivityCache". On a miss the map is recalculated and
    // returned directly, and this method does not put the result into the cache itself. A later
    // call therefore recalculates again unless something else fills the entry.
    @Override
    public Map getCachedProjectActivityMap(UserSessionKey... userSessionKey) {
        Map activityRankingMap = (Map) cacheService.getCachedObject(
                "ProjectActivityCache",
                "ProjectActivityCache");

        if (activityRankingMap == null) {
            return activityStatisticHelper.calculateProjectActivity();
        } else {
            return activityRankingMap;
        }
    }

    // Removing the entry makes the next getCachedProjectActivityMap call miss and recompute the
    // map.
    @Override
    public void invalidateCachedProjectActivityMap(
            UserSessionKey... userSessionKey) {
        cacheService.removeCachedObject(
                "ProjectActivityCache",
                "ProjectActivityCache");
    }

    // Depends on start having set the listener, and it runs the requests through the same listener
    // instance that receives events.
    @Override
    public void processStatisticRequests(List statisticRequests,
            UserSessionKey... userSessionKey) {
        mStatisticsEventListener.processRequests(statisticRequests);
    }

    // @ExcludeClassInterceptors skips the class-level interceptors, including SessionInterceptor,
    // for this method and every other method annotated the same way. The overload is chosen at
    // compile time from the static type of the request.
    @Override
    @ExcludeClassInterceptors
    public void processRequestNoAdjustment(ArtifactStatisticRequest artifactStatisticRequest, UserSessionKey... userSessionKey) {
        this.artifactStatisticHelper.processRequestNoAdjustment(artifactStatisticRequest);
    }

    @Override
    @ExcludeClassInterceptors
    public void processRequestNoAdjustment(DocumentStatisticRequest documentStatisticRequest, UserSessionKey... userSessionKey) {
        this.documentStatisticHelper.processRequestNoAdjustment(documentStatisticRequest);
    }

    @Override
    @ExcludeClassInterceptors
    public void processRequestNoAdjustment(FrsStatisticRequest frsStatisticRequest, UserSessionKey... userSessionKey) {
        this.frsStatisticHelper.processRequestNoAdjustment(frsStatisticRequest);
    }

    // The helper returns the activity map, as used in getCachedProjectActivityMap, but the result
    // is discarded here.
    @Override
    @ExcludeClassInterceptors
    public void calculateProjectActivity(UserSessionKey... userSessionKey) {
        this.activityStatisticHelper.calculateProjectActivity();
    }

    @Override
    @ExcludeClassInterceptors
    public void createProjectStatistics(UserSessionKey... userSessionKey) {
        this.projectStatisticHelper.createProjectStatistics();
    }

    @Override
    @ExcludeClassInterceptors
    public void processRequestNoAdjustment(TaskStatisticRequest taskStatisticRequest, UserSessionKey... userSessionKey) {
        this.taskStatisticHelper.processRequestNoAdjustment(taskStatisticRequest);
    }


    // The request goes to a helper based on its type string, and the cast has to match that
    // string. For example, type "file_release" carrying an FrsStatisticRequest goes to the FRS
    // helper. A type of "task" carrying any other class fails with ClassCastException. Any other
    // string is ignored without effect, and a null type throws NullPointerException on equals.
    @Override
    @ExcludeClassInterceptors
    public void processRequest(StatisticRequest statisticRequest) {
        if (statisticRequest.getType().equals("task")) {
            taskStatisticHelper.processRequest((TaskStatisticRequest) statisticRequest);
        } else if (statisticRequest.getType().equals("artifact")) {
            artifactStatisticHelper.processRequest((ArtifactStatisticRequest) statisticRequest);
        } else if (statisticRequest.getType().equals("document")) {
            documentStatisticHelper.processRequest((DocumentStatisticRequest) statisticRequest);
        } else if (statisticRequest.getType().equals("file_release")) {
            frsStatisticHelper.processRequest((FrsStatisticRequest) statisticRequest);
        }
    }

    @Override
    @ExcludeClassInterceptors
    public List processRequestUpdate(ItemEvent event) {
        // Both snapshots are cast to ItemDO. Only the original's type is checked below, and the
        // updated object is cast to the same concrete class.
        ItemDO originalDO = (ItemDO) event.getOriginalDO();
        ItemDO updatedDO = (ItemDO) event.getUpdateDO();
        
        // An event flagged to ignore statistics produces no requests at all, even for a matching
        // type.
        if (!event.isIgnoreStatUpdate()) {
            // At most one branch runs per event; each one logs the GUID only when debug is on and
            // returns the helper's list as is.
            if (TaskType.getType().equals(originalDO.getType())) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Processing task stats for task: " + originalDO.getId().getGuid());
                }
                return taskStatisticHelper.generateTaskStatisticRequests(event.getEventOperation(),
                        (TaskDO) originalDO, (TaskDO) updatedDO);
            } else if (ArtifactType.getType().equals(originalDO.getType())){
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Processing artifact stats for artifact: " + originalDO.getId().getGuid());
                }
                return artifactStatisticHelper.generateArtifactStatisticRequests(event.getEventOperation(),
                        (ArtifactDO) originalDO, (ArtifactDO) updatedDO);
            } else if (DocumentType.getType().equals(originalDO.getType())) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Processing document stats for document: " + originalDO.getId().getGuid());
                }
                return documentStatisticHelper.generateDocumentStatisticRequests(event.getEventOperation(),
                        (DocumentDO) originalDO, (DocumentDO) updatedDO);
            }
        }
        // Returned both for ignored events and for item types other than task, artifact or
        // document, so callers always receive a list here.
        return new ArrayList();
    }

    @Override
    @ExcludeClassInterceptors
    public List processStatisticUpdate(FolderEvent event) {
        // Folder snapshots are cast the same way as items, and only the original's type decides
        // the branch.
        FolderDO originalDO = (FolderDO) event.getOriginalDO();
        FolderDO updatedDO = (FolderDO) event.getUpdateDO();

        // Only file-release packages produce requests.
        if (PackageType.getType().equals(originalDO.getType())) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Processing document stats for frs package: " + originalDO.getId().getGuid());
            }
            return frsStatisticHelper.generateFrsStatisticRequests(event.getEventOperation(),
                    (PackageDO) originalDO, (PackageDO) updatedDO);
        }
        // Unlike the item and field overloads, folders that are not packages give null rather than
        // an empty list, so callers have to check for null.
        return null;
    }

    @Override
    @ExcludeClassInterceptors
    public void processStatisticUpdate(StatisticsEvent event) {
        // The two type checks are independent ifs, and the event's context string is only logged.
        // The helpers decide what to record.
        if (DocumentType.getType().equals(event.getObjectType())) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Processing stats event for document in: " + event.getContext());
            }
            documentStatisticHelper.processEvent(event);
        }
        if (FrsFileType.getType().equals(event.getObjectType())) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Processing stats event for frs file in: " + event.getContext());
            }
            frsStatisticHelper.processEvent(event);
        }
    }

    @Override
    @ExcludeClassInterceptors
    public List processStatisticUpdate(FieldEvent event) {
        // Field events are told apart by the object type of the field's folder, not by the field's
        // own type.
        FieldDO originalDO = (FieldDO) event.getOriginalDO();
        FieldDO updatedDO = (FieldDO) event.getUpdateDO();

        // Only fields whose folder is a tracker produce requests, through the two-argument
        // overload that takes the old and new field definitions.
        if (TrackerType.getType().equals(originalDO.getFolderId().getObjectType())) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Processing artifact stats for field change: " + originalDO.getId().getGuid());
            }
            return artifactStatisticHelper.generateArtifactStatisticRequests(originalDO, updatedDO);
        }
        // Fields in any other kind of folder give an empty list, never null.
        return new ArrayList();
    }
}
