/*
 * Declares the local contract for planning folders. It covers creating, reading, listing,
 * ordering, moving and deleting folders, and checking planning folder rules when artifacts or
 * folders change. It also covers ranks, summary trees and counts, burndown and velocity values,
 * and statistics snapshots. Folders are addressed by FolderPath, by PlanningFolderKey, by
 * FolderKey or by plain string ids, depending on the method. Most methods end in a UserSessionKey
 * varargs parameter, so a caller may pass one key, several or none. Errors come back through the
 * exceptions listed in each throws clause, which callers must catch or declare where they are
 * checked.
 */
package com.galroto.ctf.planning.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.dataobject.chart.ReleaseBurndownSummary;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.planning.model.PlanningFolderStatsSnapshots;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.planning.PlanningFolderSummaryTreeNode;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.FieldValueInUseException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningToolFieldMissingException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;

/**
 * Local business interface of the PlanningFolderServiceImpl session bean.
 */
public interface PlanningFolderService {

    /**
     * Receives the service's ServiceMetaData and declares SfApplicationException as its only
     * failure.
     */
    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Takes the same ServiceMetaData type as start and returns the status as a String.
     */
    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * @param sourceProjectKey
     * @param targetProjectKey
     * @param sessionKey
     */
    void copyPlanningFolderStatus(ProjectKey sourceProjectKey, ProjectKey targetProjectKey,
            UserSessionKey... sessionKey) throws VersionMismatchException, NoSuchObjectException, FieldException,
            InvalidFieldValueException, CannotDisableFieldException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, InvalidDefaultFieldValueException, DisabledAndRequiredException,
            FieldValueLengthException, InvalidFieldPatternException, InvalidParentFieldException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

    /**
     * Takes a whole PlanningFolderDO rather than single fields; callers must deal with
     * VersionMismatchException, NoSuchObjectException and the two field exceptions it declares.
     */
    void setPlanningFolderData(PlanningFolderDO planningFolderData, UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException, FieldException, InvalidFieldValueException;

    /**
     * Works on a FieldDO rather than a planning folder, and its throws clause is the full set a
     * caller must handle, from duplicate or in-use field values to parent, flag hierarchy and
     * hidden-and-required conflicts.
     */
    void setFieldData(FieldDO fieldDO, UserSessionKey... sessionKey) throws VersionMismatchException, FieldException,
            FieldValueAlreadyExistsException, ObjectAlreadyExistsException, FieldValueRequiredException,
            NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException,
            FieldValueLengthException, InvalidFieldUserFilterException, DependencyViolationException,
            InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException,
            HiddenAndRequiredException;

    /**
     * @param parentFolderPath
     * @param type
     * @param name
     * @param title
     * @param description
     * @param startDate
     * @param endDate
     * @param statusValue
     * @param capacity
     * @param pointsCapacity
     * @param releaseKey
     * @param trackerUnitId
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     * @throws InvalidNameException
     */
    PlanningFolderDO createPlanningFolder(FolderPath parentFolderPath, EnumPlanningFolderType type, String name,
            String title, String description, Date startDate, Date endDate, String statusValue, int capacity,
            int pointsCapacity, ReleaseKey releaseKey, TrackerUnitKey trackerUnitId, String burndownViewMode,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidNameException;

    /**
     * @param parentFolderPath
     * @param type
     * @param name
     * @param title
     * @param description
     * @param startDate
     * @param endDate
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     * @throws InvalidNameException
     */
    PlanningFolderDO createPlanningFolder(FolderPath parentFolderPath, EnumPlanningFolderType type, String name,
            String title, String description, Date startDate, Date endDate, TrackerUnitKey trackerUnitId,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidNameException;

    /**
     * Gets the list of PlanningFolderStatsSnapshots
     * @param pfKey
     * @param sessionKey
     * @return PlanningFolderStatsSnapshotsList
     * @throws NoSuchObjectException
     */
    PlanningFolderStatsSnapshotsList getPlanningFolderStatsSnapshots(PlanningFolderKey pfKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Creates PlanningFolder Stats Snapshot for each release/iteration of the given project
     *
     * @param projectKey
     * @param sessionKey
     * @throws ObjectAlreadyExistsException
     */
    List<PlanningFolderKey> createPlanningFolderStatsSnapshots(ProjectKey projectKey, Date snapshotDate,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException;

    /**
     * flushes the chagnes to db
     * @param planningFolderStatsSnapshots
     * @param sessionKey
     */
    void flushPlanningFolderStatsSnapshotsPendingChanges(PlanningFolderStatsSnapshots planningFolderStatsSnapshots,
            UserSessionKey... sessionKey);

    /**
     * Returns a FolderList; the recursive flag decides whether folders below folderPath are
     * included along with its direct children.
     */
    FolderList listPlanningFolders(FolderPath folderPath, Filter filters, boolean recursive,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * Same inputs as the overload above plus an int limit on the listing.
     */
    FolderList listPlanningFolders(FolderPath folderPath, Filter filters, boolean recursive, int limit,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * Returns a PlanningFolderList instead of a FolderList for the same path, filter and recursive
     * inputs.
     */
    PlanningFolderList getPlanningFolderList(FolderPath folderPath, Filter filters, boolean recursive,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * Adds two flags to the overload above, addReleaseInformation and releaseFullPath, for release
     * details in the returned list.
     */
    PlanningFolderList getPlanningFolderList(FolderPath folderPath, Filter filters, boolean recursive,
            boolean addReleaseInformation, boolean releaseFullPath, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * Starts from a ProjectPath instead of a FolderPath and has no recursive flag; includePfInfo
     * is the only extra switch.
     */
    FolderList listPlanningFoldersBasicFolderLevel(ProjectPath projectPath, Filter filters, boolean includePfInfo,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * Of the four getPlanningFolderData overloads, only the two taking a PlanningFolderKey declare
     * NoSuchObjectException; the FolderPath ones declare no checked exception.
     */
    PlanningFolderDO getPlanningFolderData(FolderPath folderPath, UserSessionKey... sessionKey);

    /**
     * Adds the includeStatusAndReleaseInfo flag to the path-based lookup.
     */
    PlanningFolderDO getPlanningFolderData(FolderPath folderPath, boolean includeStatusAndReleaseInfo,
            UserSessionKey... sessionKey);

    /**
     * Key-based lookup without the flag; callers must handle NoSuchObjectException.
     */
    PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Key-based lookup with the includeStatusAndReleaseInfo flag, declaring NoSuchObjectException
     * like the overload above.
     */
    PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey, boolean includeStatusAndReleaseInfo,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * The order of the planningFolderKeys array carries the display order to set under
     * parentFolderPath.
     */
    void setPlanningFolderDisplayOrder(FolderPath parentFolderPath, PlanningFolderKey[] planningFolderKeys,
            UserSessionKey... sessionKey);

    /**
     * Takes both the project key and the key of that project's root folder.
     */
    void initialize(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey);

    /**
     * The same FolderPath pair is accepted by assertPlanningFolderRuleForPlanningFolderMove, which
     * reports a breach through the PlanningFolderRuleViolationException that this method also
     * declares.
     */
    void movePlanningFolder(FolderPath folderPath, FolderPath destinationFolderPath, UserSessionKey... sessionKey)
            throws PlanningFolderRuleViolationException, RBACPermissionDeniedException;

    /**
     * @param folderPath of the folder to be deleted
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    void deletePlanningFolder(FolderPath folderPath, UserSessionKey... sessionKey) throws VersionMismatchException,
            RBACPermissionDeniedException, NoSuchObjectException, PlanningFolderRuleViolationException;

    /**
     * Compares the artifact before and after an edit and returns a list of ArtifactDO lists; a
     * rule breach surfaces as PlanningFolderRuleViolationException.
     */
    List<List<ArtifactDO>> enforcePlanningFolderRuleForArtifactEdit(ArtifactDO originalDO, ArtifactDO newDO,
            UserSessionKey... sessionKey) throws PlanningFolderRuleViolationException;

    /**
     * Checks an artifact move to destTrackerKey and returns a PlanningFolderKey rather than
     * nothing.
     */
    PlanningFolderKey assertPlanningFolderRuleForArtifactMove(ArtifactDO originalDO, TrackerKey destTrackerKey,
            UserSessionKey... sessionKey) throws PlanningFolderRuleViolationException;

    /**
     * Checks a parent and child artifact pair, passed in that order, and returns nothing; a breach
     * surfaces only as the exception.
     */
    void assertPlanningFolderRuleForModifyDependency(ArtifactDO parentDO, ArtifactDO childDO,
            UserSessionKey... sessionKey) throws PlanningFolderRuleViolationException;

    /**
     * Returns nothing; a move that breaks a rule is reported only by
     * PlanningFolderRuleViolationException.
     */
    void assertPlanningFolderRuleForPlanningFolderMove(FolderPath planningFolderPath, FolderPath parentPath,
            UserSessionKey... sessionKey) throws PlanningFolderRuleViolationException;

    /**
     * Takes a raw List, so the element type of planningFolderEventDOsList is not checked at
     * compile time.
     */
    void raiseArtifactUpdateEvents(List planningFolderEventDOsList, UserSessionKey... sessionKey);

    /**
     * Returns the top level of the summary tree for a project; the method below returns the
     * children of one FolderKey in that tree.
     */
    List<PlanningFolderSummaryTreeNode> getPlanningFolderSummaryTreeRootNodes(ProjectKey projectKey,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException,
            SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * Needs both the project key and the FolderKey of the parent node whose children are wanted.
     */
    List<PlanningFolderSummaryTreeNode> getPlanningFolderSummaryTreeChildNodes(ProjectKey projectKey,
            FolderKey planningFolderId, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            NoSuchObjectException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * Works on the whole project, while calculateRanks below narrows to one planning folder path
     * within it.
     */
    void resetRanks(ProjectKey projectKey, UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    void calculateRanks(ProjectKey projectKey, FolderPath planningFolderPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    /**
     * Declares six checked exceptions, including InvalidUsernameException and
     * PlanningToolFieldMissingException, which callers must handle.
     */
    void setPlanningFolderUnitToBaseUnitBasedOnCurrentUnit(TrackerUnitKey trackerUnitKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, VersionMismatchException, InvalidUsernameException,
            PlanningToolFieldMissingException, FieldException, InvalidFieldValueException;

    /**
     * Takes the open and closed counts and the per-priority values in the same order as
     * PlanningFolderStatsSnapshotRepository.create, then the date and session keys; keeping that
     * order matters because all the counts are plain ints and a swap would not fail to compile.
     */
    PlanningFolderStatsSnapshots createPlanningFolderStatsSnapshots(PlanningFolderKey planningFolderId, int open,
            int closed, int openPriority0, int openPriority1, int openPriority2, int openPriority3, int openPriority4,
            int openPriority5, int estPriority0, int estPriority1, int estPriority2, int estPriority3, int estPriority4,
            int estPriority5, int actPriority0, int actPriority1, int actPriority2, int actPriority3, int actPriority4,
            int actPriority5, int remPriority0, int remPriority1, int remPriority2, int remPriority3, int remPriority4,
            int remPriority5, int storyPointsPriority0, int storyPointsPriority1, int storyPointsPriority2,
            int storyPointsPriority3, int storyPointsPriority4, int storyPointsPriority5, Date date,
            UserSessionKey... sessionKey);

    /**
     * Takes no session key and declares RBACPermissionDeniedException and NoSuchObjectException.
     */
    void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * Takes a string project id and a list of string folder ids, returns string ids, and takes no
     * session key.
     */
    List<String> getActivePlanningFolderIds(String projectId, List<String> planningFolderIds);

    /**
     * Gets the ReleaseBurndownSummary values for the given Release
     * @param planningFolderId
     * @param sessionKey
     * @return ReleaseBurndownSummary
     * @throws NoSuchObjectException
     */
    ReleaseBurndownSummary getReleaseBurndownSummary(String planningFolderId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Returns a list of Object arrays rather than a boolean, so callers must read the row contents
     * to get an answer.
     */
    List<Object[]> isArtifactMoved(String artifactId, UserSessionKey... sessionkey) throws NoSuchObjectException;

    /**
     * Returns the velocity as a long for a string folder id and declares no checked exception.
     */
    long getPlanningFolderVelocity(String planningFolderId, UserSessionKey... sessionkey);

    /**
     * Returns the ids of child iterations as strings for a string folder id.
     */
    List<String> getChildIterationIds(String planningFolderId, UserSessionKey... sessionkey);

    /**
     * Get PlanningFolder summary counts
     */
    PlanningFolderSummaryData getPlanningFolderSummaryCounts(String projectId, FolderPath planningFolderPath,
            boolean detailedSummary, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Get PlanningFolder summary counts. that are only based on priority
     */
    PlanningFolderSummaryData getPlanningFolderSummaryPriorityBasedCounts(PlanningFolderKey planningFolderKey,
            UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Takes an IFolder rather than a path or key, plus a flag telling whether the delete happens
     * while a project is deleted; it has no session key and declares no checked exception.
     */
    void prepareForDeletePlanningFolder(IFolder planningFolder, boolean projectDeleteContext);
}
