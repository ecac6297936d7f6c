package com.galroto.ctf.tracker.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.tracker.model.TrackerUnit;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.common.FolderPreferenceDO;
import com.jalvinex.sf.server.services.core.FolderPreferenceList;
import com.jalvinex.sf.server.services.core.ItemRankDO;
import com.jalvinex.sf.server.services.core.ItemRankList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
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
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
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
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderPreferenceKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the TrackerServiceImpl session bean.
 */
public interface TrackerService {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * This method is used to initialize an application. It is called when a new project
     * is created which uses the tracker application.
     * @param projectKey The key of the project being initialized.
     * @param rootFolderKey The key of the application root folder.
     * @param sessionKey The session for the current user
     */
    void initialize(ProjectKey projectKey, FolderKey rootFolderKey, UserSessionKey... sessionKey);

    void deinitialize(ServiceMetaData serviceInfo) throws SfApplicationException;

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
    ArtifactDO createArtifact(TrackerKey folder, String title, String description, String group, String category,
            String status, String customer, int priority, int estimatedEffort, boolean autosumming,
            String assignedUsername, ReleaseKey releaseKey, ValueMap flexFields, StoredFileDO[] attachmentFiles,
            Set<String> tagIds, UserSessionKey... sessionKey) throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException;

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
    ArtifactDO createArtifact(TrackerKey folder, String title, String description, String group, String category,
            String status, String customer, int priority, int estimatedEffort, int remainingEffort, boolean autosumming,
            String assignedUsername, ReleaseKey releaseKey, ValueMap flexFields, StoredFileDO[] attachmentFiles,
            Set<String> tagIds, UserSessionKey... sessionKey) throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException;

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
    ArtifactDO createArtifact(TrackerKey folder, PlanningFolderKey planningFolderKey, String title, String description,
            String group, String category, String status, String customer, int priority, int estimatedEffort,
            boolean autosumming, String assignedUsername, ReleaseKey releaseKey, ValueMap flexFields,
            StoredFileDO[] attachmentFiles, Set<String> tagIds, UserSessionKey... sessionKey) throws FieldException,
            InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException;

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
    ArtifactDO createArtifact(TrackerKey folder, PlanningFolderKey planningFolderKey, String title, String description,
            String group, String category, String status, String customer, int priority, int estimatedEffort,
            int remainingEffort, boolean autosumming, int points, String assignedUsername, ReleaseKey releaseKey,
            ValueMap flexFields, StoredFileDO[] attachmentfiles, Set<String> tagIds, UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException,
            FieldValueLengthException, InvalidFieldValueException, TransitionViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException,
            PermissionDeniedException;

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
    ArtifactDO createArtifact(TrackerKey folder, PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
            String description, String group, String category, String status, String customer, int priority,
            int estimatedEffort, int remainingEffort, boolean autosumming, int points, boolean autosummingPoints,
            String assignedUsername, ReleaseKey releaseKey, ValueMap flexFields, StoredFileDO[] attachmentfiles,
            Set<String> tagIds, UserSessionKey... sessionKey) throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException;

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
    ArtifactDO createArtifact(TrackerKey folder, PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
            String description, String group, String category, String status, String customer, int priority,
            int estimatedEffort, int remainingEffort, boolean autosumming, int points, boolean autosummingPoints,
            String assignedUsername, ReleaseKey releaseKey, ValueMap flexFields, StoredFileDO[] attachmentfiles,
            Set<String> tagIds, boolean suppressMessaging, boolean suppressAutomonitoring,
            boolean suppressRecentAccessUpdate, UserSessionKey... sessionKey) throws FieldException,
            InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException;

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
    ArtifactDO createArtifact(TrackerKey folder, PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
            String description, String group, String category, String status, String customer, int priority,
            int estimatedEffort, int remainingEffort, boolean autosumming, int points, boolean autosummingPoints,
            String assignedUsername, ReleaseKey releaseKey, ValueMap flexFields, StoredFileDO[] attachmentfiles,
            String sourceArtf, Boolean createAssociation, Set<String> tagIds, UserSessionKey... sessionKey)
            throws FieldException, InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException,
            FieldValueLengthException, InvalidFieldValueException, TransitionViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException,
            PermissionDeniedException;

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
    ArtifactDO createArtifact(TrackerKey folder, PlanningFolderKey planningFolderKey, String title, String description,
            String group, String category, String status, String customer, int priority, int estimatedEffort,
            int actualEffort, int remainingEffort, boolean autosumming, int points, String assignedUsername,
            ReleaseKey releaseKey, ValueMap flexFields, StoredFileDO[] attachmentfiles, Set<String> tagIds,
            UserSessionKey... sessionKey) throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException;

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
    ArtifactDO createArtifact(TrackerKey folder, PlanningFolderKey planningFolderKey, String title, String description,
            String group, String category, String status, String customer, int priority, int estimatedEffort,
            int actualEffort, int remainingEffort, boolean autosumming, int points, String assignedUsername,
            ReleaseKey submittedInKey, ReleaseKey resolvedInKey, ValueMap flexFields, StoredFileDO[] attachmentfiles,
            Set<String> tagIds, UserSessionKey... sessionKey) throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException;

    /**
     * This method retrieves value object for the given Artifact
     * @param artifactId Id of the Artifact to get the data from.
     * @param includeFlexFieldsAndRelationshipInfo boolean indicating if the flex field and relationship info
     * hashmaps should be included; true-include
     * @param sessionKey identifier for the current user session.
     * @return The ArtifactData object for the given Artifact id.
     */
    ArtifactDO getArtifactData(ArtifactKey artifactId, boolean includeFlexFieldsAndRelationshipInfo,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method retrieves value object for the given Artifact
     * @param artifactId Id of the Artifact to get the data from.
     * @param sessionKey identifier for the current user session.
     * @return The ArtifactData object for the given Artifact id.
     */
    ArtifactDO getArtifactData(ArtifactKey artifactId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method retrieves the description of the given Artifact
     * @param artifactKey id of the Artifact to get the data from.
     * @param sessionKey identifier for the current user session.
     * @return The description of the given Artifact id.
     */
    String getArtifactDescription(ArtifactKey artifactKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method is used to retrieve the assigned-to user of given Artifact
     * @param artifactKey The id of the Artifact
     * @param sessionKey identifier for the current user session.
     * @return The assigned-to user id of this Artifact
     */
    String getAssignedUser(ArtifactKey artifactKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method is used to set the value object information for this Artifact
     * This method sets the data for required fields, custom fields, hierarchical fields.
     * @param artifactDO The ArtifactData object to modify the Artifact with
     * @param sessionKey identifier for the current user session.
     */
    void setArtifactData(ArtifactDO artifactDO, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException, ArtifactFieldRequiredException, InvalidUsernameException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, DependencyViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException,
            PermissionDeniedException;

    void setCloseDateToArtifactsByStatus(FieldValueKey fieldValueKey, Date closeDate, UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException;

    List<ArtifactDO> getArtifactStatsForStatus(ProjectKey projectKey, String status, Date startDate, Date endDate,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * This method is used to set the value object information for this Artifact
     * @param artifactDO The ArtifactData object to modify the Artifact with
     * @param sessionKey identifier for the current user session.
     */
    void setArtifactDataWithAttachments(ArtifactDO artifactDO, String comment, StoredFileDO[] attachments,
            UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException,
            ArtifactFieldRequiredException, InvalidUsernameException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, DependencyViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException,
            PermissionDeniedException;

    /**
     * This method is used to set the value object information for this Artifact
     * @param artifactDO The ArtifactData object to modify the Artifact with
     * @param suppressMessaging Flag determining whether monitoring messages are to be sent for this update
     * @param suppressAutomonitoring Flag determining whether user is automatically monitoring the artifact that
     * they update
     * @param suppressRecentAccessUpdate if set to true, ArtifactDO recent access info will not be updated
     * @param sessionKey identifier for the current user session.
     */
    void setArtifactData(ArtifactDO artifactDO, String comment, StoredFileDO[] attachments, boolean suppressMessaging,
            boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate, UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException, ArtifactFieldRequiredException,
            InvalidUsernameException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, DependencyViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException;

    /**
     * This is a set method
     * @param artifactDO The ArtifactData object to modify the Artifact with
     */
    void setArtifactData(ArtifactDO artifactDO, String comment, StoredFileDO[] attachmentFiles,
            boolean suppressMessaging, boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate,
            boolean suppressPlanningFolderRuleCheck, boolean suppressEvent) throws VersionMismatchException,
            NoSuchObjectException, ArtifactFieldRequiredException, InvalidUsernameException, FieldValueLengthException,
            TransitionViolationException, InvalidFieldValueException, DependencyViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException,
            PermissionDeniedException;

    void setArtifactCommentAndAttachments(ArtifactKey artifactKey, String comment, StoredFileDO[] attachments,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This is a set method that should only be used if the ALM license is already verified
     * @param artifactDO The ArtifactData object to modify the Artifact with
     */
    void setArtifactDataNoALMCheck(ArtifactDO artifactDO, String comment, StoredFileDO[] attachments,
            boolean suppressMessaging, boolean suppressAutomonitoring, boolean supressRecentAccessUpdate,
            UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException,
            ArtifactFieldRequiredException, InvalidUsernameException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, DependencyViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException,
            PermissionDeniedException;

    /**
     * Changes the planning folder of the artifactKey to the given planningFolderKey
     */
    void changePlanningFolder(ArtifactKey artifactKey, PlanningFolderKey planningFolderKey,
            UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException,
            FieldValueLengthException, PlanningFolderRuleViolationException;

    /**
     * Changes the planning folder of the artifactKey to the given planningFolderKey and the team
     * to the given teamId.
     */
    void changePlanningFolderAndTeam(ArtifactKey artifactKey, PlanningFolderKey planningFolderKey, String teamId,
            UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException,
            FieldValueLengthException, PlanningFolderRuleViolationException;

    /**
     * This method retrieves a list of all trackers of this project
     * @param projectKey Id of project
     * @param filters The set of conditions that each tracker must match
     * @param recursive boolean indicating if the list should be recurisve or not
     * @param sessionKey identifier for the current user session.
     * @return A list of TrackerData
     */
    TrackerList listTrackers(ProjectKey projectKey, Filter filters, boolean recursive, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException;

    /**
     * This method retrieves a list of all trackers of this project
     * @param projectKey Id of project
     * @param sessionKey identifier for the current user session.
     * @return A list of TrackerData
     */
    TrackerList listTrackers(ProjectKey projectKey, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            NoSuchObjectException;

    /**
     * List all the trackers of a project and their summary data
     * @param projectKey project key
     * @return TrackerSummaryList the trackers summary information list
     */
    TrackerSummaryList listTrackerSummary(ProjectKey projectKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException;

    /**
     * List all the trackers of a project and their summary data in multiple projects
     * @param projectKeys list of project keys
     * @return TrackerSummaryList the trackers summary information list
     */
    TrackerSummaryList listCrossProjectTrackerSummary(List<ProjectKey> projectKeys, Operation trackerPermission,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Lists a tracker summary information for this tracker key
     */
    TrackerSummaryList listTrackerSummary(TrackerKey trackerKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all trackers of this project
     * similar to listTrackers() except for adding RBAC permission check.
     * @param projectKey Id of project
     * @param sessionKey identifier for the current user session.
     * @return A list of TrackerData
     */
    List<TrackerData> listTrackersWithRBAC(ProjectKey projectKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException;

    List<TrackerData> getTrackersForSoap(ProjectKey projectKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of the trackers under the given project for the current user.
     * @param projectKey
     * @param checkPermission whether the permission check is to be done
     * @param sessionKey
     * @return
     */
    List<TrackerData> getTrackersForBoards(ProjectKey projectKey, boolean checkPermission, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in this tracker
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this Tracker
     */
    ArtifactList listArtifacts(TrackerKey trackerKey, Filter filters, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException;

    /**
     * This method retrieves a list of all Artifacts in this tracker
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this Tracker
     */
    ArtifactList listArtifacts(TrackerKey trackerKey, Filter filters, int limit, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException,
            PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in this tracker
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this Tracker
     */
    ArtifactList listArtifacts(TrackerKey trackerKey, Filter filters, int limit, String orderBy, boolean ascending,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException, PermissionDeniedException;

    /**
     * This method checks a text value against a validation pattern
     * @param validationPattern  pattern to validate the text against
     * @param name The text to validate
     * @return true if the text is valid
     */
    boolean isValidText(String validationPattern, String name, UserSessionKey... sessionKey);

    /**
     * This method retrieves a list of all Artifacts in this project
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this project
     */
    ArtifactList listArtifacts(ProjectKey projectKey, Filter filters, boolean full, int limit, String sortBy,
            boolean ascending, boolean addPlanningFolderInfo, boolean addTeamInfo, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException,
            PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in this project
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactList containing all the Artifacts of this project
     */
    ArtifactList listArtifacts(ProjectKey projectKey, Filter filters, boolean full, boolean addPlanningFolderInfo,
            boolean addTeamInfo, UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
            RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in this project
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @param limit max number of Artifacts to return
     * @return An ArtifactList containing all the Artifacts of this project
     */
    ArtifactList listArtifacts(ProjectKey projectKey, Filter filters, boolean full, int limit,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException,
            NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts in the given planning folder
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of this planning folder
     */
    ArtifactDetailList listArtifactsInPlanningFolder(PlanningFolderKey planningFolderKey, Set selectedColumns,
            Filter filter, boolean pfTitleFullPath, boolean addRankInfo, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts in the given planning folder
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of this planning folder
     */
    ArtifactDetailList listArtifactsInPlanningFolder(PlanningFolderKey planningFolderKey, Set selectedColumns,
            Filter filter, boolean rbacRequired, boolean recursive, boolean pfTitleFullPath, boolean addRankInfo,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts in the given planning folder and team
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing the Artifacts of this planning folder and team
     */
    ArtifactDetailList listArtifactsInPlanningFolder(PlanningFolderKey planningFolderKey, TeamKey teamKey,
            boolean filterArtifactsWithNoTeam, Set selectedColumns, Filter filter, boolean removeFromListIfChild,
            boolean addRankInfo, boolean includeDependenciesFromSubFolders, boolean includeClosedArtifacts,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts for a given tracker and in the given planning folder
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing the Artifacts of this Tracker in the planning folder
     */
    ArtifactDetailList listArtifactsInPlanningFolderForTracker(PlanningFolderKey planningFolderKey,
            TrackerKey trackerKey, Set selectedColumns, boolean addRankInfo, boolean filterChildrenAcrossTeams,
            boolean includeClosedChildren, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    ArtifactDetailList listArtifactsInPlanningFolderList(ProjectPath projectPath, List planningFolderPaths,
            Set selectedColumns, Filter filter, int resultLimit, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts in the planning folder. It uses a comparator that
     * sorts the list based on the rank.
     * @param planningFolderKey The id of the planning folder
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of planning folder
     */
    ArtifactDetailList listArtifactsInPlanningFolderTreeView(PlanningFolderKey planningFolderKey, boolean addRankInfo,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts in the planning folder based on selected columns.
     * It uses a comparator that sorts the list based on the rank.
     *
     * @param planningFolderKey The id of the planning folder
     * @param selectedColumns   List of columns to be retrieved as a result of this query.
     * @param sessionKey        identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of planning folder
     */
    ArtifactDetailList listArtifactsInPlanningFolderTreeView(PlanningFolderKey planningFolderKey, Set selectedColumns,
            boolean addRankInfo, boolean includeClosedChildren, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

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
    ArtifactDetailList listArtifactsInPlanningFolderTreeView(PlanningFolderKey planningFolderKey, Set selectedColumns,
            Filter filter, boolean addRankInfo, boolean includeClosedChildren, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts in the planning folder based on selected columns.
     *
     * @param planningFolderKey The id of the planning folder
     * @param selectedColumns   List of columns to be retrieved as a result of this query.
     * @param sessionKey        identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of planning folder
     */
    ArtifactDetailList listArtifactsInPlanningFolderWithNewRank(PlanningFolderKey planningFolderKey,
            Set selectedColumns, boolean addRankInfo, boolean includeClosedArtifacts, boolean newRank,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts in the planning folder based on selected columns and filters.
     *
     * @param planningFolderKey The id of the planning folder
     * @param selectedColumns   List of columns to be retrieved as a result of this query.
     * @param filter            The search filter (e.g. created:this-week; assignedToUsername:this-week)
     * @param sessionKey        identifier for the current user session.
     * @return An ArtifactDetailList containing all the Artifacts of planning folder
     */
    ArtifactDetailList listArtifactsInPlanningFolderTreeView(PlanningFolderKey planningFolderKey, Set selectedColumns,
            Filter filter, boolean includeClosedArtifacts, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts matching the filter
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     */
    ArtifactDetailList listArtifactsDetailed(TrackerKey trackerKey, Filter filters, Set selectedColumns,
            boolean retreiveTrackerSpecificInfo, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts matching the filter
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     */
    ArtifactDetailList listArtifactsDetailed(TrackerKey trackerKey, Filter filters, Set selectedColumns,
            boolean enableNestLoopFlag, boolean retreiveTrackerSpecificInfo, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException,
            PermissionDeniedException;

    /**
     * This method retrieves a list of all artifacts matching the filter
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     */
    ArtifactDetailList listArtifactsDetailed(TrackerKey trackerKey, Filter filters, Set selectedColumns, int limit,
            boolean retreiveTrackerSpecificInfo, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in this tracker in an arranged manner
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    ArtifactDetailArrangedList listArtifactsDetailedArranged(TrackerKey trackerKey, Filter filters,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in this tracker in an arranged manner
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    ArtifactDetailArrangedList listArtifactsDetailedArranged(TrackerKey trackerKey, Filter filters, Set selectedColumns,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in this tracker in an arranged manner
     * @param trackerKey The Tracker to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    ArtifactDetailArrangedList listArtifactsDetailedArranged(TrackerKey trackerKey, Filter filters, int limit,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in a project matching the filter
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    ArtifactDetailList listArtifactsDetailed(ProjectKey projectKey, Filter filter, boolean full, Set selectedColumns,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException,
            NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in a project matching the filter
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    ArtifactDetailList listArtifactsDetailed(ProjectKey projectKey, Filter filter, boolean full, Set selectedColumns,
            boolean enableNestLoopFlag, UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
            RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in a project matching the filter
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    ArtifactDetailList listArtifactsDetailed(ProjectKey projectKey, Filter filters, boolean full, Set selectedColumns,
            boolean enableNestLoopFlag, boolean retreiveTrackerSpecificInfo, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException,
            PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in a project matching the filter
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return
     */
    ArtifactDetailList listArtifactsDetailed(ProjectKey projectKey, Filter filters, boolean full, Set selectedColumns,
            int limit, boolean retreiveTrackerSpecificInfo, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException,
            PermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in a project assigned to this user
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return the list of assigned Artifacts
     */
    ArtifactList listMyAssignedArtifacts(ProjectKey projectKey, Filter filter, int numRows, boolean full,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, NoSuchObjectException,
            RBACPermissionDeniedException;

    /**
     * This method retrieves a list of all Artifacts in a project created by this user
     * @param projectKey The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return the list of created Artifacts
     */
    ArtifactList listMyCreatedArtifacts(ProjectKey projectKey, Filter filters, int numRows, boolean full,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, NoSuchObjectException,
            RBACPermissionDeniedException;

    ProjectMemberList getProjectMembersAndArtifactAssignees(TrackerKey trackerKey, Filter filter,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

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
    TrackerDO createTrackerFolder(ProjectKey projectKey, String folderName, String folderTitle,
            String folderDescription, String icon, TrackerUnitKey trackerUnitId, boolean isAutosumOn,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidNameException,
            NoSuchObjectException;

    /**
     * This method retrieves value object for the given folder
     * @param trackerId Id of the tracker to get the data from.
     * @param sessionKey identifier for the current user session.
     * @return The TrackerData object for the given tracker id.
     */
    TrackerDO getTrackerData(TrackerKey trackerId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    TrackerDO getTrackerData(TrackerKey trackerId, boolean addAutoAssignInfo, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * This is a set method that will set the value object data of the tracker
     * @param trackerData The TrackerDO object of this tracker
     * @return void
     */
    void setTrackerData(TrackerDO trackerData, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException, InvalidUsernameException, PlanningToolFieldMissingException;

    /**
     * This is a set method that will set the value object data of the tracker
     * @param trackerData The TrackerData object of this tracker
     * @param supressEventNotification indicating to supress trigger of event notification
     */
    void setTrackerData(TrackerDO trackerData, boolean supressEventNotification, UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException,
            PlanningToolFieldMissingException;

    void setEffortFieldsDisableData(TrackerKey trackerKey, boolean isDisableAction, boolean estimatedEffortDisabled,
            boolean actualEffortDisabled, boolean remainingEffortDisabled, UserSessionKey... sessionKey);

    void setPointsFieldDisableData(TrackerKey trackerKey, boolean isDisableAction, UserSessionKey... sessionKey);

    /**
     * This methos will delete the tracker folder
     * @param trackerKey
     */
    void deleteTracker(TrackerKey trackerKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method updates the display position of the trackers of the given project
     * @param projectKey Id of the current project to get the data from.
     * @param trackerKeys An array of trackers to set the display order of.
     */
    void setTrackerDisplayOrder(ProjectKey projectKey, TrackerKey[] trackerKeys, UserSessionKey... sessionKey);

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
    FieldDO addField(TrackerKey trackerKey, String fieldName, FieldDisplayType fieldDisplayType, int displaySize,
            int displayLines, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] fieldValues,
            String[] defaultFieldValues, String helpText, FieldValueHierarchyHelper fvhh, String pattern,
            UserSessionKey... sessionKey) throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, ObjectAlreadyExistsException, InvalidFieldValueException,
            InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException,
            NoSuchObjectException, CannotDisableFieldException, InvalidFieldPatternException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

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
    FieldDO addDateField(TrackerKey trackerKey, String fieldName, boolean isRequired, boolean isDisabled,
            boolean isHiddenOnCreate, String helpText, UserSessionKey... sessionKey)
            throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException, FieldValueRequiredException,
            ObjectAlreadyExistsException, InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, FieldValueLengthException, NoSuchObjectException, HiddenAndRequiredException;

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
    FieldDO addUserField(TrackerKey trackerKey, String fieldName, int displaySize, boolean isRequired,
            boolean isDisabled, boolean isHiddenOnCreate, UserKey[] defaultUsers, String userFilter, String helpText,
            UserSessionKey... sessionKey) throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, ObjectAlreadyExistsException, InvalidFieldValueException,
            InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException,
            NoSuchObjectException, InvalidFieldUserFilterException, HiddenAndRequiredException;

    /**
     * Find out if a given value of a select box has been assigned to any artifact in given tracker.
     *
     * @param trackerKey the tracker to be checked
     * @param fieldName the name of the field to be checked
     * @param fieldValue the field value to check
     * @param sessionKey identifier for the current user session.
     * @return boolean.
     */
    boolean isFieldValueInUse(TrackerKey trackerKey, String fieldName, String fieldValue, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * Get <code>LockInfo</code> for the given tracker.
     *
     * @param trackerKey The key of the tracker.
     * @param sessionKey identifier for the current user session.
     * @return lockInfo for the given key. Can be null.
     */
    LockInfo getTrackerLockInfo(TrackerKey trackerKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method resets the deleted Artifacts values of the field (in this tracker)
     * @param trackerKey the tracker to be checked
     * @param fieldName the name of the field to be reset
     * @param fieldValue the new field value for this field
     * @param sessionKey identifier for the current user session.
     * @return void
     */
    void resetDeletedArtifactsField(TrackerKey trackerKey, String fieldName, String fieldValue,
            UserSessionKey... sessionKey) throws FieldException, NoSuchObjectException;

    /**
     * Calls setFieldData(FieldDO, FieldValueHierarchyHelper) without a field value hierarchy helper
     * @param fieldDO The updated flex field data.
     * @param sessionKey identifier for the current user session.
     */
    void setFieldData1(FieldDO fieldDO, UserSessionKey... sessionKey) throws VersionMismatchException, FieldException,
            FieldValueAlreadyExistsException, ObjectAlreadyExistsException, FieldValueRequiredException,
            NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException,
            FieldValueLengthException, InvalidFieldUserFilterException, DependencyViolationException,
            InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException,
            HiddenAndRequiredException;

    /**
     * Updates field data for a given tracker.
     * @param fieldDO The updated flex field data.
     * @param fieldValueHierarchyHelper helper object for document association and relationship type info in field value.
     * @param sessionKey identifier for the current user session.
     */
    void setFieldData(FieldDO fieldDO, FieldValueHierarchyHelper fieldValueHierarchyHelper,
            UserSessionKey... sessionKey) throws VersionMismatchException, FieldException,
            FieldValueAlreadyExistsException, ObjectAlreadyExistsException, FieldValueRequiredException,
            NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException,
            FieldValueLengthException, InvalidFieldUserFilterException, DependencyViolationException,
            InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException,
            HiddenAndRequiredException;

    /**
     * Return all the descendants of a field.
     * @param fieldDO the given field
     * @param sessionKey identifier for the current user session.
     * @return List a list of FieldValueKeys that correspond to the descendants of this fieldKey
     */
    List<String> getFieldDescendants(FieldDO fieldDO, UserSessionKey... sessionKey);

    /**
     * This method deletes a Field
     * @param fieldKey Id of the Field to delete.
     * @param sessionKey identifier for the current user session.
     */
    void deleteField(FieldKey fieldKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            CannotDeleteFieldException;

    /**
     * @param trackerKey the tracker to be checked
     * @param sessionKey identifier for the current user session.
     * @return Map with mapping from field name to FieldDO
     */
    Map<String, FieldDO> getFlexFieldMap(TrackerKey trackerKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * @param trackerKey the tracker to be checked
     * @param sessionKey identifier for the current user session.
     * @return HashMap with mapping from Field Id to a String
     */
    Map getCustomFieldMap(TrackerKey trackerKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Gets all the fields and users that have auto assignment for the given tracker.
     * @param trackerKey the tracker to get autoassign fields and users
     * @param sessionKey identifier for the current user session.
     * @return AutoAssignDO has a list of fields with default users and a list of users with default fields for
     * this given tracker key
     */
    AutoAssignDO getAutoAssignments(TrackerKey trackerKey, UserSessionKey... sessionKey);

    /**
     * Deletes the given artifact
     * @param artifactKey The Id of the Artifact to be deleted.
     * @param sessionKey identifier for the current user session.
     */
    void deleteArtifact(ArtifactKey artifactKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * This method is called in case a user is removed from a project. In that case
     * if the user was somehow related to artifacts of this project, we need to clear
     * those relationships
     * 1) For each artifact assigned to this user, we have to unset them
     * 2) If the user was an assignee he had default field, also a user field in Automatic assignments
     * have to be removed for him
     * @param username id of the user to remove
     */
    void unassignArtifactsFor(String username, UserSessionKey... sessionKey) throws InvalidUsernameException,
            NoSuchObjectException;

    /**
     * This method is called in case a user is removed from a project.
     * Set the assignedTo of artifacts in the project with this username to empty (untitled).
     * Remove this user from automatic assignments of the set of folders under the given project
     * @param username id of the user to remove
     */
    void unassignArtifactsFor(String username, ProjectKey projectKey, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException;

    /**
     * This method gets all of the artifacts that are assigned to the user
     * @param username id of the user
     * @return an array of artifact keys
     */
    ArtifactKey[] getArtifactsFor(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Moves the given artifact to the given tracker.
     * @param artifactKey ArtifactKey of the Artifact to move
     * @param destinationTrackerKey The TrackerKey to move the Artifact to
     * @param newAssignedToUsername username of newly assigned user (if artifact is unassigned)
     * @return the moved Artifact
     */
    ArtifactDO moveArtifact(ArtifactKey artifactKey, TrackerKey destinationTrackerKey, String newAssignedToUsername,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidUsernameException,
            NoSuchObjectException, PlanningFolderRuleViolationException;

    /**
     * This method creates a dependency of any type with a parent and its child artifact.
     * It fails if there is some other kind of relationship (e.g. associated) between the
     * parent and its child.
     * @param parentId TrackerKey of the Artifact to be the parent
     * @param childId TrackerKey of the Artifact to be the child
     * @param description String description of the dependency
     * @param sessionKey identifier for the current user session.
     */
    void createOrEditDependency(ArtifactKey parentId, ArtifactKey childId, String description,
            UserSessionKey... sessionKey) throws NoSuchObjectException, DependencyViolationException,
            RBACPermissionDeniedException, PlanningFolderRuleViolationException;

    /**
     * This method creates/modifies a dependency of any type with a parent and its child artifact.
     * It fails if there is some other kind of relationship (e.g. associated) between the
     * parent and its child.
     * @param parentId TrackerKey of the Artifact to be the parent
     * @param childId TrackerKey of the Artifact to be the child
     * @param description String description of the dependency
     * @param sessionKey identifier for the current user session.
     */
    void createOrEditDependency(ArtifactKey parentId, ArtifactKey childId, String description, boolean checkPermission,
            UserSessionKey... sessionKey) throws NoSuchObjectException, DependencyViolationException,
            RBACPermissionDeniedException, PlanningFolderRuleViolationException;

    /**
     * This method checks that a dependency of any type with a parent and its child artifact can be created.
     * It fails if there is some other kind of relationship (e.g. associated) between the
     * parent and its child.
     * @param parentId TrackerKey of the Artifact to be the parent
     * @param childId TrackerKey of the Artifact to be the child
     * @param sessionKey identifier for the current user session.
     */
    void validateCreateOrEditDependency(ArtifactKey parentId, ArtifactKey childId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, DependencyViolationException, RBACPermissionDeniedException,
            PlanningFolderRuleViolationException;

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
    void createOrReplaceDependencyInternal(ArtifactKey parentId, ArtifactKey childId, String description,
            String createdBy, String lastModBy, Date createdDate, Date lastModDate, UserSessionKey... sessionKey)
            throws NoSuchObjectException, DependencyViolationException, RBACPermissionDeniedException,
            PlanningFolderRuleViolationException;

    /**
     * This method removes a dependency of any type between a parent and its child artifact.
     * @param parentId TrackerKey of the Artifact that is the parent
     * @param childId TrackerKey of the Artifact that is the child
     * @param sessionKey identifier for the current user session.
     * @return void
     */
    void removeDependency(ArtifactKey parentId, ArtifactKey childId, UserSessionKey... sessionKey)
            throws NoSuchRelationshipException, NoSuchObjectException;

    /**
     * This method retrieves a list of artifacts that are dependency children of this Artifact
     * @param artifactId ArtifactKey of the Artifact that is the parent
     * @param sessionKey identifier for the current user session.
     * @return ArtifactKey[] containing all the Artifacts that are
     * dependency children of given artifact
     */
    ArtifactKey[] getArtifactChildKeys(ArtifactKey artifactId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * This method retrieves the dependency parent of this Artifact
     * @param artifactId ArtifactKey of the Artifact that is the child
     * @param sessionKey identifier for the current user session.
     * @return ArtifactKey of the Artifact that is dependency parent of the given Child
     */
    ArtifactKey getArtifactParentKey(ArtifactKey artifactId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method retrieves the dependency parent of this Artifact
     * @param artifactId ArtifactKey of the Artifact that is the child
     * @param sessionKey identifier for the current user session.
     * @return the Artifact that is dependency parent of the given Child
     */
    ArtifactDO getArtifactParent(ArtifactKey artifactId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method retrieves the list of dependencies in which this Artifact is the target
     * @param artifactId ArtifactKey of the Artifact
     * @param sessionKey identifier for the current user session.
     * @return the parent dependencies of the given Artifact
     */
    ArtifactDependencyList getParentDependencyList(ArtifactKey artifactId, boolean addTrackerDisplayInfo,
            UserSessionKey... sessionKey) throws NoSuchObjectException, NoSuchRelationshipException;

    /**
     * This method retrieves the list of dependencies in which this Artifact is the origin
     * @param artifactId ArtifactKey of the Artifact that is the parent
     * @param sessionKey identifier for the current user session.
     * @return the child dependencies of the given parent
     */
    ArtifactDependencyList getChildDependencyList(ArtifactKey artifactId, boolean addTrackerDisplayInfo,
            boolean addEffort, UserSessionKey... sessionKey) throws NoSuchObjectException, NoSuchRelationshipException;

    /**
     * This method retrieves a list of artifacts that are dependency parents of following Artifacts
     * @param artifactIds the child Artifacts
     * @param sessionKey identifier for the current user session.
     * @return the parent dependencies of the given Children
     */
    ArtifactDependencyList listSimpleParentDependencyList(List artifactIds, UserSessionKey... sessionKey)
            throws NoSuchObjectException, NoSuchRelationshipException;

    Map listSimpleChildDependencyMap(List artifactIds, boolean includeDependenciesFromSubPlanningFolders,
            boolean includeClosedDependencies, TeamKey teamKey, boolean filterItemsWithNoTeam,
            UserSessionKey... sessionKey) throws NoSuchObjectException, NoSuchRelationshipException;

    Map listSimpleChildDependencyMap(String projectId, FolderPath planningFolderPath,
            boolean includeDependenciesFromSubFolders, boolean includeClosedArtifacts, TeamKey teamKey,
            boolean filterItemsWithNoTeam, UserSessionKey... sessionKey) throws NoSuchObjectException,
            NoSuchRelationshipException;

    /**
     * This method retrieves number of dependencies of this Artifact
     * @param artifactId ArtifactKey of the Artifact
     * @param sessionKey identifier for the current user session.
     * @return Number of the dependencies of the given Artifact
     */
    int getDependencyCount(ArtifactKey artifactId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            NoSuchRelationshipException;

    /**
     * This method gets a hash of user id to full name of all users of this Artifact.
     * @return user id to full name pairs of all users of the Artifact.
     */
    Map getArtifactUserIdToFullnameMap(ArtifactKey artifactKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * This method gets a hash of user id to full name of all users in the flex fields
     * @return user id to full name pairs of all users of the flex fields
     */
    Map getUserIdToFullnameMap(ValueMap flexFields, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method creates a new unit object.
     * @param name Name of the unit to be created.
     * @param parentId id of the parent of this new unit
     * @param multiplier Number of times the parent unit exists in this new unit.
     * @param sessionKey identifier for the current user session.
     * @return TrackerUnitDO The newly created unit object.
     */
    TrackerUnitDO createNewUnit(String name, TrackerUnitKey parentId, int multiplier, UserSessionKey... sessionKey)
            throws NoSuchObjectException, UnitMultiplierExceededException, InvalidUnitNameException;

    /**
     * This method updates the data for a unit object.
     * @param unit The updated unit object.
     */
    void setUnitData(TrackerUnitDO unit, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidBaseUnitModificationException, UnitMultiplierExceededException, VersionMismatchException,
            InvalidUnitNameException;

    /**
     * This method retrieves a list of Unit objects which represent the Unit System type
     * of this project.
     * @param projectKey Id of project
     * @param sessionKey identifier for the current user session.
     * @return A list of TrackerUnitDO
     */
    List<TrackerUnitDO> getUnitSystem(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method retrieves a tracker unit
     * @param trackerUnitKey Id of unit to be retrieved
     * @param sessionKey identifier for the current user session.
     * @return A unit
     */
    TrackerUnit getTrackerUnit(TrackerUnitKey trackerUnitKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * This method sets the display order of a list of units.
     * @param units a list of TrackerUnitDOs
     * @param sessionKey identifier for the current user session.
     */
    void setUnitOrder(List units, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method deletes the given unit.
     * @param trackerUnitKey The unit to delete.
     * @param sessionKey identifier for the current user session.
     */
    void deleteUnit(TrackerUnitKey trackerUnitKey, UserSessionKey... sessionKey) throws CannotDeleteUnitException;

    /**
     * This method copies the units from the source project to the target project.
     * @param sourceProjectKey The project from which the units will be copied.
     * @param targetProjectKey The project to which the units will be copied.
     * @param sessionKey identifier for the current user session.
     */
    void copyUnits(ProjectKey sourceProjectKey, ProjectKey targetProjectKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * This method creates a new column preference.
     * @param name Name of the column preference to be created.
     * @param folderKey Folder the preference belongs to
     * @param visibleColumns List of columns to be visible
     * @param sessionKey identifier for the current user session.
     * @return FolderPreferenceDO The newly created preference object.
     */
    FolderPreferenceDO createFolderPreference(String name, FolderKey folderKey, String userName, List visibleColumns,
            boolean defaultPreference, List sortColumns, List sortOrders, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException, ObjectAlreadyExistsException;

    /**
     * This method retrieves a column preference object.
     * @param folderPreferenceKey Id of the column preference to be retrieved.
     * @param sessionKey identifier for the current user session.
     * @return FolderPreferenceDO the column preference object.
     */
    FolderPreferenceDO getFolderPreferenceData(FolderPreferenceKey folderPreferenceKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * This method updates the data for a column preference.
     * @param folderPreferenceDO the column preference to update
     * @param visibleColumns new visible columns
     * @param sessionKey identifier for the current user session.
     */
    void setFolderPreferenceData(FolderPreferenceDO folderPreferenceDO, List visibleColumns,
            UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidUsernameException;

    /**
     * This method deletes a column preference.
     * @param folderPreferenceKey The id of the preference to be deleted.
     * @param sessionKey identifier for the current user session.
     */
    void deleteFolderPreference(FolderPreferenceKey folderPreferenceKey, UserSessionKey... sessionKey);

    /**
     * This method lists all personal (and shared if asked) column preferences of a folder.
     * @param containerKey Id of the folder.
     * @param sessionKey identifier for the current user session.
     */
    FolderPreferenceList listColumnPreferences(FolderKey containerKey, String usernameId,
            boolean includeSharedPreferences, UserSessionKey... sessionKey);

    /**
     * Clones a tracker from a project into a new tracker within the same project
     * @param newTrackerName the name of the new tracker
     * @param newTrackerTitle the tracker title
     * @param newTrackerDescription the new tracker description
     * @param trackerToClone is the tracker to be cloned in that project
     * @param sessionKey
     * @throws com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException
     */
    TrackerDO cloneTracker(ProjectKey project, TrackerKey trackerToClone, String newTrackerName, String newTrackerTitle,
            String newTrackerDescription, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException,
            NoSuchObjectException;

    /**
     * Clones a tracker into a new tracker within the given destination project
     * @param newTrackerName the name of the new tracker
     * @param newTrackerTitle the tracker title
     * @param newTrackerDescription the new tracker description
     * @param trackerToClone is the tracker to be cloned
     * @param sessionKey
     * @throws com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException
     */
    TrackerDO cloneTrackerAcrossProject(ProjectKey destinationProject, TrackerKey trackerToClone, String newTrackerName,
            String newTrackerTitle, String newTrackerDescription, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, NoSuchObjectException;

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
    ArtifactDO createNewArtifactWithRelation(TrackerKey folder, PlanningFolderKey planningFolderKey, String title,
            String description, String group, String category, String status, String customer, int priority,
            int estimatedEffort, int remainingEffort, boolean autosumming, String assignedUsername,
            ReleaseKey releaseKey, ValueMap flexFields, StoredFileDO[] attachmentFiles,
            ArtifactKey dependentArtifactKey, String dependencyType, String dependenyDesc, Set<String> tagIds,
            UserSessionKey... sessionKey) throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, RBACPermissionDeniedException,
            DependencyViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException,
            InvalidTagException, PermissionDeniedException;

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
    ArtifactDO createNewArtifactWithRelation(TrackerKey folder, PlanningFolderKey planningFolderKey, String title,
            String description, String group, String category, String status, String customer, int priority,
            int estimatedEffort, int remainingEffort, boolean autosumming, int points, String assignedUsername,
            ReleaseKey releaseKey, ValueMap flexFields, StoredFileDO[] attachmentFiles,
            ArtifactKey dependentArtifactKey, String dependencyType, String dependenyDesc, Set<String> tagIds,
            UserSessionKey... sessionKey) throws FieldException, InvalidUsernameException,
            ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, RBACPermissionDeniedException,
            DependencyViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException,
            InvalidTagException, PermissionDeniedException;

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
    ArtifactDO createNewArtifactWithRelation(TrackerKey folder, PlanningFolderKey planningFolderKey, TeamKey teamKey,
            String title, String description, String group, String category, String status, String customer,
            int priority, int estimatedEffort, int remainingEffort, boolean autosumming, int points,
            boolean autoSummingPoints, String assignedUsername, ReleaseKey releaseKey, ValueMap flexFields,
            StoredFileDO[] attachmentFiles, ArtifactKey dependentArtifactKey, String dependencyType,
            String dependenyDesc, Set<String> tagIds, UserSessionKey... sessionKey) throws FieldException,
            InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, RBACPermissionDeniedException,
            DependencyViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException,
            InvalidTagException, PermissionDeniedException;

    /**
     * This method retrieves the filters of the specified saved search. Saved filters are not allowed.
     * @param searchIdOnly
     * @return Filter filter for the search object Ids
     * @throws NoSuchObjectException
     */
    Filter getArtifactSearchFilters(SearchOrFilterKey searchIdOnly, UserSessionKey... sessionKey)
            throws NoSuchObjectException, SearchException;

    /**
     * This method calculates the effort values for the given Artifact.
     * @param artifactId the Artifact to calculate the effort for
     * @return int[] with the effort values of the Artifact
     */
    int[] calculateEffortFields(boolean checkAlm, ProjectKey projectKey, ArtifactKey artifactId,
            UserSessionKey... sessionKey);

    int[] calculateEffortFields(ProjectKey projectKey, ArtifactKey artifactId, UserSessionKey... sessionKey);

    int calculatePoints(boolean checkAlm, ProjectKey projectKey, ArtifactKey artifactId, UserSessionKey... sessionKey);

    int calculatePoints(ProjectKey projectKey, ArtifactKey artifactId, UserSessionKey... sessionKey);

    List listArtifactsWithAutosummingOn(FolderKey folderKey, UserSessionKey... sessionKey);

    List listArtifactsWithAutoSummingPointsOn(FolderKey folderKey, UserSessionKey... sessionKey);

    /**
     * This method sets the rank of an item
     *
     * @param artfToRank
     * @param artfBefore null if assigned to top of the list
     * @param artfAfter  null if assigned to bottom of the list
     * @param sessionKey identifier for the current user session.
     */
    void setArtifactRank(ArtifactKey artfToRank, ArtifactKey artfBefore, ArtifactKey artfAfter,
            PlanningFolderKey planningFolder, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidRankException;

    /**
     * This method gets an item's rank
     *
     * @param artifactKey
     * @param sessionKey  identifier for the current user session.
     */
    ItemRankDO getItemRankData(ArtifactKey artifactKey, String planningFolderId, String projectId,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method is used to trigger a Massupdate Artifacts event for a set of artifacts
     */
    void triggerMassUpdateArtifactsEvent(TrackerDO tracker, ArtifactDO[] originalArtifacts,
            ArtifactDO[] updatedArtifacts, Map updatedFields, String comment, UserSessionKey... sessionKey);

    void triggerMassUpdateArtifactsEvent(PlanningFolderDO sourcePlanningFolder, PlanningFolderDO destPlanningFolder,
            ArtifactDO[] originalArtifacts, ArtifactDO[] updatedArtifacts, Map updatedFields, String comment,
            UserSessionKey... sessionKey);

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
    ArtifactDetailList listChildrenArtifacts(ProjectKey projectKey, ArtifactKey artifactId, Set selectedColumns,
            boolean addRankInfo, FolderKey planningFolderKey, boolean includeDependenciesFromSubPlanningFolders,
            boolean includeClosedDependencies, TeamKey teamKey, boolean filterChildrenWithNoTeam,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException;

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
    ArtifactDetailList listChildrenArtifactsWithNewRank(ProjectKey projectKey, ArtifactKey artifactId,
            Set selectedColumns, boolean addRankInfo, FolderKey planningFolderKey,
            boolean includeDependenciesFromSubPlanningFolders, boolean includeClosedDependencies, TeamKey teamKey,
            boolean filterChildrenWithNoTeam, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, NoSuchObjectException;

    /**
     * This method sets the tracker unit to the base unit of the current unit's base unit
     *
     * @param trackerUnitId
     * @param sessionKey identifier for the current user session.
     */
    void setTrackerUnitToBaseUnitBasedOnCurrentUnit(TrackerUnitKey trackerUnitId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, VersionMismatchException, InvalidUsernameException,
            PlanningToolFieldMissingException;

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
    void moveAndRankArtifact(ArtifactKey artfToMoveAndRank, ArtifactKey artfBefore, ArtifactKey artfAfter,
            PlanningFolderKey planningFolderKey, String planningTeamId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidRankException, VersionMismatchException, FieldValueLengthException,
            PlanningFolderRuleViolationException;

    /**
     * This method retrieves a list of all Artifacts of the given team in team view
     * @param projectPath The project to retrieve the list from
     * @param sessionKey identifier for the current user session.
     * @return An ArtifactDetailList containing the Artifacts of the team
     */
    ArtifactDetailList listArtifactsInTeamView(ProjectPath projectPath, Set selectedColumns, String teamId,
            Filter filter, boolean includeClosedArtifacts, boolean includeSubTeams, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * This method is used to unassign the artifacts that are assigned to users in this
     * team.
     *
     * @param teamKey the team whose user are to be unassigned from artifacts
     * @param sessionKey identifier for the current user session.
     * @throws NoSuchObjectException
     */
    void unassignArtifactsForTeam(TeamKey teamKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * This method should only be used for JUnit testing purpose.
     */
    void setRankNumber(ItemKey artifactKey, long rank, String planningFolderKey, String projectId,
            String assignedPlanningFolderKey, boolean assignUniversalNumber) throws OverflowRankException;

    /**
     * This method should only be used for JUnit testing purpose.
     */
    ItemRankList findRanksForTesting(String projectId, String artifactKey);

    Map<String, String> getChildToParentIdMap(String trackerId, UserSessionKey... sessionKey);

    /**
     * This method retrieves total points value for team in planning folder
     *
     * @param planningFolderKey The planning folder to retrieve the total points value for team in planning folder
     * @param teamId assigned team id
     * @param sessionKey identifier for the current user session.
     * @return int - totalpoints value for team in planning folder
     */
    int getTotalPointsForTeamInPlanningFolder(PlanningFolderKey planningFolderKey, String teamId,
            UserSessionKey... sessionKey);

    /**
     * Lists all trackers of the project without any permission check
     */
    List<TrackerData> listTrackersIgnorePermissionCheck(ProjectKey projectKey, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    TrackerSummaryList listTrackerSummary(ProjectKey projectKey, Operation trackerPermission, boolean skipArtifactCount,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException,
            PermissionDeniedException;

    TrackerSummaryData getTrackerSummary(ProjectPath projectPath, FolderPath folderpath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    List<TrackerSummaryData> getTrackersSummary(ProjectPath projectPath, Operation trackerPermission,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    PaginatedData<ArtifactData> getArtifacts(TrackerKey trackerKey, List<String> selectedColumns,
            List<Filterable> filterables, List<SortBy> sortColumns, ResultPreference resultPreference,
            UserSessionKey... sessionKey);

    List<String> getActiveTrackerIds(String projectId, List<String> trackerIds);
}
