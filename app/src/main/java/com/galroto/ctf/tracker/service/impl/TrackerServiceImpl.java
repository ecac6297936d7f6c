package com.galroto.ctf.tracker.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.orchestrate.listeners.TrackerSourceListener;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactDependencyHelperBean;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactHelperBean;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactRankHelperBean;
import com.galroto.ctf.tracker.ejb.TrackerHelper;
import com.galroto.ctf.tracker.ejb.impl.AutoAssignHelperBean;
import com.galroto.ctf.tracker.ejb.impl.FolderPreferenceHelperBean;
import com.galroto.ctf.tracker.ejb.impl.TrackerUnitsHelperBean;
import com.galroto.ctf.tracker.listeners.CalculateEffortsEventListener;
import com.galroto.ctf.tracker.listeners.CalculatePointsEventListener;
import com.galroto.ctf.tracker.listeners.CalculateTrackerEffortsAndPointsEventListener;
import com.galroto.ctf.tracker.listeners.TrackerEventListener;
import com.galroto.ctf.tracker.listeners.UnassignArtifactEventListener;
import com.galroto.ctf.tracker.model.TrackerUnit;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.tracker.service.TrackerServiceRemote;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.apps.tracker.ArtifactCloseDateEventListener;
import com.jalvinex.sf.server.apps.tracker.ArtifactDetailListArrangedQuery;
import com.jalvinex.sf.server.apps.tracker.ArtifactDetailListQuery;
import com.jalvinex.sf.server.apps.tracker.ArtifactEventHandler;
import com.jalvinex.sf.server.apps.tracker.ArtifactListQuery;
import com.jalvinex.sf.server.apps.tracker.RankEventListener;
import com.jalvinex.sf.server.apps.tracker.TrackerDeleteEventHandler;
import com.jalvinex.sf.server.apps.tracker.TrackerEventHandler;
import com.jalvinex.sf.server.apps.tracker.TrackerSummaryListQuery;
import com.jalvinex.sf.server.apps.tracker.TrackerUnitEventListener;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.common.FolderPreferenceDO;
import com.jalvinex.sf.server.services.core.FolderPreferenceList;
import com.jalvinex.sf.server.services.core.ItemRankDO;
import com.jalvinex.sf.server.services.core.ItemRankList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.services.event2.IfChangedFilter;
import com.jalvinex.sf.server.services.event2.SynchronousEventListenerWrap;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.field.NoMoreFlexFieldsAvailableException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.tracker.AutoAssignDO;
import com.jalvinex.sf.server.services.tracker.CannotDeleteFieldException;
import com.jalvinex.sf.server.services.tracker.CannotDeleteUnitException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.FieldValueInUseException;
import com.jalvinex.sf.server.services.tracker.InvalidBaseUnitModificationException;
import com.jalvinex.sf.server.services.tracker.InvalidRankException;
import com.jalvinex.sf.server.services.tracker.InvalidUnitNameException;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningToolFieldMissingException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryList;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.tracker.UnitMultiplierExceededException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderPreferenceKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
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
 * TrackerService session bean.
 */
@Profiled
@Singleton
@Local(TrackerService.class)
@Remote(TrackerServiceRemote.class)
@Interceptors({SessionInterceptor.class, LicenseInterceptor.class})
@DependsOn("StatisticsServiceImpl")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class TrackerServiceImpl extends Service implements TrackerService {
    // Passed as the row limit wherever every matching row is wanted.
    private static final int NO_LIMIT = -1;
    @Inject
    private Logger smLogger;
    // With bean-managed concurrency the container does not serialize calls into this singleton.
    // The listener fields below are written only in start().
    private TrackerEventListener mEventListener = null;
    private CalculateEffortsEventListener mCalculateEffortsEventListener;
    private CalculatePointsEventListener mCalculatePointsEventListener;
    private RankEventListener mRankEventListener;
    private TrackerUnitEventListener mTrackerUnitEventListener;
    private ArtifactCloseDateEventListener mArtifactCloseDateEventListener = null;

    private CalculateTrackerEffortsAndPointsEventListener mCalculateTrackerEffortsAndPointsEventListener;


    @Inject
    private FolderPreferenceHelperBean mFolderPreferenceHelperLocal;
    @EJB
    private SearchService searchService;
    @EJB
    private TrackerHelper mTrackerHelper;
    @Inject
    private TrackerUnitsHelperBean mTrackerUnitsHelper;
    @Inject
    private AutoAssignHelperBean mAutoAssignHelper;
    @Inject
    private ArtifactHelperBean mArtifactHelper;
    @Inject
    private ArtifactDependencyHelperBean mArtifactDependencyHelper;
    @Inject
    private ArtifactRankHelperBean mArtifactRankHelper;
    @EJB
    private CoreService coreService;
    @EJB
    private CacheService cacheService;
    @EJB
    private MonitoringService monitoringService;
    @EJB
    private MessagingService messagingService;
    @EJB
    private PlanningFolderService planningFolderService;
    @EJB
    private AuthenticationService authenticationService;
    @EJB
    private AccessControlService accessControlService;
    @EJB
    private Event2Service event2Service;

    /**
     * See @link com.galroto.ctf.base.IService#start()
     * @see com.galroto.ctf.base.IService#start()
     */
    @ExcludeClassInterceptors
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        // Runs the same registration as the @PostConstruct hook. Each run builds new listener
        // instances and registers them with event2Service again. @ExcludeClassInterceptors keeps
        // the session and license interceptors off this call, so it works without a user session.
        start();
    }

    /**
     * This method is used to initialize an application. It is called when a new project
     * is created which uses the tracker application.
     * @param projectKey The key of the project being initialized.
     * @param rootFolderKey The key of the application root folder.
     * @param sessionKey The session for the current user
     */
    public void initialize(ProjectKey projectKey, FolderKey rootFolderKey, UserSessionKey... sessionKey) {
        getTrackerHelper(false).initialize(projectKey, rootFolderKey);
    }

    /**
     * See @link com.galroto.ctf.base.IService#deinitialize()
     * @see com.galroto.ctf.base.IService#deinitialize()
     */
    public void deinitialize(ServiceMetaData serviceInfo) throws SfApplicationException {
    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker.
     *
     * @param folder The ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param title The title of the Artifact to be created.
     * @param description The description of the Artifact to be created.
     * @param group The new Artifact's group.
     * @param category The new Artifact's category
     * @param status The new Artifact's status
     * @param customer The new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort Estimated number of hours to resolve the new Artifact.
     * @param autosumming Enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey The Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param sessionKey The session for the current user
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createArtifact(TrackerKey folder, String title,
                                             String description, String group,
                                             String category, String status,
                                             String customer, int priority,
                                             int estimatedEffort, boolean autosumming,
                                             String assignedUsername,
                                             ReleaseKey releaseKey,
                                             ValueMap flexFields,
                                             StoredFileDO[] attachmentFiles,
                                             Set<String> tagIds,
                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Defaults: no planning folder, zero remaining effort and zero points. This is a plain
        // Java call, so the class interceptors do not run again for it.
        return createArtifact(folder, null, title, description, group, category, status, customer, priority, estimatedEffort,
                0, autosumming, 0, assignedUsername, releaseKey, flexFields, attachmentFiles, tagIds);
    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker.
     * @param folder The ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param title The title of the Artifact to be created.
     * @param description The description of the Artifact to be created.
     * @param group The new Artifact's group.
     * @param category The new Artifact's category
     * @param status The new Artifact's status
     * @param customer The new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort Estimated number of hours to resolve the new Artifact.
     * @param autosumming Enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey The Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param sessionKey The session for the current user
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createArtifact(TrackerKey folder, String title,
                                             String description, String group,
                                             String category, String status,
                                             String customer, int priority,
                                             int estimatedEffort,
                                             int remainingEffort,
                                             boolean autosumming,
                                             String assignedUsername,
                                             ReleaseKey releaseKey,
                                             ValueMap flexFields,
                                             StoredFileDO[] attachmentFiles,
                                             Set<String> tagIds,
                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Defaults: no planning folder and zero points.
        return createArtifact(folder, null, title, description, group, category, status, customer, priority,
                estimatedEffort, remainingEffort, autosumming, 0, assignedUsername, releaseKey, flexFields, attachmentFiles, tagIds);
    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker.
     * @param folder The ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey The key of the planningfolder that will own this Artifact
     * @param title The title of the Artifact to be created.
     * @param description The description of the Artifact to be created.
     * @param group The new Artifact's group.
     * @param category The new Artifact's category
     * @param status The new Artifact's status
     * @param customer The new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort Estimated number of hours to resolve the new Artifact.
     * @param autosumming Enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey The Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param sessionKey The session for the current user
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createArtifact(TrackerKey folder,
                                             PlanningFolderKey planningFolderKey,
                                             String title,
                                             String description, String group,
                                             String category, String status,
                                             String customer, int priority,
                                             int estimatedEffort,
                                             boolean autosumming,
                                             String assignedUsername,
                                             ReleaseKey releaseKey,
                                             ValueMap flexFields,
                                             StoredFileDO[] attachmentFiles,
                                             Set<String> tagIds,
                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Defaults: zero remaining effort and zero points.
        return createArtifact(folder, planningFolderKey, title, description, group, category, status, customer, priority,
                estimatedEffort, 0, autosumming, 0, assignedUsername, releaseKey, flexFields, attachmentFiles, tagIds);
    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker.
     * @param folder The ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey The key of the planningfolder that will own this Artifact
     * @param title The title of the Artifact to be created.
     * @param description The description of the Artifact to be created.
     * @param group The new Artifact's group.
     * @param category The new Artifact's category
     * @param status The new Artifact's status
     * @param customer The new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort Estimated number of hours to resolve the new Artifact.
     * @param autosumming Enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey The Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param sessionKey The session for the current user
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createArtifact(TrackerKey folder,
                                             PlanningFolderKey planningFolderKey, String title,
                                             String description, String group,
                                             String category, String status,
                                             String customer, int priority,
                                             int estimatedEffort,
                                             int remainingEffort,
                                             boolean autosumming,
                                             int points,
                                             String assignedUsername,
                                             ReleaseKey releaseKey,
                                             ValueMap flexFields,
                                             StoredFileDO[] attachmentfiles,
                                             Set<String> tagIds,
                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Actual effort is fixed at 0 and no resolved-in release is set.
        return getArtifactHelper().createArtifact(folder, planningFolderKey, title, description, group, category, status,
                customer, priority, estimatedEffort, 0, remainingEffort, autosumming, points, assignedUsername, releaseKey,
                null, flexFields, attachmentfiles, tagIds);
    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker.
     * @param folder The ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey The key of the planningfolder that will own this Artifact
     * @param teamKey The team that will own this Artifact
     * @param title The title of the Artifact to be created.
     * @param description The description of the Artifact to be created.
     * @param group The new Artifact's group.
     * @param category The new Artifact's category
     * @param status The new Artifact's status
     * @param customer The new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort Estimated number of hours to resolve the new Artifact.
     * @param autosumming Enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey The Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param sessionKey The session for the current user
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createArtifact(TrackerKey folder,
                                             PlanningFolderKey planningFolderKey, TeamKey teamKey,
                                             String title,
                                             String description, String group,
                                             String category, String status,
                                             String customer, int priority,
                                             int estimatedEffort,
                                             int remainingEffort,
                                             boolean autosumming,
                                             int points, boolean autosummingPoints,
                                             String assignedUsername,
                                             ReleaseKey releaseKey,
                                             ValueMap flexFields,
                                             StoredFileDO[] attachmentfiles,
                                             Set<String> tagIds,
                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Actual effort is fixed at 0 and no resolved-in release is set.
        return getArtifactHelper().createArtifact(folder, planningFolderKey, teamKey, title, description, group, category, status, customer,
                priority, estimatedEffort, 0, remainingEffort, autosumming, points, autosummingPoints, assignedUsername, releaseKey, null,
                flexFields, attachmentfiles, tagIds);

    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker.
     * @param folder The ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey The key of the planningfolder that will own this Artifact
     * @param teamKey The team that will own this Artifact
     * @param title The title of the Artifact to be created.
     * @param description The description of the Artifact to be created.
     * @param group The new Artifact's group.
     * @param category The new Artifact's category
     * @param status The new Artifact's status
     * @param customer The new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort Estimated number of hours to resolve the new Artifact.
     * @param autosumming Enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey The Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param suppressMessaging Flag determining whether messaging should be suppressed for this creation.
     * @param suppressAutomonitoring Flag determining whether the creator should be monitoring this artifact
     * @param suppressRecentAccessUpdate Flag determining whether the recent access update should be suppressed
     * @param sessionKey The session for the current user
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createArtifact(TrackerKey folder,
                                             PlanningFolderKey planningFolderKey, TeamKey teamKey,
                                             String title,
                                             String description, String group,
                                             String category, String status,
                                             String customer, int priority,
                                             int estimatedEffort,
                                             int remainingEffort,
                                             boolean autosumming,
                                             int points, boolean autosummingPoints,
                                             String assignedUsername,
                                             ReleaseKey releaseKey,
                                             ValueMap flexFields,
                                             StoredFileDO[] attachmentfiles,
                                             Set<String> tagIds,
                                             boolean suppressMessaging,
                                             boolean suppressAutomonitoring,
                                             boolean suppressRecentAccessUpdate,
                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Actual effort is 0, with no resolved-in release, no source artifact and no association.
        // The three suppress flags are passed through unchanged.
        return getArtifactHelper().createArtifact(folder, planningFolderKey, teamKey, title, description, group, category, status, customer,
                priority, estimatedEffort, 0, remainingEffort, autosumming, points, autosummingPoints, assignedUsername, releaseKey, null,
                flexFields, attachmentfiles, false, false, null, Boolean.FALSE, tagIds,
                suppressMessaging, suppressAutomonitoring, suppressRecentAccessUpdate);
    }



    /**
     * This method creates an Artifact with the given title and description in the given tracker.
     * @param folder The ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey The key of the planningfolder that will own this Artifact
     * @param teamKey The team that will own this Artifact
     * @param title The title of the Artifact to be created.
     * @param description The description of the Artifact to be created.
     * @param group The new Artifact's group.
     * @param category The new Artifact's category
     * @param status The new Artifact's status
     * @param customer The new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort Estimated number of hours to resolve the new Artifact.
     * @param autosumming Enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey The Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param sourceArtf The Artifact from which the new Artifact will be copying some of its field values
     * @param createAssociation Specifies whether an association relationship type is to be created
     * @param sessionKey The session for the current user
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createArtifact(TrackerKey folder,
                                             PlanningFolderKey planningFolderKey, TeamKey teamKey,
                                             String title,
                                             String description, String group,
                                             String category, String status,
                                             String customer, int priority,
                                             int estimatedEffort,
                                             int remainingEffort,
                                             boolean autosumming,
                                             int points, boolean autosummingPoints,
                                             String assignedUsername,
                                             ReleaseKey releaseKey,
                                             ValueMap flexFields,
                                             StoredFileDO[] attachmentfiles,
                                             String sourceArtf,
                                             Boolean createAssociation,
                                             Set<String> tagIds,
                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Actual effort is 0 and no resolved-in release is set. sourceArtf and createAssociation
        // control copying values from an existing artifact.
        return getArtifactHelper().createArtifact(folder, planningFolderKey, teamKey, title, description, group, category, status, customer,
                priority, estimatedEffort, 0, remainingEffort, autosumming, points, autosummingPoints, assignedUsername, releaseKey, null,
                flexFields, attachmentfiles, false, false, sourceArtf, createAssociation, tagIds);
    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker.
     *
     * @param folder The ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey The key of the planningfolder that will own this Artifact
     * @param title The title of the Artifact to be created.
     * @param description The description of the Artifact to be created.
     * @param group The new Artifact's group.
     * @param category The new Artifact's category
     * @param status The new Artifact's status
     * @param customer The new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort Estimated number of hours to resolve the new Artifact.
     * @param autosumming Enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey The Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param sessionKey The session for the current user
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createArtifact(TrackerKey folder,
                                             PlanningFolderKey planningFolderKey, String title,
                                             String description, String group,
                                             String category, String status,
                                             String customer, int priority,
                                             int estimatedEffort,
                                             int actualEffort,
                                             int remainingEffort,
                                             boolean autosumming,
                                             int points,
                                             String assignedUsername,
                                             ReleaseKey releaseKey,
                                             ValueMap flexFields,
                                             StoredFileDO[] attachmentfiles,
                                             Set<String> tagIds,
                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // The caller supplies actual effort; no resolved-in release is set.
        return getArtifactHelper().createArtifact(folder, planningFolderKey, title, description, group, category, status,
                customer, priority, estimatedEffort, actualEffort, remainingEffort, autosumming, points, assignedUsername, releaseKey,
                null, flexFields, attachmentfiles, tagIds);
    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker.
     *
     * @param folder The ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey The key of the planningfolder that will own this Artifact
     * @param title The title of the Artifact to be created.
     * @param description The description of the Artifact to be created.
     * @param group The new Artifact's group.
     * @param category The new Artifact's category
     * @param status The new Artifact's status
     * @param customer The new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort Estimated number of hours to resolve the new Artifact.
     * @param autosumming Enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param submittedInKey The Artifact's reported release
     * @param resolvedInKey The Artifact's resolved release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param sessionKey The session for the current user
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createArtifact(TrackerKey folder,
                                             PlanningFolderKey planningFolderKey, String title,
                                             String description, String group,
                                             String category, String status,
                                             String customer, int priority,
                                             int estimatedEffort,
                                             int actualEffort,
                                             int remainingEffort,
                                             boolean autosumming,
                                             int points,
                                             String assignedUsername,
                                             ReleaseKey submittedInKey, ReleaseKey resolvedInKey,
                                             ValueMap flexFields,
                                             StoredFileDO[] attachmentfiles,
                                             Set<String> tagIds,
                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // The only overload that sets both the submitted-in and the resolved-in release.
        return getArtifactHelper().createArtifact(folder, planningFolderKey, title, description, group, category, status,
                customer, priority, estimatedEffort, actualEffort, remainingEffort, autosumming, points, assignedUsername, submittedInKey, resolvedInKey,
                flexFields, attachmentfiles, tagIds);
    }



    /**
     * This method retrieves value object for the given Artifact
     * @param artifactId Id of the Artifact to get the data from.
     * @param includeFlexFieldsAndRelationshipInfo boolean indicating if the flex field and relationship info
     * hashmaps should be included; true-include
     * @param sessionKey identifier for the current user session.
     * @return The ArtifactData object for the given Artifact id.
     */
    public ArtifactDO getArtifactData(ArtifactKey artifactId, boolean includeFlexFieldsAndRelationshipInfo, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getArtifactHelper().getArtifactData(artifactId, includeFlexFieldsAndRelationshipInfo);
    }

    /**
     * This method retrieves value object for the given Artifact
     * @param artifactId Id of the Artifact to get the data from.
     * @param sessionKey identifier for the current user session.
     * @return The ArtifactData object for the given Artifact id.
     */
    public ArtifactDO getArtifactData(ArtifactKey artifactId, UserSessionKey ... sessionKey)
            throws NoSuchObjectException {
        // Flex-field and relationship info is always included by this overload.
        return getArtifactData(artifactId, true);
    }

    /**
     * This method retrieves the description of the given Artifact
     * @param artifactKey id of the Artifact to get the data from.
     * @param sessionKey identifier for the current user session.
     * @return The description of the given Artifact id.
     */
    public String getArtifactDescription(ArtifactKey artifactKey,
                                         UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getArtifactHelper().getArtifactDescription(artifactKey);
    }

    /**
     * This method is used to retrieve the assigned-to user of given Artifact
     * @param artifactKey The id of the Artifact
     * @param sessionKey identifier for the current user session.
     * @return The assigned-to user id of this Artifact
     */
    public String getAssignedUser(ArtifactKey artifactKey,
                                  UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getArtifactHelper().getAssignedUser(artifactKey);
    }

    /**
     * This method is used to set the value object information for this Artifact
     * This method sets the data for required fields, custom fields, hierarchical fields.
     * @param artifactDO The ArtifactData object to modify the Artifact with
     * @param sessionKey identifier for the current user session.
     */
    public void setArtifactData(ArtifactDO artifactDO, UserSessionKey... sessionKey)
            throws VersionMismatchException,
            NoSuchObjectException,
            ArtifactFieldRequiredException,
            InvalidUsernameException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, DependencyViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Goes through setArtifactDataWithAttachments, so there is no comment, no attachments and
        // no license check.
        setArtifactDataWithAttachments(artifactDO, null, null);
    }


    public void setCloseDateToArtifactsByStatus(FieldValueKey fieldValueKey, Date closeDate, UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException {
    	getArtifactHelper().setCloseDateToArtifactsByStatus(fieldValueKey,closeDate);
    }
    
    public List<ArtifactDO> getArtifactStatsForStatus(ProjectKey projectKey, String status, final Date startDate, final Date endDate, UserSessionKey ... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException {
    	return getArtifactHelper().getArtifactStatsForStatus(projectKey, status,startDate, endDate);
    }
    
    /**
     * This method is used to set the value object information for this Artifact
     * @param artifactDO The ArtifactData object to modify the Artifact with
     * @param sessionKey identifier for the current user session.
     */
    public void setArtifactDataWithAttachments(ArtifactDO artifactDO, String comment,
                                               StoredFileDO[] attachments,
                                               UserSessionKey... sessionKey)
            throws VersionMismatchException,
            NoSuchObjectException,
            ArtifactFieldRequiredException,
            InvalidUsernameException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, DependencyViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // No license check is run here. Messaging, auto-monitoring and recent-access updates all
        // proceed normally.
        getArtifactHelper(false).setArtifactData(artifactDO, comment,
                attachments, false, false, false);
    }

    /**
     * This method is used to set the value object information for this Artifact
     * @param artifactDO The ArtifactData object to modify the Artifact with
     * @param suppressMessaging Flag determining whether monitoring messages are to be sent for this update
     * @param suppressAutomonitoring Flag determining whether user is automatically monitoring the artifact that
     * they update
     * @param suppressRecentAccessUpdate if set to true, ArtifactDO recent access info will not be updated
     * @param sessionKey identifier for the current user session.
     */
    public void setArtifactData(ArtifactDO artifactDO, String comment,
                                         StoredFileDO[] attachments,
                                         boolean suppressMessaging,
                                         boolean suppressAutomonitoring,
                                         boolean suppressRecentAccessUpdate,
                                         UserSessionKey... sessionKey)
            throws VersionMismatchException,
            NoSuchObjectException,
            ArtifactFieldRequiredException,
            InvalidUsernameException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, DependencyViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // The license is verified before the update.
        getArtifactHelper().setArtifactData(artifactDO,
                comment, attachments, suppressMessaging, suppressAutomonitoring,
                suppressRecentAccessUpdate);
    }

    /**
     * This is a set method
     * @param artifactDO The ArtifactData object to modify the Artifact with
     */
    public void setArtifactData(ArtifactDO artifactDO,
                                         String comment,
                                         StoredFileDO[] attachmentFiles, boolean suppressMessaging,
                                         boolean suppressAutomonitoring,
                                         boolean suppressRecentAccessUpdate,
                                         boolean suppressPlanningFolderRuleCheck,
                                         boolean suppressEvent)
            throws VersionMismatchException,
            NoSuchObjectException, ArtifactFieldRequiredException,
            InvalidUsernameException, FieldValueLengthException, TransitionViolationException,
            InvalidFieldValueException, DependencyViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        getArtifactHelper().setArtifactData(artifactDO, comment, attachmentFiles,
                suppressMessaging, suppressAutomonitoring, suppressRecentAccessUpdate, suppressPlanningFolderRuleCheck, suppressEvent);
    }

    public void setArtifactCommentAndAttachments(ArtifactKey artifactKey, String comment,
                                                 StoredFileDO[] attachments,
                                                 UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        getArtifactHelper().setArtifactCommentAndAttachments(artifactKey, comment, attachments);
    }

    /**
     * This is a set method that should only be used if the ALM license is already verified
     * @param artifactDO The ArtifactData object to modify the Artifact with
     * @see setArtifactData()
     */
    public void setArtifactDataNoALMCheck(ArtifactDO artifactDO,
                                                   String comment,
                                                   StoredFileDO[] attachments,
                                                   boolean suppressMessaging,
                                                   boolean suppressAutomonitoring,
                                                   boolean supressRecentAccessUpdate,
                                                   UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException,
            ArtifactFieldRequiredException,
            InvalidUsernameException,
            FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, DependencyViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {

        // false skips verifyUserLicense. That is the only difference from the licensed
        // setArtifactData with the same flags.
        getArtifactHelper(false).setArtifactData(artifactDO,
                comment, attachments, suppressMessaging, suppressAutomonitoring, supressRecentAccessUpdate);
    }

    /**
     * Changes the planning folder of the artifactKey to the given planningFolderKey
     */
    public void changePlanningFolder(ArtifactKey artifactKey,
                                     PlanningFolderKey planningFolderKey,
                                     UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException, FieldValueLengthException, PlanningFolderRuleViolationException {
        // No team id is passed, so only the planning folder is given.
        getArtifactHelper().changePlanningFolderAndTeam(artifactKey, planningFolderKey, null);
    }

    /**
     * Changes the planning folder of the artifactKey to the given planningFolderKey and the team
     * to the given teamId.
     */
    public void changePlanningFolderAndTeam(ArtifactKey artifactKey,
                                     PlanningFolderKey planningFolderKey, String teamId,
                                     UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException, FieldValueLengthException, PlanningFolderRuleViolationException {
        getArtifactHelper().changePlanningFolderAndTeam(artifactKey, planningFolderKey, teamId);
    }

    /**
     * This method retrieves a list of all trackers of this project
     * @param projectKey Id of project
     * @param filters The set of conditions that each tracker must match
     * @param recursive boolean indicating if the list should be recurisve or not
     * @param sessionKey identifier for the current user session.
     * @return A list of TrackerData
     */
    public TrackerList listTrackers(ProjectKey projectKey,
                                             Filter filters,
                                             boolean recursive,
                                             UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, NoSuchObjectException {

        return getTrackerHelper().listTrackers(projectKey, filters, recursive);
    }

    /**
     * This method retrieves a list of all trackers of this project
     * @param projectKey Id of project
     * @param sessionKey identifier for the current user session.
     * @return A list of TrackerData
     */
    public TrackerList listTrackers(ProjectKey projectKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        return getTrackerHelper().listTrackers(projectKey);
    }

    /**
     * List all the trackers of a project and their summary data
     * @param projectKey project key
     * @return TrackerSummaryList the trackers summary information list
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public TrackerSummaryList listTrackerSummary(ProjectKey projectKey,
                                                 UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        // The license is enforced by @RequiredLicenseTypes; no helper check runs.
        return TrackerSummaryListQuery.execute(projectKey);
    }

    /**
     * List all the trackers of a project and their summary data in multiple projects
     * @param projectKeys list of project keys
     * @return TrackerSummaryList the trackers summary information list
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public TrackerSummaryList listCrossProjectTrackerSummary(List<ProjectKey> projectKeys,
                                                             Operation trackerPermission,
                                                             UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        // Summaries cover every listed project, filtered by the given tracker permission.
        return TrackerSummaryListQuery.execute(projectKeys, trackerPermission);
    }

    /**
     * Lists a tracker summary information for this tracker key
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public TrackerSummaryList listTrackerSummary(TrackerKey trackerKey,
                                                 UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        // Returns the summary for this single tracker.
        return TrackerSummaryListQuery.execute(trackerKey);
    }

    /**
     * This method retrieves a list of all trackers of this project
     * similar to listTrackers() except for adding RBAC permission check.
     * @param projectKey Id of project
     * @param sessionKey identifier for the current user session.
     * @return A list of TrackerData
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public List<TrackerData> listTrackersWithRBAC(ProjectKey projectKey, UserSessionKey... sessionKey)  throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
    	// RBAC is evaluated for the user of the current session, not for a user passed in by the
    	// caller.
    	UserDO user = authenticationService.getCurrentUser();
        return getTrackerHelper().listTrackersWithRBAC(projectKey, user);
    }

    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public List<TrackerData> getTrackersForSoap(ProjectKey projectKey, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
    	UserDO user = authenticationService.getCurrentUser();
        // The user of the current session decides which trackers are returned.
        return getTrackerHelper().getTrackersForSoap(projectKey, user);
    }

    /**
     * This method retrieves a list of the trackers under the given project for the current user.
     * @param projectKey
     * @param checkPermission whether the permission check is to be done
     * @param sessionKey
     * @return
     */
    @Override
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public List<TrackerData> getTrackersForBoards(ProjectKey projectKey, boolean checkPermission, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        // The user of the current session decides what is visible when checkPermission is set.
        UserDO user = authenticationService.getCurrentUser();

        return getTrackerHelper().getTrackersForBoards(projectKey, user, checkPermission);
    }

    /**
     * This method retrieves a list of all Artifacts in this tracker
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this Tracker
     */
    public ArtifactList listArtifacts(TrackerKey trackerKey,
                                               Filter filters,
                                               UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {
        // Returns every matching artifact in the tracker; there is no row cap.
        return ArtifactListQuery.execute(trackerKey, filters, NO_LIMIT);
    }

    /**
     * This method retrieves a list of all Artifacts in this tracker
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this Tracker
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactList listArtifacts(TrackerKey trackerKey,
                                               Filter filters, int limit,
                                               UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException, PermissionDeniedException {
        // The caller's limit caps the result.
        return ArtifactListQuery.execute(trackerKey, filters, limit);
    }

    /**
     * This method retrieves a list of all Artifacts in this tracker
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this Tracker
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactList listArtifacts(TrackerKey trackerKey,
                                               Filter filters, int limit,
                                               String orderBy, boolean ascending, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException, PermissionDeniedException {
        // The caller's limit, sort column and direction are all applied by the query.
        return ArtifactListQuery.execute(trackerKey, filters, limit, orderBy, ascending);
    }


    /**
     * This method checks a text value against a validation pattern
     * @param validationPattern  pattern to validate the text against
     * @param name The text to validate
     * @return true if the text is valid
     */
    public boolean isValidText(String validationPattern, String name, UserSessionKey... sessionKey) {
        // Validation only; nothing is stored.
        return getArtifactHelper().isValidText(validationPattern, name);
    }

    /**
     * This method retrieves a list of all Artifacts in this project
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this project
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactList listArtifacts(ProjectKey projectKey,
                                               Filter filters,
                                               boolean full, int limit, String sortBy, boolean ascending, boolean addPlanningFolderInfo,
                                               boolean addTeamInfo,
                                               UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        // Sorting and the row cap are both applied by the query.
        return ArtifactListQuery.execute(projectKey, filters, full, limit, sortBy, ascending, addPlanningFolderInfo, addTeamInfo);
    }

    /**
     * This method retrieves a list of all Artifacts in this project
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this project
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactList listArtifacts(ProjectKey projectKey,
                                               Filter filters,
                                               boolean full,
                                               boolean addPlanningFolderInfo,
                                               boolean addTeamInfo,
                                               UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        // No row cap. Planning-folder and team information are added only if the caller asks for
        // them.
        return ArtifactListQuery.execute(projectKey, filters, full, NO_LIMIT, addPlanningFolderInfo, addTeamInfo);
    }

    /**
     * This method retrieves a list of all Artifacts in this project
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @param limit max number of Artifacts to return
     * @return An ArtifactList containing all the Artifacts of this project
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactList listArtifacts(ProjectKey projectKey,
                                               Filter filters,
                                               boolean full,
                                               int limit, UserSessionKey ... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        // Adds team information but not planning-folder information.
        return ArtifactListQuery.execute(projectKey, filters, full, limit, false, true);
    }

    /**
     * This method retrieves a list of all artifacts in the given planning folder
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of this planning folder
     */
    public ArtifactDetailList listArtifactsInPlanningFolder(
            PlanningFolderKey planningFolderKey, Set selectedColumns, Filter filter,
            boolean pfTitleFullPath,
            boolean addRankInfo,
            UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {
        ArtifactDetailList artifactDetailList = null;

        // rbacRequired and recursive are both true here, so subfolders are included and RBAC
        // applies. The delegate does not sort, so sorting happens below.
        artifactDetailList = listArtifactsInPlanningFolder(planningFolderKey, selectedColumns, filter,
                true, true, pfTitleFullPath, addRankInfo);

        // Sorts by rank only when rank data was requested; without it every row would compare as
        // its default rank.
        if (addRankInfo) {
            Collections.sort(artifactDetailList, new TrackerServiceImpl.ItemRankComparator());
        }
        return artifactDetailList;
    }

    /**
     * This method retrieves a list of all artifacts in the given planning folder
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of this planning folder
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsInPlanningFolder(
            PlanningFolderKey planningFolderKey, Set selectedColumns, Filter filter,
            boolean rbacRequired, boolean recursive,
            boolean pfTitleFullPath,
            boolean addRankInfo,
            UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {

        // A null column set falls back to the default planning-folder columns. The result comes
        // back in query order even when addRankInfo is true; callers that need rank order sort it
        // themselves.
        if (selectedColumns == null) {
            selectedColumns = getDefaultColumnsForPlanningFolderViews();
        }

        ArtifactDetailList artifactDetailList = null;

        // The query's thirteen positional flags are order-sensitive; this call sets only
        // rbacRequired, recursive, pfTitleFullPath and addRankInfo from the caller.
        artifactDetailList = ArtifactDetailListQuery.executePlanningQuery(
                planningFolderKey, null, selectedColumns, filter, false,
                rbacRequired, recursive, pfTitleFullPath, addRankInfo, true, true, false, false);
        return artifactDetailList;
    }

    /**
     * This method retrieves a list of all artifacts in the given planning folder and team
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing the Artifacts of this planning folder and team
     */
    @RequiredLicenseTypes(
            value = {LicenseType.ALM, LicenseType.TRACKERS}
    )
    public ArtifactDetailList listArtifactsInPlanningFolder(
            PlanningFolderKey planningFolderKey, TeamKey teamKey,
            boolean filterArtifactsWithNoTeam, Set selectedColumns, Filter filter,
            boolean removeFromListIfChild, boolean addRankInfo,
            boolean includeDependenciesFromSubFolders,
            boolean includeClosedArtifacts,
            UserSessionKey... sessionKey)
            throws NoSuchObjectException,
            RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException {
        ArtifactDetailList artifactDetailList = null;

        // Get artifact list
        artifactDetailList = ArtifactDetailListQuery.executePlanningQuery(
                planningFolderKey, teamKey, selectedColumns, filter,
                removeFromListIfChild, true, false, false, addRankInfo, includeDependenciesFromSubFolders,
                includeClosedArtifacts, false, filterArtifactsWithNoTeam);

        // The query returns rows unsorted; rank order is imposed here only when ranks were loaded.
        if (addRankInfo) {
            Collections.sort(artifactDetailList, new TrackerServiceImpl.ItemRankComparator());
        }
        return artifactDetailList;
    }

    /**
     * This method retrieves a list of all artifacts for a given tracker and in the given planning folder
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing the Artifacts of this Tracker in the planning folder
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsInPlanningFolderForTracker(
            PlanningFolderKey planningFolderKey,
            TrackerKey trackerKey,
            Set selectedColumns,
            boolean addRankInfo,
            boolean filterChildrenAcrossTeams,
            boolean includeClosedChildren,
            UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {
        ArtifactDetailList artifactDetailList = null;

        // Get artifact list
        artifactDetailList = ArtifactDetailListQuery.executePlanningQueryForTracker(
                planningFolderKey, trackerKey, selectedColumns, null,
                false, true, false, false, addRankInfo, filterChildrenAcrossTeams,
                includeClosedChildren, false);

        // The query returns rows unsorted; rank order is imposed here only when ranks were loaded.
        if (addRankInfo) {
            Collections.sort(artifactDetailList, new ItemRankComparator());
        }
        return artifactDetailList;
    }

    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsInPlanningFolderList(
            ProjectPath projectPath, List planningFolderPaths, Set selectedColumns, Filter filter,
            int resultLimit, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {

        if (selectedColumns == null) {
            selectedColumns = getDefaultColumnsForPlanningFolderViews();
        }

        ArtifactDetailList artifactDetailList = null;

        // resultLimit caps the number of rows across all the listed planning folders.
        artifactDetailList =
                ArtifactDetailListQuery.executePlanningQueryMultiplePlanningFolders(
                        projectPath, planningFolderPaths, selectedColumns, filter, resultLimit);

        return artifactDetailList;
    }

    /**
     * This method retrieves a list of all artifacts in the planning folder. It uses a comparator that
     * sorts the list based on the rank.
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of planning folder
     */
    public ArtifactDetailList listArtifactsInPlanningFolderTreeView(
            PlanningFolderKey planningFolderKey,
            boolean addRankInfo,
            UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {
        // getDefaultColumnsForPlanningFolderViews returns a new set on every call, so adding a
        // column here does not affect other callers.
        Set<String> selectedColumns = getDefaultColumnsForPlanningFolderViews();
        selectedColumns.add("dependencyChildren");

        // The tree view always includes closed child artifacts.
        return listArtifactsInPlanningFolderTreeView(planningFolderKey, selectedColumns, addRankInfo, true);
    }

    /**
     * This method retrieves a list of all artifacts in the planning folder based on selected columns.
     * It uses a comparator that sorts the list based on the rank.
     *
     * @param planningFolderKey The id of the planning folder
     * @param selectedColumns   List of columns to be retrieved as a result of this query.
     * @param sessionKey        identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of planning folder
     */
    public ArtifactDetailList listArtifactsInPlanningFolderTreeView(
            PlanningFolderKey planningFolderKey, Set selectedColumns,
            boolean addRankInfo, boolean includeClosedChildren,
            UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {
        // The filter argument is not forwarded; null goes in its place.
        return listArtifactsInPlanningFolderTreeView(planningFolderKey, selectedColumns, null, addRankInfo, includeClosedChildren);
    }

    /**
     * This method retrieves a list of all artifacts in the planning folder based on selected columns.
     * It uses a comparator that sorts the list based on the rank.
     *
     * @param planningFolderKey The id of the planning folder
     * @param selectedColumns   List of columns to be retrieved as a result of this query.
     * @param filter            The search filter (not applied to this query)
     * @param sessionKey        identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of planning folder
     */
    @RequiredLicenseTypes(
            value = {LicenseType.ALM, LicenseType.TRACKERS}
    )
    public ArtifactDetailList listArtifactsInPlanningFolderTreeView(
            PlanningFolderKey planningFolderKey, Set selectedColumns,
            Filter filter, boolean addRankInfo, boolean includeClosedChildren,
            UserSessionKey... sessionKey)

            throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {
        ArtifactDetailList artifactDetailList = null;
        try {
            // The filter parameter is not used; the query always receives null.
            artifactDetailList = ArtifactDetailListQuery.executePlanningQuery(
                    planningFolderKey, null, selectedColumns, null,
                    true, true, true, true, addRankInfo, true, includeClosedChildren, false, false);
        } catch (RuntimeException e) {
            // The query reports rank overflow as a RuntimeException whose cause is an
            // OverflowRankException. Any other runtime failure, including one with no cause at
            // all, is rethrown unchanged.
            if (!(e.getCause() instanceof OverflowRankException)) {
                throw e;
            }
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("OverflowRankException encountered while doing listArtifactsInPlanningFolderTreeView");
            }

            // Reshuffle the ranks
            PlanningFolderDO pfDO = planningFolderService.getPlanningFolderData(planningFolderKey, false);
            // The reshuffle renumbers ranks for the whole project that owns the planning folder,
            // not only this folder. After it the query runs exactly once more. A second overflow
            // is not caught, so it reaches the caller as the original RuntimeException.
            getArtifactRankHelper().reshuffleProject(pfDO.getProjectId().getGuid());

            // Try once more
            artifactDetailList = ArtifactDetailListQuery.executePlanningQuery(
                    planningFolderKey, null, selectedColumns, null,
                    true, true, true, true, addRankInfo, true, includeClosedChildren, false, false);
        }

        if (addRankInfo) {
            Collections.sort(artifactDetailList, new TrackerServiceImpl.ItemRankComparator());
        }
        return artifactDetailList;
    }

    /**
     * This method retrieves a list of all artifacts in the planning folder based on selected columns.
     *
     * @param planningFolderKey The id of the planning folder
     * @param selectedColumns   List of columns to be retrieved as a result of this query.
     * @param sessionKey        identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of planning folder
     */
    @RequiredLicenseTypes(
            value = {LicenseType.ALM, LicenseType.TRACKERS}
    )
    public ArtifactDetailList listArtifactsInPlanningFolderWithNewRank(
            PlanningFolderKey planningFolderKey, Set selectedColumns,
            boolean addRankInfo, boolean includeClosedArtifacts, boolean newRank,
            UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {
        ArtifactDetailList artifactDetailList = null;
        try {
            artifactDetailList = ArtifactDetailListQuery.executePlanningQueryWithNewRank(
                    planningFolderKey, null, selectedColumns, null,
                    true, true, true, true, addRankInfo, true, includeClosedArtifacts, false, false, newRank);
        } catch (RuntimeException e) {
            // Only an overflow cause gets special treatment; any other runtime failure propagates.
            if (!(e.getCause() instanceof OverflowRankException)) {
                throw e;
            }
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("OverflowRankException encountered while doing listArtifactsInPlanningFolderTreeView");
            }
            throw e;
        }
        return artifactDetailList;
    }

    /**
     * This method retrieves a list of all artifacts in the planning folder based on selected columns and filters.
     *
     * @param planningFolderKey The id of the planning folder
     * @param selectedColumns   List of columns to be retrieved as a result of this query.
     * @param filter            The search filter (e.g. created:this-week; assignedToUsername:this-week)
     * @param sessionKey        identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of planning folder
     */
    @RequiredLicenseTypes(
            value = {LicenseType.ALM, LicenseType.TRACKERS}
    )
    public ArtifactDetailList listArtifactsInPlanningFolderTreeView(
            PlanningFolderKey planningFolderKey, Set selectedColumns,
            Filter filter, boolean includeClosedArtifacts, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {
        ArtifactDetailList artifactDetailList = null;

        // Rank data is not requested, so the result is left in query order.
        artifactDetailList = ArtifactDetailListQuery.executePlanningQuery(
                planningFolderKey, null, selectedColumns, filter,
                true, true, true, true, false, true, includeClosedArtifacts, false, false);
        return artifactDetailList;
    }

    /**
     * This method retrieves a list of all artifacts matching the filter
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsDetailed(TrackerKey trackerKey,
                                                             Filter filters,
                                                             Set selectedColumns,
                                                             boolean retreiveTrackerSpecificInfo,
                                                             UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException {
        // Passes null in the nest-loop position, where the overload below passes an explicit
        // Boolean, so the query's own choice applies.
        return ArtifactDetailListQuery.execute(trackerKey, filters, true,
                selectedColumns, NO_LIMIT, null, true,
                retreiveTrackerSpecificInfo, true);
    }

    /**
     * This method retrieves a list of all artifacts matching the filter
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsDetailed(TrackerKey trackerKey,
                                                             Filter filters,
                                                             Set selectedColumns,
                                                             boolean enableNestLoopFlag,
                                                             boolean retreiveTrackerSpecificInfo,
                                                             UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException {

        // Only a FilterCombiner gets RBAC parameters, scoped to this tracker's folder path and the
        // view permission. Any other Filter reaches the query unchanged.
        if (filters instanceof FilterCombiner) {
            FolderPath trackerPath = coreService.getFolderPath(trackerKey);
            ((FilterCombiner) filters).setRBACParameters(
                    trackerPath, trackerPath.getProjectPath(),
                    ArtifactType.CATEGORY_VIEW.VIEW, ArtifactListFilter.FOLDER_PATH_STRING,
                    ArtifactListFilter.PROJECT_PATH_STRING,
                    false, false);

        }
        // The caller's boolean is boxed to fill the query's nest-loop argument.
        return ArtifactDetailListQuery.execute(trackerKey, filters, true,
                selectedColumns, NO_LIMIT, Boolean.valueOf(enableNestLoopFlag), true,
                retreiveTrackerSpecificInfo, true);
    }

    /**
     * This method retrieves a list of all artifacts matching the filter
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsDetailed(TrackerKey trackerKey,
                                                             Filter filters,
                                                             Set selectedColumns,
                                                             int limit,
                                                             boolean retreiveTrackerSpecificInfo,
                                                             UserSessionKey... sessionKey)
            throws
            RBACPermissionDeniedException,
            SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException {
        // The caller's limit caps the result; the nest-loop option is not set.
        return ArtifactDetailListQuery.execute(trackerKey, filters, true,
                selectedColumns, limit, retreiveTrackerSpecificInfo);
    }


    /**
     * This method retrieves a list of all Artifacts in this tracker in an arranged manner
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailArrangedList listArtifactsDetailedArranged(TrackerKey trackerKey, Filter filters, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException {
        // Returns every arranged artifact; there is no row cap.
        return ArtifactDetailListArrangedQuery.execute(trackerKey, filters, true, NO_LIMIT);
    }

    /**
     * This method retrieves a list of all Artifacts in this tracker in an arranged manner
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailArrangedList listArtifactsDetailedArranged(TrackerKey trackerKey, Filter filters, Set selectedColumns, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException {
        // Returns every arranged artifact, restricted to the selected columns, with no row cap.
        return ArtifactDetailListArrangedQuery.execute(trackerKey, filters, true, selectedColumns, NO_LIMIT);
    }


    /**
     * This method retrieves a list of all Artifacts in this tracker in an arranged manner
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailArrangedList listArtifactsDetailedArranged(TrackerKey trackerKey, Filter filters, int limit, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException {
        // The caller's limit caps the arranged result.
        return ArtifactDetailListArrangedQuery.execute(trackerKey, filters, true, limit);
    }

    /**
     * This method retrieves a list of all Artifacts in a project matching the filter
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsDetailed(ProjectKey projectKey,
                                                             Filter filter,
                                                             boolean full,
                                                             Set selectedColumns,
                                                             UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {
        // Returns every matching artifact in the project; there is no row cap.
        return ArtifactDetailListQuery.execute(projectKey, filter, full, true, selectedColumns, NO_LIMIT);
    }

    /**
     * This method retrieves a list of all Artifacts in a project matching the filter
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsDetailed(ProjectKey projectKey,
                                                             Filter filter,
                                                             boolean full,
                                                             Set selectedColumns,
                                                             boolean enableNestLoopFlag,
                                                             UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException,
            NoSuchObjectException, PermissionDeniedException {
        // Tracker-specific information is not retrieved by this overload.
        return listArtifactsDetailed(projectKey, filter, full, selectedColumns, enableNestLoopFlag, false);
    }

    /**
     * This method retrieves a list of all Artifacts in a project matching the filter
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsDetailed(ProjectKey projectKey,
                                                             Filter filters,
                                                             boolean full,
                                                             Set selectedColumns,
                                                             boolean enableNestLoopFlag,
                                                             boolean retreiveTrackerSpecificInfo,
                                                             UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException,
            NoSuchObjectException, PermissionDeniedException {

        if (filters instanceof FilterCombiner) {

            // For a project-wide query, the RBAC scope is the tracker application's root folder in
            // that project, not a single tracker.
            FolderPath trackerRootFolderPath = TrackerApplication.getApplicationFolder(coreService.getProjectPath(projectKey));
            ((FilterCombiner) filters).setRBACParameters(
                    trackerRootFolderPath, trackerRootFolderPath.getProjectPath(),
                    ArtifactType.CATEGORY_VIEW.VIEW, ArtifactListFilter.FOLDER_PATH_STRING,
                    ArtifactListFilter.PROJECT_PATH_STRING,
                    true, false);
        }
        return ArtifactDetailListQuery.execute(projectKey, filters, full,
                true, selectedColumns, NO_LIMIT, enableNestLoopFlag, false, retreiveTrackerSpecificInfo);
    }

    /**
     * This method retrieves a list of all Artifacts in a project matching the filter
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsDetailed(ProjectKey projectKey,
                                                             Filter filters,
                                                             boolean full,
                                                             Set selectedColumns, int limit,
                                                             boolean retreiveTrackerSpecificInfo,
                                                             UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException,
            NoSuchObjectException, PermissionDeniedException {
        // The nest-loop option is always off for this overload.
        return ArtifactDetailListQuery.execute(projectKey, filters, full, true, selectedColumns, limit, Boolean.valueOf(false), retreiveTrackerSpecificInfo);
    }

    /**
     * This method retrieves a list of all Artifacts in a project assigned to this user
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return the list of assigned Artifacts
     */
    public ArtifactList listMyAssignedArtifacts(ProjectKey projectKey,
                                                         Filter filter,
                                                         int numRows,
                                                         boolean full,
                                                         UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException {
        // numRows caps the number of artifacts returned.
        return getArtifactHelper().listMyAssignedArtifacts(projectKey, filter, numRows, full);
    }

    /**
     * This method retrieves a list of all Artifacts in a project created by this user
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return the list of created Artifacts
     */
    public ArtifactList listMyCreatedArtifacts(ProjectKey projectKey,
                                                        Filter filters,
                                                        int numRows,
                                                        boolean full,
                                                        UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException {
        return getArtifactHelper().listMyCreatedArtifacts(projectKey, filters, numRows, full);
    }


    public ProjectMemberList getProjectMembersAndArtifactAssignees(TrackerKey trackerKey, Filter filter, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return getArtifactHelper().getProjectMembersAndArtifactAssignees(trackerKey, filter);
    }

    /**
     * This method creates a tracker folder in the specified project
     * @param projectKey the project key
     * @param folderName Name of the folder to create
     * @param folderTitle Title of the folder to create
     * @param folderDescription Description of the folder to create
     * @param icon of this folder
     * @param trackerUnitId the current unit type
     * @param isAutosumOn true if autosum is enabled on folder
     * @return the created tracker
     */
    public TrackerDO createTrackerFolder(ProjectKey projectKey,
                                                          String folderName,
                                                          String folderTitle,
                                                          String folderDescription,
                                                          String icon,
                                                          TrackerUnitKey trackerUnitId,
                                                          boolean isAutosumOn,
                                                          UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException {
        // A project group is rejected with the same exception as a missing project, carrying the
        // group's guid. Callers cannot tell the two cases apart.
        if (coreService.getProjectPath(projectKey).isProjectGroup()) {
            throw new NoSuchObjectException(projectKey.getGuid());
        }

        // No license check is run here (checkAlm is false).
        return getTrackerHelper(false).createTrackerFolder(projectKey, folderName, folderTitle, folderDescription, icon, trackerUnitId, isAutosumOn);
    }

    /**
     * This method retrieves value object for the given folder
     * @param trackerId Id of the tracker to get the data from.
     * @param sessionKey identifier for the current user session.
     * @return The TrackerData object for the given tracker id.
     */
    public TrackerDO getTrackerData(TrackerKey trackerId, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Auto-assign information is always included by this overload.
        return getTrackerHelper().getTrackerData(trackerId, true);
    }

    public TrackerDO getTrackerData(TrackerKey trackerId, boolean addAutoAssignInfo, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getTrackerHelper().getTrackerData(trackerId, addAutoAssignInfo);
    }

    /**
     * This is a set method that will set the value object data of the tracker
     * @param trackerData The TrackerDO object of this tracker
     * @return void
     */
    public void setTrackerData(TrackerDO trackerData, UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException,
            InvalidUsernameException,
            PlanningToolFieldMissingException {
        getTrackerHelper().setTrackerData(trackerData);
    }

    /**
     * This is a set method that will set the value object data of the tracker
     * @param trackerData The TrackerData object of this tracker
     * @param supressEventNotification indicating to supress trigger of event notification
     */
    public void setTrackerData(TrackerDO trackerData,
                               boolean supressEventNotification,
                               UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException,
            InvalidUsernameException,
            PlanningToolFieldMissingException {
        // When supressEventNotification is true, no event is triggered for this change.
        getTrackerHelper().setTrackerData(trackerData, supressEventNotification);
    }

    public void setEffortFieldsDisableData(TrackerKey trackerKey,
                                           boolean isDisableAction,
                                           boolean estimatedEffortDisabled,
                                           boolean actualEffortDisabled,
                                           boolean remainingEffortDisabled,
                                           UserSessionKey... sessionKey) {
        getTrackerHelper().setEffortFieldsDisableData(
                trackerKey,
                isDisableAction,
                estimatedEffortDisabled,
                actualEffortDisabled,
                remainingEffortDisabled);
    }

    public void setPointsFieldDisableData(TrackerKey trackerKey,
                                          boolean isDisableAction,
                                          UserSessionKey... sessionKey) {
        getTrackerHelper().setPointsFieldDisableData(
                trackerKey,
                isDisableAction);
    }

    /**
     * This methos will delete the tracker folder
     * @param trackerKey
     */
    public void deleteTracker(TrackerKey trackerKey, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // The license is checked before the tracker is deleted.
        getTrackerHelper().deleteTracker(trackerKey);
    }

    /**
     * This method updates the display position of the trackers of the given project
     * @param projectKey Id of the current project to get the data from.
     * @param trackerKeys An array of trackers to set the display order of.
     */
    public void setTrackerDisplayOrder(ProjectKey projectKey,
                                       TrackerKey[] trackerKeys,
                                       UserSessionKey... sessionKey) {
        try {
            FolderPath trackerRootFolderPath =
                    TrackerApplication.getApplicationFolder(
                            coreService.getProjectPath(projectKey));

            // The order of trackerKeys is the display order applied under the tracker root folder.
            coreService.updateFolderDisplayPosition(
                    coreService.getFolderKey(trackerRootFolderPath), trackerKeys);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * This method creates a field within the given tracker.
     * @param trackerKey The tracker to add the new field to.
     * @param fieldName The name of the new field.
     * @param fieldDisplayType The display type of the new field.
     * @param displaySize Display size of the field on the create and edit pages. For single display size, this is the display size. For multi line
     * display size this is the width of the text box.
     * @param displayLines Display lines of the field on the create and edit pages. For single line fields, this is not used.
     * For multi display lines, this is the height of the text box.
     * @param isRequired Specifies whether the new field must be filled in during artifact creation and editing.
     * @param isDisabled Specifies whether the new field is disabled in column preferences.
     * @param isHiddenOnCreate Specifies whether the new field is hidden on create page.
     * @param fieldValues Array of field values if the field is a select box.
     * @param defaultFieldValues The default values for this field.  This should be a subset of fieldValues, and for
     * non-multiselect fields should contain at most one value.
     * @param helpText the text describing the field.
     * @param fvhh an array of field values, document association booleans and relationship types (see FieldValueHierarchyHelper.java)
     * @param pattern pattern that the field values should follow
     * @param sessionKey identifier for the current user session.
     * @return The new field.
     */
    public FieldDO addField(TrackerKey trackerKey, String fieldName,
                                    FieldDisplayType fieldDisplayType, int displaySize, int displayLines,
                                    boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] fieldValues, String[] defaultFieldValues,
                                    String helpText, FieldValueHierarchyHelper fvhh, String pattern, UserSessionKey... sessionKey)
            throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, ObjectAlreadyExistsException,
            InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, FieldValueLengthException,
            NoSuchObjectException, CannotDisableFieldException, InvalidFieldPatternException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        return getTrackerHelper().addField(trackerKey, fieldName,
                fieldDisplayType, displaySize, displayLines,
                isRequired, isDisabled, isHiddenOnCreate, fieldValues,
                defaultFieldValues, helpText, fvhh, pattern);
    }

    /**
     * This method creates a Date field within the given tracker.
     * @param trackerKey The tracker to add the new field to.
     * @param fieldName The name of the new field.
     * @param isRequired Specifies whether the new field must be filled in during artifact creation and editing.
     * @param isDisabled Specifies whether the new field is disabled in column preferences.
     * @param isHiddenOnCreate Specifies whether the new field is hidden on create page.
     * @param helpText the text describing the field.
     * @param sessionKey identifier for the current user session.
     * @return The new field.
     */
    public FieldDO addDateField(TrackerKey trackerKey, String fieldName,
                                        boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
                                        String helpText, UserSessionKey... sessionKey)
            throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, ObjectAlreadyExistsException,
            InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, FieldValueLengthException,
            NoSuchObjectException, HiddenAndRequiredException {
        return getTrackerHelper().addDateField(trackerKey, fieldName,
                isRequired, isDisabled, isHiddenOnCreate, helpText);
    }

    /**
     * This method creates a user field within the given tracker.
     * @param trackerKey The tracker to add the new field to.
     * @param fieldName The name of the new field.
     * @param displaySize Display size of the field on the create and edit pages.
     * @param isRequired Specifies whether the new field must be filled in during artifact creation and editing.
     * @param isDisabled Specifies whether the new field is disabled in column preferences.
     * @param isHiddenOnCreate Specifies whether the new field is hidden on create page.
     * @param defaultUsers The users to set to default.
     * @param userFilter The filter to apply to the user select box
     * @param helpText the text describing the field.
     * @param sessionKey identifier for the current user session.
     * @return The new field.
     */
    public FieldDO addUserField(TrackerKey trackerKey, String fieldName,
                                        int displaySize, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
                                        UserKey[] defaultUsers, String userFilter, String helpText,
                                        UserSessionKey... sessionKey)
            throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, ObjectAlreadyExistsException,
            InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, FieldValueLengthException,
            NoSuchObjectException, InvalidFieldUserFilterException, HiddenAndRequiredException {
        return getTrackerHelper().addUserField(trackerKey, fieldName,
                displaySize, isRequired, isDisabled, isHiddenOnCreate, defaultUsers, userFilter, helpText);
    }

    /**
     * Find out if a given value of a select box has been assigned to any artifact in given tracker.
     *
     * @param trackerKey the tracker to be checked
     * @param fieldName the name of the field to be checked
     * @param fieldValue the field value to check
     * @param sessionKey identifier for the current user session.
     * @return boolean.
     */
    public boolean isFieldValueInUse(TrackerKey trackerKey, String fieldName,
                                     String fieldValue, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        // Checks only whether the value is used; nothing is changed.
        return getTrackerHelper().isFieldValueInUse(trackerKey, fieldName, fieldValue);
    }


    /**
     * Get <code>LockInfo</code> for the given tracker.
     *
     * @param trackerKey The key of the tracker.
     * @param sessionKey identifier for the current user session.
     * @return lockInfo for the given key. Can be null.
     */
    public LockInfo getTrackerLockInfo(TrackerKey trackerKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getTrackerHelper().getTrackerLockInfo(trackerKey);
    }

    /**
     * This method resets the deleted Artifacts values of the field (in this tracker)
     * @param trackerKey the tracker to be checked
     * @param fieldName the name of the field to be reset
     * @param fieldValue the new field value for this field
     * @param sessionKey identifier for the current user session.
     * @return void
     */
    public void resetDeletedArtifactsField(TrackerKey trackerKey, String fieldName,
                                           String fieldValue, UserSessionKey... sessionKey)
            throws FieldException, NoSuchObjectException {
        getTrackerHelper().resetDeletedArtifactsField(trackerKey, fieldName, fieldValue);
    }

    /**
     * Calls setFieldData(FieldDO, FieldValueHierarchyHelper) without a field value hierarchy helper
     * @param fieldDO The updated flex field data.
     * @param sessionKey identifier for the current user session.
     */
    public void setFieldData1(FieldDO fieldDO, UserSessionKey... sessionKey)
            throws VersionMismatchException, FieldException,
            FieldValueAlreadyExistsException, ObjectAlreadyExistsException, FieldValueRequiredException,
            NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException,
            FieldValueLengthException, InvalidFieldUserFilterException, DependencyViolationException,
            InvalidFieldPatternException, InvalidParentFieldException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        // No field value hierarchy helper is passed.
        setFieldData(fieldDO, null);
    }

    /**
     * Updates field data for a given tracker.
     * @param fieldDO The updated flex field data.
     * @param fieldValueHierarchyHelper helper object for document association and relationship type info in field value.
     * @param sessionKey identifier for the current user session.
     */
    public void setFieldData(FieldDO fieldDO,
                             FieldValueHierarchyHelper fieldValueHierarchyHelper,
                             UserSessionKey... sessionKey)
            throws VersionMismatchException, FieldException,
            FieldValueAlreadyExistsException, ObjectAlreadyExistsException,
            FieldValueRequiredException, NoSuchObjectException,
            InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, CannotDisableFieldException,
            FieldValueInUseException, FieldValueLengthException,
            InvalidFieldUserFilterException, DependencyViolationException,
            InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        // No license check is run on field updates.
        getTrackerHelper(false).setFieldData(fieldDO, fieldValueHierarchyHelper);
    }

    /**
     * Return all the descendants of a field.
     * @param fieldDO the given field
     * @param sessionKey identifier for the current user session.
     * @return List a list of FieldValueKeys that correspond to the descendants of this fieldKey
     */
    public List<String> getFieldDescendants(FieldDO fieldDO, UserSessionKey... sessionKey) {
        // No license check is run here.
        return getTrackerHelper(false).getFieldDescendants(fieldDO);
    }

    /**
     * This method deletes a Field
     * @param fieldKey Id of the Field to delete.
     * @param sessionKey identifier for the current user session.
     */
    public void deleteField(FieldKey fieldKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CannotDeleteFieldException {
        getTrackerHelper().deleteField(fieldKey);
    }

    /**
     * @param trackerKey the tracker to be checked
     * @param sessionKey identifier for the current user session.
     * @return Map with mapping from field name to FieldDO
     */
    public Map<String, FieldDO> getFlexFieldMap(TrackerKey trackerKey,
                                                UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getTrackerHelper().getFlexFieldMap(trackerKey);
    }

    /**
     * @param trackerKey the tracker to be checked
     * @param sessionKey identifier for the current user session.
     * @return HashMap with mapping from Field Id to a String
     */
    public Map getCustomFieldMap(TrackerKey trackerKey,
                                 UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getTrackerHelper().getCustomFieldMap(trackerKey);
    }

    /**
     * Gets all the fields and users that have auto assignment for the given tracker.
     * @param trackerKey the tracker to get autoassign fields and users
     * @param sessionKey identifier for the current user session.
     * @return AutoAssignDO has a list of fields with default users and a list of users with default fields for
     * this given tracker key
     */
    public AutoAssignDO getAutoAssignments(TrackerKey trackerKey,
                                           UserSessionKey... sessionKey) {
        return getAutoAssignHelper().getAutoAssignments(trackerKey);
    }

    /**
     * Deletes the given artifact
     * @param artifactKey The Id of the Artifact to be deleted.
     * @param sessionKey identifier for the current user session.
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public void deleteArtifact(ArtifactKey artifactKey, UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException {
        // Deletion goes through the generic item deletion in coreService.
        coreService.deleteItem(artifactKey);
    }

    /**
     * This method is called in case a user is removed from a project. In that case
     * if the user was somehow related to artifacts of this project, we need to clear
     * those relationships
     * 1) For each artifact assigned to this user, we have to unset them
     * 2) If the user was an assignee he had default field, also a user field in Automatic assignments
     * have to be removed for him
     * @param username id of the user to remove
     */
    public void unassignArtifactsFor(String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException {
        // Artifacts are unassigned before the user's auto-assign entries are removed. If the first
        // step throws, the second does not run. Neither step checks the license.
        getArtifactHelper(false).unassignArtifactsFor(username);
        getAutoAssignHelper(false).removeAutoAssignsForUser(username);
    }

    /**
     * This method is called in case a user is removed from a project.
     * Set the assignedTo of artifacts in the project with this username to empty (untitled).
     * Remove this user from automatic assignments of the set of folders under the given project
     * @param username id of the user to remove
     */
    public void unassignArtifactsFor(String username,
                                     ProjectKey projectKey,
                                     UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException {
        // Same order as the single-argument form, limited to the given project; neither step
        // checks the license.
        getArtifactHelper(false).unassignArtifactsFor(username, projectKey);
        getAutoAssignHelper(false).removeAutoAssignsForUser(username, projectKey);
    }

    /**
     * This method gets all of the artifacts that are assigned to the user
     * @param username id of the user
     * @return an array of artifact keys
     */
    public ArtifactKey[] getArtifactsFor(String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException {
        return getArtifactHelper().getArtifactsFor(username);
    }

    /**
     * Moves the given artifact to the given tracker.
     * @param artifactKey ArtifactKey of the Artifact to move
     * @param destinationTrackerKey The TrackerKey to move the Artifact to
     * @param newAssignedToUsername username of newly assigned user (if artifact is unassigned)
     * @return the moved Artifact
     */
    public ArtifactDO moveArtifact(ArtifactKey artifactKey,
                                           TrackerKey destinationTrackerKey,
                                           String newAssignedToUsername,
                                           UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, InvalidUsernameException,
            NoSuchObjectException, PlanningFolderRuleViolationException {
        // The session passed to the helper comes from authenticationService, not from the varargs
        // parameter.
        SessionKey currentSessionKey = authenticationService.getCurrentSessionKey();
        return getTrackerHelper().moveArtifact(artifactKey, destinationTrackerKey, newAssignedToUsername, currentSessionKey);
    }

    /**
     * This method creates a dependency of any type with a parent and its child artifact.
     * It fails if there is some other kind of relationship (e.g. associated) between the
     * parent and its child.
     * @param parentId TrackerKey of the Artifact to be the parent
     * @param childId TrackerKey of the Artifact to be the child
     * @param description String description of the dependency
     * @param sessionKey identifier for the current user session.
     */
    public void createOrEditDependency(ArtifactKey parentId, ArtifactKey childId, String description,
                                       UserSessionKey... sessionKey)
            throws NoSuchObjectException, DependencyViolationException, RBACPermissionDeniedException, PlanningFolderRuleViolationException {
        // Permission is always checked on this path.
        createOrEditDependency(parentId, childId, description, true);
    }

    /**
     * This method creates/modifies a dependency of any type with a parent and its child artifact.
     * It fails if there is some other kind of relationship (e.g. associated) between the
     * parent and its child.
     * @param parentId TrackerKey of the Artifact to be the parent
     * @param childId TrackerKey of the Artifact to be the child
     * @param description String description of the dependency
     * @param sessionKey identifier for the current user session.
     */
    public void createOrEditDependency(ArtifactKey parentId, ArtifactKey childId, String description, boolean checkPermission,
                                       UserSessionKey... sessionKey)
            throws NoSuchObjectException, DependencyViolationException, RBACPermissionDeniedException, PlanningFolderRuleViolationException {
        String username = authenticationService.getCurrentUserData(false).getUsername();
        // The timestamp is truncated to whole seconds; for example, 1700000000123 ms becomes
        // 1700000000000. The same Date and the same username are used for both the created and
        // last-modified values.
        Date currentDate = new Date((System.currentTimeMillis() / 1000) * 1000);


        mArtifactDependencyHelper.createOrEditDependency(parentId, childId, description,
                username, username, currentDate, currentDate, false, checkPermission);
    }

    /**
     * This method checks that a dependency of any type with a parent and its child artifact can be created.
     * It fails if there is some other kind of relationship (e.g. associated) between the
     * parent and its child.
     * @param parentId TrackerKey of the Artifact to be the parent
     * @param childId TrackerKey of the Artifact to be the child
     * @param sessionKey identifier for the current user session.
     */
    public void validateCreateOrEditDependency(ArtifactKey parentId, ArtifactKey childId,
                                               UserSessionKey... sessionKey)
            throws NoSuchObjectException, DependencyViolationException, RBACPermissionDeniedException, PlanningFolderRuleViolationException {
        // Runs the same validation as creation, with the permission check on, without creating
        // anything.
        mArtifactDependencyHelper.validateCreateOrEditDependency(parentId, childId, true);
    }

    /**
     * This method creates a dependency similar to createOrEditDependency except all
     * the relationship attributes are supplied in the parameters rather than filled
     * by the current user and date.
     * @param parentId TrackerKey of the Artifact to be the parent
     * @param childId TrackerKey of the Artifact to be the child
     * @param description String description of the dependency
     * @param createdBy username of the relationship creator
     * @param lastModBy username of the relationship last modifier
     * @param createdDate Date of creation of the relationship
     * @param lastModDate Date of last modification of the relationship
     * @param sessionKey identifier for the current user session.
     */
    public void createOrReplaceDependencyInternal(ArtifactKey parentId, ArtifactKey childId, String description, String createdBy, String lastModBy, Date createdDate, Date lastModDate, UserSessionKey... sessionKey)
            throws NoSuchObjectException, DependencyViolationException, RBACPermissionDeniedException, PlanningFolderRuleViolationException {
        // The audit values come from the caller instead of the current user and clock. The final
        // argument, which the public overload uses for checkPermission, is true here, so the
        // permission check still runs.
        mArtifactDependencyHelper.createOrEditDependency(parentId, childId, description, createdBy, lastModBy,
                createdDate, lastModDate, true, true);
    }

    /**
     * This method removes a dependency of any type between a parent and its child artifact.
     * @param parentId TrackerKey of the Artifact that is the parent
     * @param childId TrackerKey of the Artifact that is the child
     * @param sessionKey identifier for the current user session.
     * @return void
     */
    public void removeDependency(ArtifactKey parentId, ArtifactKey childId,
                                 UserSessionKey... sessionKey)
            throws NoSuchRelationshipException, NoSuchObjectException {
        mArtifactDependencyHelper.removeDependency(parentId, childId);
    }

    /**
     * This method retrieves a list of artifacts that are dependency children of this Artifact
     * @param artifactId ArtifactKey of the Artifact that is the parent
     * @param sessionKey identifier for the current user session.
     * @return ArtifactKey[] containing all the Artifacts that are
     * dependency children of given artifact
     */
    public ArtifactKey[] getArtifactChildKeys(ArtifactKey artifactId, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Only keys are returned; use the dependency lists for full data.
        return mArtifactDependencyHelper.getArtifactChildKeys(artifactId);
    }

    /**
     * This method retrieves the dependency parent of this Artifact
     * @param artifactId ArtifactKey of the Artifact that is the child
     * @param sessionKey identifier for the current user session.
     * @return ArtifactKey of the Artifact that is dependency parent of the given Child
     */
    public ArtifactKey getArtifactParentKey(ArtifactKey artifactId,
                                            UserSessionKey... sessionKey) throws NoSuchObjectException {
        return mArtifactDependencyHelper.getArtifactParentKey(artifactId);
    }

    /**
     * This method retrieves the dependency parent of this Artifact
     * @param artifactId ArtifactKey of the Artifact that is the child
     * @param sessionKey identifier for the current user session.
     * @return the Artifact that is dependency parent of the given Child
     */
    public ArtifactDO getArtifactParent(ArtifactKey artifactId,
                                                 UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Returns the parent artifact's data rather than just its key.
        return mArtifactDependencyHelper.getArtifactParent(artifactId);
    }

    /**
     * This method retrieves the list of dependencies in which this Artifact is the target
     * @param artifactId ArtifactKey of the Artifact
     * @param sessionKey identifier for the current user session.
     * @return the parent dependencies of the given Artifact
     */
    public ArtifactDependencyList getParentDependencyList(ArtifactKey artifactId,
                                                                   boolean addTrackerDisplayInfo, UserSessionKey... sessionKey)
            throws NoSuchObjectException, NoSuchRelationshipException {
        // TARGET selects dependencies that point at this artifact, which are its parents.
        return mArtifactDependencyHelper.listDependencies(artifactId,
                RelationshipRole.TARGET, false, addTrackerDisplayInfo, false);
    }

    /**
     * This method retrieves the list of dependencies in which this Artifact is the origin
     * @param artifactId ArtifactKey of the Artifact that is the parent
     * @param sessionKey identifier for the current user session.
     * @return the child dependencies of the given parent
     */
    public ArtifactDependencyList getChildDependencyList(ArtifactKey artifactId,
                                                                  boolean addTrackerDisplayInfo, boolean addEffort, UserSessionKey... sessionKey)
            throws NoSuchObjectException, NoSuchRelationshipException {
        // ORIGIN selects dependencies that start at this artifact, which are its children.
        return mArtifactDependencyHelper.listDependencies(artifactId,
                RelationshipRole.ORIGIN, false, addTrackerDisplayInfo, addEffort);
    }

    /**
     * This method retrieves a list of artifacts that are dependency parents of following Artifacts
     * @param artifactIds the child Artifacts
     * @param sessionKey identifier for the current user session.
     * @return the parent dependencies of the given Children
     */
    public ArtifactDependencyList listSimpleParentDependencyList(
            List artifactIds, UserSessionKey... sessionKey)
            throws NoSuchObjectException, NoSuchRelationshipException {
        return mArtifactDependencyHelper.listSimpleParentDependencies(artifactIds);
    }

    public Map listSimpleChildDependencyMap(List artifactIds, boolean includeDependenciesFromSubPlanningFolders, boolean includeClosedDependencies, TeamKey teamKey, boolean filterItemsWithNoTeam, UserSessionKey... sessionKey) throws NoSuchObjectException, NoSuchRelationshipException {
        return mArtifactDependencyHelper.listSimpleChildDependencies(artifactIds, includeDependenciesFromSubPlanningFolders, includeClosedDependencies, teamKey, filterItemsWithNoTeam);
    }

    public Map listSimpleChildDependencyMap(String projectId, FolderPath planningFolderPath, boolean includeDependenciesFromSubFolders, boolean includeClosedArtifacts, TeamKey teamKey, boolean filterItemsWithNoTeam, UserSessionKey... sessionKey) throws NoSuchObjectException, NoSuchRelationshipException {
        return mArtifactDependencyHelper.listSimpleChildDependencies(projectId, planningFolderPath, includeDependenciesFromSubFolders, includeClosedArtifacts, teamKey, filterItemsWithNoTeam);
    }

    /**
     * This method retrieves number of dependencies of this Artifact
     * @param artifactId ArtifactKey of the Artifact
     * @param sessionKey identifier for the current user session.
     * @return Number of the dependencies of the given Artifact
     */
    public int getDependencyCount(ArtifactKey artifactId,
                                  UserSessionKey... sessionKey)
            throws NoSuchObjectException, NoSuchRelationshipException {
        // ALL counts dependencies in both directions, parents and children together.
        return mArtifactDependencyHelper.getDependencyCount(artifactId, RelationshipRole.ALL);
    }

    /**
     * This method gets a hash of user id to full name of all users of this Artifact.
     * @return user id to full name pairs of all users of the Artifact.
     */
    public Map getArtifactUserIdToFullnameMap(ArtifactKey artifactKey,
                                                       UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getArtifactHelper().getUserIdToFullnameMap(artifactKey);
    }

    /**
     * This method gets a hash of user id to full name of all users in the flex fields
     * @return user id to full name pairs of all users of the flex fields
     */
    public Map getUserIdToFullnameMap(ValueMap flexFields,
                                               UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getArtifactHelper().getUserIdToFullnameMap(flexFields);
    }

    /**
     * This method creates a new unit object.
     * @param name Name of the unit to be created.
     * @param parentId id of the parent of this new unit
     * @param multiplier Number of times the parent unit exists in this new unit.
     * @param sessionKey identifier for the current user session.
     * @return TrackerUnitDO The newly created unit object.
     */
    public TrackerUnitDO createNewUnit(String name, TrackerUnitKey parentId, int multiplier, UserSessionKey... sessionKey)
            throws NoSuchObjectException, UnitMultiplierExceededException, InvalidUnitNameException {
        // The multiplier says how many parent units make up the new unit.
        return mTrackerUnitsHelper.createNewUnit(name, parentId, multiplier);
    }

    /**
     * This method updates the data for a unit object.
     * @param unit The updated unit object.
     */
    public void setUnitData(TrackerUnitDO unit, UserSessionKey... sessionKey)
            throws NoSuchObjectException,
            InvalidBaseUnitModificationException,
            UnitMultiplierExceededException, VersionMismatchException, InvalidUnitNameException {
        mTrackerUnitsHelper.setUnitData(unit);
    }

    /**
     * This method retrieves a list of Unit objects which represent the Unit System type
     * of this project.
     * @param projectKey Id of project
     * @param sessionKey identifier for the current user session.
     * @return A list of TrackerUnitDO
     */
    public List getUnitSystem(ProjectKey projectKey,
                                                     UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return mTrackerUnitsHelper.getUnitSystem(projectKey);
    }

    /**
     * This method retrieves a tracker unit
     * @param trackerUnitKey Id of unit to be retrieved
     * @param sessionKey identifier for the current user session.
     * @return A unit
     */
    public TrackerUnit getTrackerUnit(TrackerUnitKey trackerUnitKey,
                                              UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return mTrackerUnitsHelper.getTrackerUnit(trackerUnitKey);
    }

    /**
     * This method sets the display order of a list of units.
     * @param units a list of TrackerUnitDOs
     * @param sessionKey identifier for the current user session.
     */
    public void setUnitOrder(List units, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        mTrackerUnitsHelper.setUnitOrder(units);
    }

    /**
     * This method deletes the given unit.
     * @param trackerUnitKey The unit to delete.
     * @param sessionKey identifier for the current user session.
     */
    public void deleteUnit(TrackerUnitKey trackerUnitKey,
                           UserSessionKey... sessionKey)
            throws CannotDeleteUnitException {
        mTrackerUnitsHelper.deleteUnit(trackerUnitKey);
    }

    /**
     * This method copies the units from the source project to the target project.
     * @param sourceProjectKey The project from which the units will be copied.
     * @param targetProjectKey The project to which the units will be copied.
     * @param sessionKey identifier for the current user session.
     */
    public void copyUnits(ProjectKey sourceProjectKey,
                          ProjectKey targetProjectKey,
                          UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        mTrackerUnitsHelper.copyUnits(sourceProjectKey, targetProjectKey);
    }


    /**
     * This method creates a new column preference.
     * @param name Name of the column preference to be created.
     * @param folderKey Folder the preference belongs to
     * @param visibleColumns List of columns to be visible
     * @param sessionKey identifier for the current user session.
     * @return FolderPreferenceDO The newly created preference object.
     */
    public FolderPreferenceDO createFolderPreference(String name,
                                                             FolderKey folderKey,
                                                             String userName,
                                                             List visibleColumns,
                                                             boolean defaultPreference,
                                                             List sortColumns,
                                                             List sortOrders,
                                                             UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException, ObjectAlreadyExistsException {
        // Delegates without any license check.
        return getFolderPreferenceHelper().createFolderPreference(
                name, folderKey, userName, visibleColumns, defaultPreference,
                sortColumns, sortOrders);
    }

    /**
     * This method retrieves a column preference object.
     * @param folderPreferenceKey Id of the column preference to be retrieved.
     * @param sessionKey identifier for the current user session.
     * @return FolderPreferenceDO the column preference object.
     */
    public FolderPreferenceDO getFolderPreferenceData(
            FolderPreferenceKey folderPreferenceKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return getFolderPreferenceHelper().getFolderPreferenceData(folderPreferenceKey);
    }

    /**
     * This method updates the data for a column preference.
     * @param folderPreferenceDO the column preference to update
     * @param visibleColumns new visible columns
     * @param sessionKey identifier for the current user session.
     */
    public void setFolderPreferenceData(FolderPreferenceDO folderPreferenceDO, List visibleColumns, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidUsernameException {
        getFolderPreferenceHelper().setFolderPreferenceData(folderPreferenceDO, visibleColumns);
    }

    /**
     * This method deletes a column preference.
     * @param folderPreferenceKey The id of the preference to be deleted.
     * @param sessionKey identifier for the current user session.
     */
    public void deleteFolderPreference(FolderPreferenceKey folderPreferenceKey, UserSessionKey... sessionKey) {
        getFolderPreferenceHelper().deleteFolderPreference(folderPreferenceKey);
    }

    /**
     * This method lists all personal (and shared if asked) column preferences of a folder.
     * @param containerKey Id of the folder.
     * @param sessionKey identifier for the current user session.
     */
    public FolderPreferenceList listColumnPreferences(FolderKey containerKey, String usernameId, boolean includeSharedPreferences, UserSessionKey... sessionKey) {
        return getFolderPreferenceHelper().listColumnPreferences(containerKey, usernameId, includeSharedPreferences);
    }

    /**
     * Clones a tracker from a project into a new tracker within the same project
     * @param newTrackerName the name of the new tracker
     * @param newTrackerTitle the tracker title
     * @param newTrackerDescription the new tracker description
     * @param trackerToClone is the tracker to be cloned in that project
     * @param sessionKey
     * @throws com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException
     *
     */
    public TrackerDO cloneTracker(ProjectKey project, TrackerKey trackerToClone,
                                           String newTrackerName,
                                           String newTrackerTitle,
                                           String newTrackerDescription,
                                           UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, NoSuchObjectException {
        // The clone stays in the project given; cloneTrackerAcrossProject targets another project.
        return getTrackerHelper().cloneTracker(project, trackerToClone, newTrackerName,
                newTrackerTitle, newTrackerDescription);
    }

    /**
     * Clones a tracker into a new tracker within the given destination project
     * @param newTrackerName the name of the new tracker
     * @param newTrackerTitle the tracker title
     * @param newTrackerDescription the new tracker description
     * @param trackerToClone is the tracker to be cloned
     * @param sessionKey
     * @throws com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException
     *
     */
    public TrackerDO cloneTrackerAcrossProject(ProjectKey destinationProject, TrackerKey trackerToClone,
                                                        String newTrackerName,
                                                        String newTrackerTitle,
                                                        String newTrackerDescription,
                                                        UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, NoSuchObjectException {
        return getTrackerHelper().cloneTrackerAcrossProject(destinationProject, trackerToClone, newTrackerName,
                newTrackerTitle, newTrackerDescription);
    }


    /**
     * This method creates an Artifact with the given title and description in the given tracker, and
     * also creates a dependency relationship for this Artifact (the newly created Atf) as permitted
     * @param folder the ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey the key of the planningfolder that will own this Artifact
     * @param title the title of the Artifact to be created.
     * @param description the description of the Artifact to be created.
     * @param group the new Artifact's group.
     * @param category the new Artifact's category
     * @param status the new Artifact's status
     * @param customer the new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort estimated number of hours to resolve the new Artifact.
     * @param autosumming enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey the Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param tagIds the set of tags to be associated with this artifact
     * @param sessionKey identifier of current user session
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createNewArtifactWithRelation(TrackerKey folder,
                                                             PlanningFolderKey planningFolderKey,
                                                             String title,
                                                             String description, String group,
                                                             String category, String status,
                                                             String customer, int priority,
                                                             int estimatedEffort,
                                                             int remainingEffort,
                                                             boolean autosumming,
                                                             String assignedUsername,
                                                             ReleaseKey releaseKey,
                                                             ValueMap flexFields,
                                                             StoredFileDO[] attachmentFiles,
                                                             ArtifactKey dependentArtifactKey,
                                                             String dependencyType,
                                                             String dependenyDesc,
                                                             Set<String> tagIds,
                                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, RBACPermissionDeniedException,
            DependencyViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {

        // Points default to 0.
        return createNewArtifactWithRelation(folder, planningFolderKey, title,
                description, group, category, status, customer, priority, estimatedEffort, remainingEffort,
                autosumming, 0, assignedUsername, releaseKey, flexFields,
                attachmentFiles, dependentArtifactKey,
                dependencyType, dependenyDesc, tagIds);
    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker, and
     * also creates a dependency relationship for this Artifact (the newly created Atf) as permitted
     * @param folder the ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey the key of the planningfolder that will own this Artifact
     * @param title the title of the Artifact to be created.
     * @param description the description of the Artifact to be created.
     * @param group the new Artifact's group.
     * @param category the new Artifact's category
     * @param status the new Artifact's status
     * @param customer the new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort estimated number of hours to resolve the new Artifact.
     * @param autosumming enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey the Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param tagIds set of tags associated with the artifact
     * @param sessionKey identifier of current user session
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createNewArtifactWithRelation(TrackerKey folder,
                                                             PlanningFolderKey planningFolderKey,
                                                             String title,
                                                             String description, String group,
                                                             String category, String status,
                                                             String customer, int priority,
                                                             int estimatedEffort,
                                                             int remainingEffort,
                                                             boolean autosumming,
                                                             int points,
                                                             String assignedUsername,
                                                             ReleaseKey releaseKey,
                                                             ValueMap flexFields,
                                                             StoredFileDO[] attachmentFiles,
                                                             ArtifactKey dependentArtifactKey,
                                                             String dependencyType,
                                                             String dependenyDesc,
                                                             Set<String> tagIds,
                                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, RBACPermissionDeniedException,
            DependencyViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {

        // No team is set and points auto-summing is off.
        return createNewArtifactWithRelation(folder, planningFolderKey, null, title,
                description, group, category, status, customer, priority, estimatedEffort, remainingEffort,
                autosumming, points, false, assignedUsername, releaseKey, flexFields,
                attachmentFiles, dependentArtifactKey,
                dependencyType, dependenyDesc, tagIds);
    }

    /**
     * This method creates an Artifact with the given title and description in the given tracker, and
     * also creates a dependency relationship for this Artifact (the newly created Atf) as permitted
     * @param folder the ID of the tracker in which the Artifact is to be created the given assignedUsername's id.
     * @param planningFolderKey the key of the planningfolder that will own this Artifact
     * @param title the title of the Artifact to be created.
     * @param description the description of the Artifact to be created.
     * @param group the new Artifact's group.
     * @param category the new Artifact's category
     * @param status the new Artifact's status
     * @param customer the new Artifact's customer
     * @param priority Numerical value of the new Artifact's priority. For example: 1 = least urgent, 9 = most urgent.
     * @param estimatedEffort estimated number of hours to resolve the new Artifact.
     * @param autosumming enable auto-summing of effort
     * @param assignedUsername The new Artifact's assigned-to user. Can be null.
     * @param releaseKey the Artifact's reported release
     * @param flexFields is a String Map which holds all the flexible fields submitted from the browser
     * @param tagIds set of tags associated with the artifact
     * @param sessionKey identifier of current user session
     * @return The ArtifactData value object for the newly created Artifact.
     */
    public ArtifactDO createNewArtifactWithRelation(TrackerKey folder,
                                                             PlanningFolderKey planningFolderKey,
                                                             TeamKey teamKey,
                                                             String title,
                                                             String description, String group,
                                                             String category, String status,
                                                             String customer, int priority,
                                                             int estimatedEffort,
                                                             int remainingEffort,
                                                             boolean autosumming,
                                                             int points, boolean autoSummingPoints,
                                                             String assignedUsername,
                                                             ReleaseKey releaseKey,
                                                             ValueMap flexFields,
                                                             StoredFileDO[] attachmentFiles,
                                                             ArtifactKey dependentArtifactKey,
                                                             String dependencyType,
                                                             String dependenyDesc,
                                                             Set<String> tagIds,
                                                             UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException,
            NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, RBACPermissionDeniedException,
            DependencyViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {

        // getTrackerData also runs the license check. The CREATE_ARTIFACT permission is checked
        // against the tracker's project before anything is created, so a denied caller leaves no
        // artifact behind.
        TrackerDO trackerDO = getTrackerData(folder);
        accessControlService.checkPermission(
                trackerDO.getPath().getProjectPath(),
                TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT,
                trackerDO.key());

        ArtifactDO newArtifact = getArtifactHelper().createArtifact(folder, planningFolderKey, teamKey, title, description, group, category, status, customer, priority,
                estimatedEffort, 0, remainingEffort, autosumming, points, autoSummingPoints, assignedUsername, releaseKey, null,
                flexFields, attachmentFiles, tagIds);

        // With NEW_DEPENDENCY_CHILD the new artifact becomes the child of dependentArtifactKey.
        // With NEW_DEPENDENCY_PARENT it becomes the parent. Any other value, null included,
        // creates no dependency; the literal-first equals makes a null type safe. The dependency
        // is created only after the artifact exists, using the permission-checking overload.
        if ("NEW_DEPENDENCY_CHILD".equals(dependencyType)) {
            createOrEditDependency(dependentArtifactKey, newArtifact.key(), dependenyDesc);
        } else if ("NEW_DEPENDENCY_PARENT".equals(dependencyType)) {
            createOrEditDependency(newArtifact.key(), dependentArtifactKey, dependenyDesc);
        }
        return newArtifact;
    }

    /**
     * This method retrieves the filters of the specified saved search. Saved filters are not allowed.
     * @param searchIdOnly
     * @return Filter filter for the search object Ids
     * @throws NoSuchObjectException
     */
    public Filter getArtifactSearchFilters(SearchOrFilterKey searchIdOnly, UserSessionKey... sessionKey) throws NoSuchObjectException, SearchException {
        SearchOrFilterDO searchDO =
                searchService.getSearchOrFilterData(searchIdOnly);
        // Only saved searches are accepted; an entry of type "filter" is rejected. The
        // literal-first equals also makes a null type safe.
        if ("filter".equals(searchDO.getSearchOrFilterType())) {
            throw new SearchException("Saved Filter not allowed");
        }

        return getArtifactHelper().getArtifactSearchFilters(searchDO);
    }

    /**
     * This method calculates the effort values for the given Artifact.
     * @param artifactId the Artifact to calculate the effort for
     * @return int[] with the effort values of the Artifact
     */
    public int[] calculateEffortFields(boolean checkAlm, ProjectKey projectKey, ArtifactKey artifactId, UserSessionKey... sessionKey) {
        return getArtifactHelper(checkAlm).calculateAllEffortFields(projectKey, artifactId);
    }

    public int[] calculateEffortFields(ProjectKey projectKey, ArtifactKey artifactId, UserSessionKey... sessionKey) {
        // This overload always checks the license.
        return calculateEffortFields(true, projectKey, artifactId);
    }

    public int calculatePoints(boolean checkAlm, ProjectKey projectKey, ArtifactKey artifactId, UserSessionKey... sessionKey) {
        return getArtifactHelper(checkAlm).calculatePoints(projectKey, artifactId);
    }

    public int calculatePoints(ProjectKey projectKey, ArtifactKey artifactId, UserSessionKey... sessionKey) {
        // This overload always checks the license.
        return calculatePoints(true, projectKey, artifactId);
    }

    public List listArtifactsWithAutosummingOn(FolderKey folderKey, UserSessionKey... sessionKey) {
        // No license check is run here.
        return getArtifactHelper(false).listArtifactsWithAutosummingOn(folderKey);
    }


    public List listArtifactsWithAutoSummingPointsOn(FolderKey folderKey, UserSessionKey... sessionKey) {
        // No license check is run here.
        return getArtifactHelper(false).listArtifactsWithAutoSummingPointsOn(folderKey);
    }

    /**
     * This method sets the rank of an item
     *
     * @param artfToRank
     * @param artfBefore null if assigned to top of the list
     * @param artfAfter  null if assigned to bottom of the list
     * @param sessionKey identifier for the current user session.
     */
    public void setArtifactRank(ArtifactKey artfToRank, ArtifactKey artfBefore,
                                ArtifactKey artfAfter, PlanningFolderKey planningFolder, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidRankException {
        try {
            // The rank helper stores the new rank first; only after that succeeds is the rank
            // applied to the artifact.
            getArtifactRankHelper().setArtifactRank(planningFolder, artfToRank, artfBefore, artfAfter);

            getArtifactHelper().rankArtifact(planningFolder, artfToRank, artfBefore, artfAfter);
        } catch (OverflowRankException e) {
            // The overflow retry renumbers every rank in the planning folder's project and then
            // tries again once. If the retry overflows too, it becomes an unchecked
            // SfSystemException. InvalidRankException is not caught here and reaches the caller
            // unchanged.
            try {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("OverflowRankException encountered while doing setArtifactRank");
                }

                // Reshuffle the ranks
                PlanningFolderDO pfDO = planningFolderService.getPlanningFolderData(planningFolder, false);
                getArtifactRankHelper().reshuffleProject(pfDO.getProjectId().getGuid());

                // Try once more
                getArtifactRankHelper().setArtifactRank(planningFolder, artfToRank, artfBefore, artfAfter);

                getArtifactHelper().rankArtifact(planningFolder, artfToRank, artfBefore, artfAfter);
            } catch (OverflowRankException f) {
                throw new SfSystemException(f);
            }
        }
    }

    /**
     * This method gets an item's rank
     *
     * @param artifactKey
     * @param sessionKey  identifier for the current user session.
     */
    public ItemRankDO getItemRankData(ArtifactKey artifactKey,
                                                       String planningFolderId,
                                                       String projectId,
                                                       UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Rank data is looked up for the given planning folder and project.
        return getArtifactRankHelper().getItemRankData(artifactKey, planningFolderId, projectId);
    }

    /**
     * This method is used to trigger a Massupdate Artifacts event for a set of artifacts
     */
    public void triggerMassUpdateArtifactsEvent(
            TrackerDO tracker,
            ArtifactDO[] originalArtifacts, ArtifactDO[] updatedArtifacts,
            Map updatedFields, String comment, UserSessionKey... sessionKey) {
        // The event is triggered for artifacts that were already updated; nothing is changed here.
        getTrackerHelper().triggerMassUpdateArtifactsEvent(
                tracker, originalArtifacts, updatedArtifacts,
                updatedFields, comment);
    }

    public void triggerMassUpdateArtifactsEvent(
            PlanningFolderDO sourcePlanningFolder, PlanningFolderDO destPlanningFolder,
            ArtifactDO[] originalArtifacts, ArtifactDO[] updatedArtifacts,
            Map updatedFields, String comment, UserSessionKey... sessionKey) {
        getTrackerHelper().triggerMassUpdateArtifactsEvent(
                sourcePlanningFolder, destPlanningFolder, originalArtifacts,
                updatedArtifacts, updatedFields, comment);
    }

    /**
     * This method retrieves a list of artifacts that are dependency children of this Artifact
     *
     * @param projectKey               the project key (optional parameter)
     * @param artifactId               ArtifactKey of the Artifact that is the parent
     * @param selectedColumns          the list of columns to be retrieved
     * @param addRankInfo
     * @param planningFolderKey        planning folder key
     * @param includeClosedDependencies include dependencies that are in the closed state
     * @param sessionKey               identifier for the current user session.
     * @return the Artifacts that are dependency children of the given Parent
     */
    public ArtifactDetailList listChildrenArtifacts(ProjectKey projectKey,
                                                             ArtifactKey artifactId,
                                                             Set selectedColumns,
                                                             boolean addRankInfo,
                                                             FolderKey planningFolderKey,
                                                             boolean includeDependenciesFromSubPlanningFolders,
                                                             boolean includeClosedDependencies,
                                                             TeamKey teamKey,
                                                             boolean filterChildrenWithNoTeam,
                                                             UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {

        ArtifactDetailList artifactDetailList = getArtifactHelper().listChildrenArtifacts(projectKey, artifactId, selectedColumns, addRankInfo, planningFolderKey, includeDependenciesFromSubPlanningFolders, includeClosedDependencies, teamKey, filterChildrenWithNoTeam);

        // The helper's result is sorted by rank only when rank data was requested.
        if (addRankInfo) {
            Collections.sort(artifactDetailList, new TrackerServiceImpl.ItemRankComparator());
        }
        return artifactDetailList;
    }


    /**
     * This method retrieves a list of artifacts that are dependency children of this Artifact
     *
     * @param artifactId               ArtifactKey of the Artifact that is the parent
     * @param selectedColumns          the list of columns to be retrieved
     * @param addRankInfo
     * @param includeClosedDependencies include dependencies that are in the closed state
     * @param sessionKey               identifier for the current user session.
     * @return the Artifacts that are dependency children of the given Parent
     */
    public ArtifactDetailList listChildrenArtifactsWithNewRank(ProjectKey projectKey,
                                                                        ArtifactKey artifactId,
                                                                        Set selectedColumns,
                                                                        boolean addRankInfo,
                                                                        FolderKey planningFolderKey,
                                                                        boolean includeDependenciesFromSubPlanningFolders,
                                                                        boolean includeClosedDependencies,
                                                                        TeamKey teamKey,
                                                                        boolean filterChildrenWithNoTeam,
                                                                        UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {

        // Unlike listChildrenArtifacts, the result is returned without sorting.
        return getArtifactHelper().
                listChildrenArtifactsWithNewRank(projectKey, artifactId, selectedColumns, addRankInfo,
                        planningFolderKey, includeDependenciesFromSubPlanningFolders, includeClosedDependencies,
                        teamKey, filterChildrenWithNoTeam);
    }


    /**
     * This method sets the tracker unit to the base unit of the current unit's base unit
     *
     * @param trackerUnitId
     * @param sessionKey identifier for the current user session.
     */
    public void setTrackerUnitToBaseUnitBasedOnCurrentUnit(TrackerUnitKey trackerUnitId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, VersionMismatchException,
            InvalidUsernameException,
            PlanningToolFieldMissingException {
        // The helper performs the license check before any change is made.
        getTrackerHelper().setTrackerUnitToBaseUnitBasedOnCurrentUnit(trackerUnitId);
    }

    /**
     * This is a utility method that set the rank of an artf, and also moves the planning folder/team if needed
     *
     * @param artfToMoveAndRank
     * @param artfBefore
     * @param artfAfter
     * @param planningFolderKey
     * @param planningTeamId
     * @param sessionKey
     */
    public void moveAndRankArtifact(ArtifactKey artfToMoveAndRank,
                                    ArtifactKey artfBefore,
                                    ArtifactKey artfAfter,
                                    PlanningFolderKey planningFolderKey,
                                    String planningTeamId,
                                    UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidRankException,
            VersionMismatchException,
            FieldValueLengthException, PlanningFolderRuleViolationException {
        // The move happens first, so the rank is then set against the planning folder the artifact
        // now belongs to. If the move throws, no rank change is made.
        changePlanningFolderAndTeam(artfToMoveAndRank, planningFolderKey, planningTeamId);
        setArtifactRank(artfToMoveAndRank, artfBefore, artfAfter, planningFolderKey);
    }

    //*******************************************
    //  start -- private methods  -- start
    //*******************************************

    /**
     * Registers the tracker event listeners and the artifact monitoring template links.
     */

    @PostConstruct
    private void start() {
        // Runs once when the container creates the singleton. @DependsOn makes sure
        // StatisticsServiceImpl is initialized first. Every listener below is registered here, so
        // events raised before this completes are not seen by them.
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Tracker Service...");
        }

        //Create tracker Event Listener
        mEventListener = new TrackerEventListener();
        // Each listener provides its own event filter; the wrap adapts the pair for synchronous
        // registration.
        event2Service.registerSynchronousEventListener(
                new SynchronousEventListenerWrap(mEventListener,
                        mEventListener.getEventFilter()), 500, null, null);
        //For Effort
        mCalculateEffortsEventListener = new CalculateEffortsEventListener();
        event2Service.registerSynchronousEventListener(
                new SynchronousEventListenerWrap(mCalculateEffortsEventListener,
                        mCalculateEffortsEventListener.getEventFilter()), 500, null, null);
        //For Points
        mCalculatePointsEventListener = new CalculatePointsEventListener();
        event2Service.registerSynchronousEventListener(
                new SynchronousEventListenerWrap(mCalculatePointsEventListener,
                        mCalculatePointsEventListener.getEventFilter()), 500, null, null);
        //For Rank
        mRankEventListener = new RankEventListener();
        event2Service.registerSynchronousEventListener(
                new SynchronousEventListenerWrap(mRankEventListener,
                        mRankEventListener.getEventFilter()), 500, null, null);
        //For TrackerUnit
        mTrackerUnitEventListener = new TrackerUnitEventListener();
        event2Service.registerSynchronousEventListener(
                new SynchronousEventListenerWrap(mTrackerUnitEventListener,
                        mTrackerUnitEventListener.getEventFilter()), 500, null, null);

        mArtifactCloseDateEventListener = new ArtifactCloseDateEventListener();
        // This listener's filter is a separate nested class, not one returned by the listener.
        event2Service.registerSynchronousEventListener(
                new SynchronousEventListenerWrap(mArtifactCloseDateEventListener,
                        new ArtifactCloseDateEventListener.ArtifactCloseDateEventFilter()), 500, null, null);

        event2Service.registerSynchronousEventListener(new ArtifactEventHandler(), 1000, new IfChangedFilter(), new String[]{"object.item.Artifact.update", "object.item.Artifact.create"});

        event2Service.registerSynchronousEventListener(new TrackerEventHandler(), 1000, new IfChangedFilter(), new String[]{"object.folder.Tracker.update", "object.folder.Tracker.create"});
        event2Service.registerSynchronousEventListener(new TrackerDeleteEventHandler(), 1000, null, new String[]{"object.folder.Tracker.delete", "object.folder.Tracker.delete"});

        mCalculateTrackerEffortsAndPointsEventListener = new CalculateTrackerEffortsAndPointsEventListener();
        // Registered asynchronously for every folder topic, so tracker effort and points are
        // recomputed outside the caller's thread.
        event2Service.registerAsynchronousEventListener(mCalculateTrackerEffortsAndPointsEventListener, 1000, new CalculateTrackerEffortsAndPointsEventListener.CalculateTrackerEffortsAndPointsEventFilter(),
                new String[]{"object.folder.*"});

        // User updates and deletions, removal from a project, and team deletion all trigger
        // unassignment. It runs asynchronously, after the triggering change.
        String[] unassignFilter = new String[]{
                "object.user.update",
                "object.user.delete",
                "ProjectMembership.removeMember",
                "object.team.delete"

        };
        // Neither filter method inspects the event. The topics in unassignFilter are the only
        // selection made here.
        event2Service.registerAsynchronousEventListener(new UnassignArtifactEventListener(), 50, new Event2Filter() {
            public boolean match(Map<String, Object> properties) {
                return true;
            }

            public boolean filterPass(Event oldEvent) {
                return false;
            }
        }, unassignFilter);

        // Neither filter method inspects the event. The topic list alone selects tracker, artifact
        // and field-update events.
        event2Service.registerAsynchronousEventListener(new TrackerSourceListener(), 50, new Event2Filter() {
            public boolean match(Map<String, Object> properties) {
                return true;
            }

            public boolean filterPass(Event oldEvent) {
                return false;
            }
        }, new String[]{
                "object.folder.Tracker.*",
                "object.item.Artifact.*",
                "object.field.update"
        });

        // The system-user transaction context is cleared only when this call created it. A context
        // that already existed before start() ran is left in place.
        boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
        try {
            // Both templates are looked up before any link is created. A TemplateDisabledException
            // from either lookup therefore skips all three links, including those for the template
            // that is still enabled.
            MessagingTemplateDO singleUpdateTemplate = messagingService.getMessagingTemplateData("artifact_monitoring_template");
            MessagingTemplateDO massUpdateTemplate = messagingService.getMessagingTemplateData("mass_update_artifacts_monitoring_template");
            // The single-update template is linked to both the "move" and the "update" actions on
            // the artifact object type. The mass-update template gets the "notify" action on
            // MassUpdateArtifacts.
            monitoringService.createMonitoringTemplateLink(
                    ((MessagingTemplateKey) singleUpdateTemplate.getId()),
                    "move", "object.item." + ArtifactType.getType().getObjectTypeName());
            monitoringService.createMonitoringTemplateLink(
                    ((MessagingTemplateKey) singleUpdateTemplate.getId()),
                    "update", "object.item." + ArtifactType.getType().getObjectTypeName());
            monitoringService.createMonitoringTemplateLink(
                    ((MessagingTemplateKey) massUpdateTemplate.getId()),
                    "notify", "MassUpdateArtifacts");

        } catch (TemplateDisabledException e) {
            // a disabled template needs no monitoring link
        } catch (NoSuchObjectException e) {
            // A missing template is turned into an unchecked exception, so a runtime exception
            // escapes the @PostConstruct method and the singleton fails to initialize.
            throw new SfSystemException(e);
        } finally {
            if (isNewTransactionContext) {
                TransactionUtil.clearTransactionContext();
            }
        }

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Started Tracker Service.");
        }
    }

    private Set<String> getDefaultColumnsForPlanningFolderViews(){
        // A new set is built on every call, so callers may add columns to it.
        Set<String> selectedColumns = new HashSet<String>();
        selectedColumns.add("priority");
        selectedColumns.add("status");
        selectedColumns.add("statusClass");
        selectedColumns.add("id");
        selectedColumns.add("title");
        selectedColumns.add("estimatedEffort");
        selectedColumns.add("remainingEffort");
        selectedColumns.add("monitoringUserId");
        selectedColumns.add("actualEffort");
        selectedColumns.add("planningFolderId");
        selectedColumns.add("planningFolderTitle");
        selectedColumns.add("folderTitle");
        selectedColumns.add("assignedToUsername");
        selectedColumns.add("assignedToFullname");
        selectedColumns.add("submittedByFullname");
        selectedColumns.add("submittedByUsername");
        selectedColumns.add("category");

        selectedColumns.add("assignedToFullname");
        selectedColumns.add("autosumming");
        selectedColumns.add("folderId");

        return selectedColumns;
    }

    // Failure is reported as an unchecked SfSystemException rather than PermissionDeniedException,
    // so callers do not declare it.
    private void verifyUserLicense() {
        // Throws if the user session has neither the ALM nor the tracker license
        Set<LicenseType> requiredLicenseSet = new HashSet();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.TRACKERS);
        if (!accessControlService.hasRequiredLicense(requiredLicenseSet)) {
            throw new SfSystemException("User does not have permission to perform this action");
        }
    }

    private TrackerHelper getTrackerHelper() {
        return getTrackerHelper(true);
    }

    // Passing false skips verifyUserLicense entirely. It is used on paths such as initialization,
    // user removal and field maintenance, where no licensed user session is assumed.
    private TrackerHelper getTrackerHelper(boolean checkAlm) {
        if (checkAlm) {
            verifyUserLicense();
        }
        return mTrackerHelper;
    }

    private FolderPreferenceHelperBean getFolderPreferenceHelper() {
        return mFolderPreferenceHelperLocal;
    }


    private AutoAssignHelperBean getAutoAssignHelper() {
        return getAutoAssignHelper(true);
    }

    // Passing false skips verifyUserLicense. The no-argument getter always checks.
    private AutoAssignHelperBean getAutoAssignHelper(boolean checkAlm) {
        if (checkAlm) {
            verifyUserLicense();
        }
        return mAutoAssignHelper;
    }

    private ArtifactHelperBean getArtifactHelper() {
        return getArtifactHelper(true);
    }

    // Passing false skips verifyUserLicense. The no-argument getter always checks.
    private ArtifactHelperBean getArtifactHelper(boolean checkAlm) {
        if (checkAlm) {
            verifyUserLicense();
        }
        return mArtifactHelper;
    }

    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    private ArtifactRankHelperBean getArtifactRankHelper() {
        return mArtifactRankHelper;
    }

    /**
     * Comparator to compare items based on their rank
     */
    public static class ItemRankComparator
            implements Comparator, Serializable {

        /**
         * Kept fixed so serialized instances stay compatible across builds of this class.
         */
        private static final long serialVersionUID = 4662993957977883908L;

        /**
         * Ranks are compared as longs, with -1 meaning the artifact has no rank. Any ranked
         * artifact sorts before an unranked one, and two unranked artifacts compare equal. Ranks
         * 5, -1 and 2 sort as 2, 5, -1. Collections.sort is stable, so artifacts with equal ranks,
         * unranked ones included, keep the order the query returned. Every element must be an
         * ArtifactDetailRow, or the cast throws ClassCastException.
         */
        public int compare(Object o1, Object o2) {
            long rank1 = ((ArtifactDetailRow) o1).getRank();
            long rank2 = ((ArtifactDetailRow) o2).getRank();

            // If item does not have a rank, then it is greater
            if (rank1 == -1 && rank2 > -1) {
                return 1;
            }

            if (rank1 > -1 && rank2 == -1) {
                return -1;
            }

            return Long.valueOf(rank1).compareTo(rank2);
        }
    }

    /**
     * This method retrieves a list of all Artifacts of the given team in team view
     * @param projectPath The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing the Artifacts of the team
     */
    @RequiredLicenseTypes(value = {LicenseType.ALM, LicenseType.TRACKERS})
    public ArtifactDetailList listArtifactsInTeamView(ProjectPath projectPath,
                                                               Set selectedColumns, String teamId,
                                                               Filter filter, boolean includeClosedArtifacts,
                                                               boolean includeSubTeams,
                                                               UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
        // The team view always runs with the RBAC flag set.
        return ArtifactDetailListQuery.listArtifactsInTeamView(
                projectPath, selectedColumns, teamId, true, filter, includeClosedArtifacts, includeSubTeams);
    }


    /**
     * This method is used to unassign the artifacts that are assigned to users in this
     * team.
     *
     * @param teamKey the team whose user are to be unassigned from artifacts
     * @param sessionKey identifier for the current user session.
     * @throws NoSuchObjectException
     *
     */
    public void unassignArtifactsForTeam(TeamKey teamKey, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // No license check is run here.
        getArtifactHelper(false).unassignArtifactsForTeam(teamKey);
    }

    /**
     * This method should only be used for JUnit testing purpose.
     */
    public void setRankNumber(ItemKey artifactKey,
                              long rank, String planningFolderKey, String projectId,
                              String assignedPlanningFolderKey, boolean assignUniversalNumber)
            throws OverflowRankException {
        // Writes the rank directly through the rank helper, without any reshuffle on overflow.
        mArtifactRankHelper.setRankNumber(artifactKey, rank, planningFolderKey, projectId, assignedPlanningFolderKey, assignUniversalNumber);
    }

    /**
     * This method should only be used for JUnit testing purpose.
     */
    public ItemRankList findRanksForTesting(String projectId, String artifactKey) {
        return mArtifactRankHelper.findRanksForTesting(projectId, artifactKey);
    }

    public Map<String, String> getChildToParentIdMap(String trackerId, UserSessionKey... sessionKey) {
        // Calls the helper field directly, so no license check is run.
        return mArtifactHelper.getChildToParentIdMap(trackerId);
    }

    /**
     * This method retrieves total points value for team in planning folder
     *
     * @param planningFolderKey The planning folder to retrieve the total points value for team in planning folder
     * @param teamId assigned team id
     * @param sessionKey identifier for the current user session.
     * @return int - totalpoints value for team in planning folder
     */
    public int getTotalPointsForTeamInPlanningFolder(PlanningFolderKey planningFolderKey,
                                                     String teamId, UserSessionKey... sessionKey) {
        // Calls the helper field directly, so no license check is run.
        return mArtifactHelper.getTotalPointsForTeamInPlanningFolder(planningFolderKey, teamId);
    }

    /**
     * Lists all trackers of the project without any permission check
     */
    public List<TrackerData> listTrackersIgnorePermissionCheck(ProjectKey projectKey,
                                                               UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException,
            NoSuchObjectException {
        // Calls the helper field directly; neither the license nor any permission is checked.
        return mTrackerHelper.listTrackersWithoutPermissionCheck(projectKey);
    }

    public TrackerSummaryList listTrackerSummary(ProjectKey projectKey,
                                                 Operation trackerPermission,
                                                 boolean skipArtifactCount,
                                                 UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException,
            NoSuchObjectException {
        // skipArtifactCount lets the query leave out the per-tracker artifact counts.
        return TrackerSummaryListQuery.execute(projectKey, trackerPermission, skipArtifactCount);
    }

    public TrackerSummaryData getTrackerSummary(ProjectPath projectPath,
                                                FolderPath folderpath,
                                                UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException {
        // The summary is computed for the current session's user.
        return mTrackerHelper.getTrackerSummary(
                        projectPath, folderpath, authenticationService.getCurrentUser());
    }

    public List<TrackerSummaryData> getTrackersSummary(ProjectPath projectPath,
                                                       Operation trackerPermission,
                                                       UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException {
        // The list is a copy of the map's values, in the order that map iterates them.
        return new ArrayList<TrackerSummaryData>(
                mTrackerHelper.getTrackersSummary(
                        projectPath, trackerPermission, authenticationService.getCurrentUser()).values());
    }

    public PaginatedData<ArtifactData> getArtifacts(TrackerKey trackerKey, List<String> selectedColumns,
                                                    List<Filterable> filterables, List<SortBy> sortColumns, ResultPreference resultPreference, UserSessionKey... sessionKey) {

        // Artifacts are fetched on behalf of the current session's user, identified by guid.
        return mTrackerHelper.getArtifacts(authenticationService.getCurrentUser().getId().getGuid(), trackerKey.getGuid(),
                selectedColumns, filterables, sortColumns, resultPreference);
    }

    public List<String> getActiveTrackerIds(String projectId, List<String> trackerIds) {
        if (trackerIds != null) {
            // The caller's list is changed in place: every null and every empty string is removed.
            // A list that does not support removal can throw here. For example, [null, "", "t1"]
            // leaves ["t1"].
            trackerIds.removeAll(Arrays.asList(null, ""));
        }
        // A null list, an empty list, or one that held only blanks returns an immutable empty list
        // without querying the helper.
        if (trackerIds != null && !trackerIds.isEmpty()) {
            List<String> activeTrackerIds = mTrackerHelper.getActiveTrackerByIds(projectId, trackerIds);
            // The helper returns only the ids that belong to active trackers in the project.
            return activeTrackerIds;
        } else return Collections.<String>emptyList();
    }

}
