/*
 * Maps each service bean to a public static no-argument getter that passes a module, a bean name
 * and a business interface to ServiceUtilRestrictedIF.lookupService and returns the result as that
 * interface. ServiceManager.createService also finds these getters by reflection: it builds "get"
 * plus a service name, so a deployed service whose name matches a getter is taken from here and is
 * started by a reflective status call instead of Service.start. A name with no getter falls back
 * to the descriptor's implementation class. Every getter but two passes CORE_MODULE;
 * DatamartService uses DATAMART_MODULE and ServerStateService uses CLUSTER_MODULE.
 */
package com.jalvinex.sf.server.services;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationexport.service.ApplicationExportService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.artifactsview.service.TeamArtifactsViewPreferenceService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.change.service.ChangeApprovalService;
import com.galroto.ctf.chart.service.ChartService;
import com.galroto.ctf.cluster.ServerStateService;
import com.galroto.ctf.codesearch.service.CodeSearchService;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.configuration.service.AppConfigurationService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.customizations.service.CustomizationService;
import com.galroto.ctf.dashboard.service.DashboardService;
import com.galroto.ctf.datamart.service.DatamartService;
import com.galroto.ctf.deployment.service.DeploymentService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.etl.service.EtlService;
import com.galroto.ctf.event.custom.service.CustomEventHandlerService;
import com.galroto.ctf.event2.custom.service.CustomEvent2Service;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.field.service.FolderLayoutService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.integrationdata.service.IntegrationDataService;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.news.service.NewsService;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.registry.service.RegistryService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.releasemanagement.service.ApplPackageService;
import com.galroto.ctf.releasemanagement.service.EnvironmentService;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.reporting.service.ReportingService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.simbel.service.SimbelService;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.galroto.ctf.storedmessage.service.StoredMessageService;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.taskboard.service.TaskboardService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.template.service.TemplateService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.galroto.ctf.wiki.service.WikiService;

/**
 * Static locator of the service beans, for code that cannot have them injected. Each getter looks
 * the bean up under its portable global JNDI name,
 * java:global/&lt;application&gt;/&lt;module&gt;/&lt;bean&gt;!&lt;interface&gt;, and keeps the proxy it
 * gets for the later calls (see {@link ServiceUtilRestrictedIF#lookupService(String)}). A failed
 * look-up throws an unchecked {@link com.galroto.ctf.base.SfSystemException}.
 */
public final class ServiceUtil {

    /** EJB module that holds every service bean not deployed in a module of its own. */
    private static final String CORE_MODULE = "core";
    /** EJB module of DatamartServiceImpl. */
    private static final String DATAMART_MODULE = "datamart";
    /** EJB module of ServerStateServiceImpl. */
    private static final String CLUSTER_MODULE = "cluster";

    /**
     * Private so the class is never instantiated; every getter is static, which ServiceManager
     * relies on when it calls them through Method.invoke with a null target.
     */
    private ServiceUtil() {
    }

    /**
     * @return the CoreService bean (CoreServiceImpl)
     */
    public static CoreService getCoreService() {
        // ServiceManager answers the service name "CoreService" with this getter: "get" +
        // "CoreService" gives getCoreService, which getMethod finds because it is public and takes
        // no parameters; renaming it or adding a parameter would send that name to the descriptor
        // fallback instead.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "CoreServiceImpl", CoreService.class);
    }

    /**
     * @return the TrackerService bean (TrackerServiceImpl)
     */
    public static TrackerService getTrackerService() {
        // As in every getter here, the bean name is the interface name plus "Impl"; when changing
        // one of them, keep the bean name, the interface class and the return type in step, since
        // the three arguments together name what is looked up.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "TrackerServiceImpl", TrackerService.class);
    }

    /**
     * @return the AccessControlService bean (AccessControlServiceImpl)
     */
    public static AccessControlService getAccessControlService() {
        // A failure inside this or any getter reaches ServiceManager wrapped in an
        // InvocationTargetException; the manager unwraps the cause and rethrows it in a
        // ServiceInitializationException that carries the service name.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "AccessControlServiceImpl",
                AccessControlService.class);
    }

    /**
     * @return the FieldService bean (FieldServiceImpl)
     */
    public static FieldService getFieldService() {
        // FieldService and FolderLayoutService come from the same package but are separate beans,
        // each with its own getter, bean name and service name.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "FieldServiceImpl", FieldService.class);
    }

    /**
     * @return the AuthenticationService bean (AuthenticationServiceImpl)
     */
    public static AuthenticationService getAuthenticationService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "AuthenticationServiceImpl",
                AuthenticationService.class);
    }

    /**
     * @return the ScmService bean (ScmServiceImpl)
     */
    public static ScmService getScmService() {
        // The manager's match is case-sensitive through getMethod: the name "ScmService" reaches
        // this getter, while "SCMService" finds none and falls to the descriptor's implementation
        // class, or to a ServiceInitializationException if there is no descriptor or no class.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "ScmServiceImpl", ScmService.class);
    }

    /**
     * @return the UserService bean (UserServiceImpl)
     */
    public static UserService getUserService() {
        // Through ServiceManager, a bean returned here is kept in its service map under
        // "UserService", so later getService calls for that name reuse it instead of calling this
        // getter again.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "UserServiceImpl", UserService.class);
    }

    /**
     * @return the PluggableService bean (PluggableServiceImpl)
     */
    public static PluggableService getPluggableService() {
        // Reaching this getter through getService("PluggableService") records the name as a
        // locator service, so starting it calls its status method by reflection rather than
        // Service.start.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "PluggableServiceImpl",
                PluggableService.class);
    }

    /**
     * @return the RBACService bean (RBACServiceImpl)
     */
    public static RBACService getRBACService() {
        // The getter keeps the acronym in capitals, so the service name that reaches it through
        // the manager must be exactly "RBACService".
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "RBACServiceImpl", RBACService.class);
    }

    /**
     * @return the DocumentService bean (DocumentServiceImpl)
     */
    public static DocumentService getDocumentService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "DocumentServiceImpl",
                DocumentService.class);
    }

    /**
     * @return the TaskService bean (TaskServiceImpl)
     */
    public static TaskService getTaskService() {
        // For a locator service the manager calls the first method named status that getMethods
        // returns on the object from here, passing a new ServiceMetaData when its first parameter
        // has that type and empty arrays for the trailing parameters; if the TaskService object
        // has no status method, nothing is called and the service is still recorded as started.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "TaskServiceImpl", TaskService.class);
    }

    /**
     * @return the DiscussionService bean (DiscussionServiceImpl)
     */
    public static DiscussionService getDiscussionService() {
        // When the manager stops services, an object from here gets stop only if it is a Service
        // instance; otherwise it is skipped, though its name is still removed from the started
        // list.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "DiscussionServiceImpl",
                DiscussionService.class);
    }

    /**
     * @return the FrsService bean (FrsServiceImpl)
     */
    public static FrsService getFrsService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "FrsServiceImpl", FrsService.class);
    }

    /**
     * @return the PlanningFolderService bean (PlanningFolderServiceImpl)
     */
    public static PlanningFolderService getPlanningFolderService() {
        // The result is returned as PlanningFolderService with no cast, so lookupService's result
        // must be assignable to that interface, the same class passed as its third argument.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "PlanningFolderServiceImpl",
                PlanningFolderService.class);
    }

    /**
     * @return the IntegrationService bean (IntegrationServiceImpl)
     */
    public static IntegrationService getIntegrationService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "IntegrationServiceImpl",
                IntegrationService.class);
    }

    /**
     * @return the TeamService bean (TeamServiceImpl)
     */
    public static TeamService getTeamService() {
        // Deploying a descriptor named "TeamService" while the manager runs starts it at once, so
        // this getter and the status call run inside deployService rather than at the next
        // startServices.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "TeamServiceImpl", TeamService.class);
    }

    /**
     * @return the AttachmentService bean (AttachmentServiceImpl)
     */
    public static AttachmentService getAttachmentService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "AttachmentServiceImpl",
                AttachmentService.class);
    }

    /**
     * @return the PageService bean (PageServiceImpl)
     */
    public static PageService getPageService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "PageServiceImpl", PageService.class);
    }

    /**
     * @return the MessagingService bean (MessagingServiceImpl)
     */
    public static MessagingService getMessagingService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "MessagingServiceImpl",
                MessagingService.class);
    }

    /**
     * @return the WikiService bean (WikiServiceImpl)
     */
    public static WikiService getWikiService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "WikiServiceImpl", WikiService.class);
    }

    /**
     * @return the MonitoringService bean (MonitoringServiceImpl)
     */
    public static MonitoringService getMonitoringService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "MonitoringServiceImpl",
                MonitoringService.class);
    }

    /**
     * @return the GroupService bean (GroupServiceImpl)
     */
    public static GroupService getGroupService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "GroupServiceImpl", GroupService.class);
    }

    /**
     * @return the CategorizationService bean (CategorizationServiceImpl)
     */
    public static CategorizationService getCategorizationService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "CategorizationServiceImpl",
                CategorizationService.class);
    }

    /**
     * @return the CacheService bean (CacheServiceImpl)
     */
    public static CacheService getCacheService() {
        // The class keeps no state of its own beyond the module constants; any reuse of a
        // looked-up bean lives inside lookupService and in ServiceManager's map, not here.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "CacheServiceImpl", CacheService.class);
    }

    /**
     * @return the IntegrationDataService bean (IntegrationDataServiceImpl)
     */
    public static IntegrationDataService getIntegrationDataService() {
        // IntegrationDataService and IntegrationService are separate names; getMethod matches the
        // whole name, so "IntegrationService" never reaches this getter and
        // "IntegrationDataService" never reaches the other.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "IntegrationDataServiceImpl",
                IntegrationDataService.class);
    }

    /**
     * @return the FolderLayoutService bean (FolderLayoutServiceImpl)
     */
    public static FolderLayoutService getFolderLayoutService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "FolderLayoutServiceImpl",
                FolderLayoutService.class);
    }

    /**
     * @return the SearchService bean (SearchServiceImpl)
     */
    public static SearchService getSearchService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "SearchServiceImpl", SearchService.class);
    }

    /**
     * @return the RelationshipService bean (RelationshipServiceImpl)
     */
    public static RelationshipService getRelationshipService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "RelationshipServiceImpl",
                RelationshipService.class);
    }

    /**
     * @return the LinkedApplicationService bean (LinkedApplicationServiceImpl)
     */
    public static LinkedApplicationService getLinkedApplicationService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "LinkedApplicationServiceImpl",
                LinkedApplicationService.class);
    }

    /**
     * @return the FileStorageService bean (FileStorageServiceImpl)
     */
    public static FileStorageService getFileStorageService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "FileStorageServiceImpl",
                FileStorageService.class);
    }

    /**
     * @return the ApplicationRegistryService bean (ApplicationRegistryServiceImpl)
     */
    public static ApplicationRegistryService getApplicationRegistryService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "ApplicationRegistryServiceImpl",
                ApplicationRegistryService.class);
    }

    /**
     * @return the AuditingService bean (AuditingServiceImpl)
     */
    public static AuditingService getAuditingService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "AuditingServiceImpl",
                AuditingService.class);
    }

    /**
     * @return the StatisticsService bean (StatisticsServiceImpl)
     */
    public static StatisticsService getStatisticsService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "StatisticsServiceImpl",
                StatisticsService.class);
    }

    /**
     * @return the ChangeApprovalService bean (ChangeApprovalServiceImpl)
     */
    public static ChangeApprovalService getChangeApprovalService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "ChangeApprovalServiceImpl",
                ChangeApprovalService.class);
    }

    /**
     * @return the NewsService bean (NewsServiceImpl)
     */
    public static NewsService getNewsService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "NewsServiceImpl", NewsService.class);
    }

    /**
     * @return the TagService bean (TagServiceImpl)
     */
    public static TagService getTagService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "TagServiceImpl", TagService.class);
    }

    /**
     * @return the TemplateService bean (TemplateServiceImpl)
     */
    public static TemplateService getTemplateService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "TemplateServiceImpl",
                TemplateService.class);
    }

    /**
     * @return the UserVaultService bean (UserVaultServiceImpl)
     */
    public static UserVaultService getUserVaultService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "UserVaultServiceImpl",
                UserVaultService.class);
    }

    /**
     * @return the RequestApprovalService bean (RequestApprovalServiceImpl)
     */
    public static RequestApprovalService getRequestApprovalService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "RequestApprovalServiceImpl",
                RequestApprovalService.class);
    }

    /**
     * @return the OAuthConfigService bean (OAuthConfigServiceImpl)
     */
    public static OAuthConfigService getOAuthConfigService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "OAuthConfigServiceImpl",
                OAuthConfigService.class);
    }

    /**
     * @return the DatamartService bean (DatamartServiceImpl)
     */
    public static DatamartService getDatamartService() {
        // One of the two getters that do not pass CORE_MODULE; the module must stay
        // DATAMART_MODULE, since with CORE_MODULE the three-part name would point at a different
        // module from the one given for DatamartServiceImpl.
        return ServiceUtilRestrictedIF.lookupService(DATAMART_MODULE, "DatamartServiceImpl",
                DatamartService.class);
    }

    /**
     * @return the CommentService bean (CommentServiceImpl)
     */
    public static CommentService getCommentService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "CommentServiceImpl", CommentService.class);
    }

    /**
     * @return the RelMgmtApplicationService bean (RelMgmtApplicationServiceImpl)
     */
    public static RelMgmtApplicationService getApplicationService() {
        // The getter name drops the RelMgmt prefix: ServiceManager reaches this bean under the
        // service name "ApplicationService", while "RelMgmtApplicationService" has no getter here
        // and would go to the descriptor fallback.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "RelMgmtApplicationServiceImpl",
                RelMgmtApplicationService.class);
    }

    /**
     * @return the TeamArtifactsViewPreferenceService bean (TeamArtifactsViewPreferenceServiceImpl)
     */
    public static TeamArtifactsViewPreferenceService getTeamArtifactsViewPreferenceService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "TeamArtifactsViewPreferenceServiceImpl",
                TeamArtifactsViewPreferenceService.class);
    }

    /**
     * @return the StoredMessageService bean (StoredMessageServiceImpl)
     */
    public static StoredMessageService getStoredMessageService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "StoredMessageServiceImpl",
                StoredMessageService.class);
    }

    /**
     * @return the ServerStateService bean (ServerStateServiceImpl)
     */
    public static ServerStateService getServerStateService() {
        // ServerStateService comes from the cluster package rather than a service subpackage, and
        // its bean is looked up in CLUSTER_MODULE, the second getter that does not use the core
        // module.
        return ServiceUtilRestrictedIF.lookupService(CLUSTER_MODULE, "ServerStateServiceImpl",
                ServerStateService.class);
    }

    /**
     * @return the EnvironmentService bean (EnvironmentServiceImpl)
     */
    public static EnvironmentService getEnvironmentService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "EnvironmentServiceImpl",
                EnvironmentService.class);
    }

    /**
     * @return the CustomEventHandlerService bean (CustomEventHandlerServiceImpl)
     */
    public static CustomEventHandlerService getCustomEventHandlerService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "CustomEventHandlerServiceImpl",
                CustomEventHandlerService.class);
    }

    /**
     * @return the SimbelService bean (SimbelServiceImpl)
     */
    public static SimbelService getSimbelService() {
        // The name is matched as it stands: the manager turns "SimbelService" into
        // getSimbelService and calls this getter for it.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "SimbelServiceImpl", SimbelService.class);
    }

    /**
     * @return the ReportingService bean (ReportingServiceImpl)
     */
    public static ReportingService getReportingService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "ReportingServiceImpl",
                ReportingService.class);
    }

    /**
     * @return the EtlService bean (EtlServiceImpl)
     */
    public static EtlService getEtlService() {
        // Short names work the same way: "EtlService" becomes getEtlService; the manager never
        // changes the case of the name it is given.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "EtlServiceImpl", EtlService.class);
    }

    /**
     * @return the CustomizationService bean (CustomizationServiceImpl)
     */
    public static CustomizationService getCustomizationService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "CustomizationServiceImpl",
                CustomizationService.class);
    }

    /**
     * @return the ApplPackageService bean (ApplPackageServiceImpl)
     */
    public static ApplPackageService getApplPackageService() {
        // ApplPackageService keeps its short prefix in the getter and the bean name alike, so the
        // manager's service name for it is exactly "ApplPackageService".
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "ApplPackageServiceImpl",
                ApplPackageService.class);
    }

    /**
     * @return the TaskboardService bean (TaskboardServiceImpl)
     */
    public static TaskboardService getTaskboardService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "TaskboardServiceImpl",
                TaskboardService.class);
    }

    /**
     * @return the ReportService bean (ReportServiceImpl)
     */
    public static ReportService getReportService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "ReportServiceImpl", ReportService.class);
    }

    /**
     * @return the CustomEvent2Service bean (CustomEvent2ServiceImpl)
     */
    public static CustomEvent2Service getCustomEvent2Service() {
        // Digits are part of the name: the manager turns "CustomEvent2Service" into
        // getCustomEvent2Service, distinct from getCustomEventHandlerService, which answers
        // "CustomEventHandlerService".
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "CustomEvent2ServiceImpl",
                CustomEvent2Service.class);
    }

    /**
     * @return the CodeSearchService bean (CodeSearchServiceImpl)
     */
    public static CodeSearchService getCodeSearchService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "CodeSearchServiceImpl",
                CodeSearchService.class);
    }

    /**
     * @return the SchedulerService bean (SchedulerServiceImpl)
     */
    public static SchedulerService getSchedulerService() {
        // Once a service name matches a getter here, the manager uses the getter's result and
        // ignores the implementation class in that service's descriptor, even if the descriptor
        // sets one.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "SchedulerServiceImpl",
                SchedulerService.class);
    }

    /**
     * @return the RegistryService bean (RegistryServiceImpl)
     */
    public static RegistryService getRegistryService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "RegistryServiceImpl",
                RegistryService.class);
    }

    /**
     * @return the KanbanboardService bean (KanbanboardServiceImpl)
     */
    public static KanbanboardService getKanbanboardService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "KanbanboardServiceImpl",
                KanbanboardService.class);
    }

    /**
     * @return the DeploymentService bean (DeploymentServiceImpl)
     */
    public static DeploymentService getDeploymentService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "DeploymentServiceImpl",
                DeploymentService.class);
    }

    /**
     * @return the DashboardService bean (DashboardServiceImpl)
     */
    public static DashboardService getDashboardService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "DashboardServiceImpl",
                DashboardService.class);
    }

    /**
     * @return the ChartService bean (ChartServiceImpl)
     */
    public static ChartService getChartService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "ChartServiceImpl", ChartService.class);
    }

    /**
     * @return the ApplicationExportService bean (ApplicationExportServiceImpl)
     */
    public static ApplicationExportService getApplicationExportService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "ApplicationExportServiceImpl",
                ApplicationExportService.class);
    }

    /**
     * @return the AppConfigurationService bean (AppConfigurationServiceImpl)
     */
    public static AppConfigurationService getAppConfigurationService() {
        // The getters are independent, and their order here has no effect: the manager finds them
        // by name through getMethod and starts services in deployment order, not in the order of
        // this class.
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "AppConfigurationServiceImpl",
                AppConfigurationService.class);
    }

}
