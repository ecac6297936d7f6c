package com.galroto.ctf.tracker.artifact.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectQuery;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.fields.tracker.TrackerFields;
import com.jalvinex.sf.server.relationships.ArtifactAssignmentRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserName;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;

@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {
    @EJB
    private FieldService fieldService;

    @EJB
    private GroupService groupService;
    @EJB
    private CoreService coreService;
    @EJB
    private RBACService rbacService;


    /**
     * Throws TransitionViolationException when the user's roles and permission do not allow moving
     * the status field from its original value to the new one.
     */
    private void verifyStatusTransitionAndFieldConstraints(String originalStatus, String status, FieldDO
            field, boolean requiredForTransition, FieldValueKey statusValueKey, boolean isNewArtifact)
            throws InvalidFieldValueException,
            ArtifactFieldRequiredException, TransitionViolationException, NoSuchObjectException {
        FolderPath folderPath = field.getFolderPath();
        String userName = authenticationService.getCurrentUserData(false).getUsername();
        ProjectPath projectPath = folderPath.getProjectPath();
        RoleList userRoleList = rbacService.listRolesByUser(userName, projectPath, false, false);
        GroupList userGroupResult = null;
        try {
            userGroupResult = groupService.getUserGroups(userName);
            Iterator iter = userGroupResult.iterator();
            while (iter.hasNext()) {
                GroupRow userGroupRow = (GroupRow) iter.next();
                RoleList groupRoleList = rbacService.listRolesByGroup(userGroupRow.getId(), projectPath);
                // The user's direct roles in the project are merged with the roles of every group
                // they belong to. A role reached both ways appears more than once, and the array
                // below keeps the duplicates.
                userRoleList.addAll(groupRoleList);
            }
        } catch (InvalidUsernameException e) {
            // The username comes from the authenticated session, so an unknown name is treated as
            // a system fault.
            throw new SfSystemException(e);
        }
        RoleKey[] userRoles = new RoleKey[userRoleList.size()];
        for (int j = 0; j < userRoleList.size(); j++) {
            RoleRow roleRow = (RoleRow) userRoleList.get(j);
            userRoles[j] = roleRow.getId();
        }
        // A new artifact has no stored status, so the wildcard "new" value stands in as the source
        // of the transition. Only existing artifacts go through the required check on their
        // original status.
        FieldValueKey oldStatus = isNewArtifact ? TransitionConstants.WILDCARD_VALUE_NEW :
                verifyRequiredAndGetFieldValueKey(originalStatus, field, requiredForTransition);
        // Creating an artifact needs the create permission on the folder, while changing an
        // existing one needs edit. The result is passed to the transition check alongside the
        // roles.
        boolean hasEditPermisison = accessControlService
                .hasPermission(projectPath, isNewArtifact ? TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT :
                        ArtifactType.CATEGORY_EDIT.EDIT, folderPath);
        boolean allowed = fieldService.isAllowedTransition((FieldKey) field.getId(), oldStatus, statusValueKey.getGuid(),
                userRoles, hasEditPermisison);
        if (!allowed) {
            throw new TransitionViolationException(folderPath, "status", status);
        }
    }

    /**
     * Verifies fields the target status requires. Zero counts as unset for numeric fields, and the
     * error reports the rejected value "0" or "". The three effort checks are skipped while the
     * artifact autosums; points have no such exemption.
     */
    private void verifySpecialFieldTransitions(ArtifactDO artifactDO, boolean estimatedEffortRequired,
                                               boolean actualEffortRequired, boolean remainingEffortRequired,
                                               boolean reportedInRequired,
                                               boolean resolvedInRequired, boolean pointsFieldRequired,
                                               boolean plannedForFieldRequired,
                                               boolean teamFieldRequired, boolean assignedToFieldRequired)
            throws TransitionViolationException {
        FolderPath folderPath = artifactDO.getPath().getFolderPath();
        if (artifactDO.getEstimatedEffort() == 0 && estimatedEffortRequired && !artifactDO.getAutosumming()) {
            throw new TransitionViolationException(folderPath, "estimatedEffort", "0");
        }
        if (artifactDO.getActualEffort() == 0 && actualEffortRequired && !artifactDO.getAutosumming()) {
            throw new TransitionViolationException(folderPath, "actualEffort", "0");
        }
        if (artifactDO.getRemainingEffort() == 0 && remainingEffortRequired && !artifactDO.getAutosumming()) {
            throw new TransitionViolationException(folderPath, "remainingEffort", "0");
        }
        if (artifactDO.getPoints() == 0 && pointsFieldRequired) {
            throw new TransitionViolationException(folderPath, "points", "0");
        }
        // Either a release path or a release id is enough to satisfy the requirement.
        if (reportedInRequired && artifactDO.getReleasePath() == null && artifactDO.getReleaseId() == null) {
            throw new TransitionViolationException(folderPath, "reportedInRelease", "");
        }
        if (resolvedInRequired && artifactDO.getResolvedReleasePath() == null && artifactDO.getResolvedReleaseId() ==
                null) {
            throw new TransitionViolationException(folderPath, "resolvedInRelease", "");
        }
        if (plannedForFieldRequired && artifactDO.getPlanningFolderId() == null) {
            throw new TransitionViolationException(folderPath, "planningFolder", "");
        }
        if (teamFieldRequired && artifactDO.getTeamId() == null) {
            throw new TransitionViolationException(folderPath, "team", "");
        }
        // Both an empty assignee and the literal "nobody" count as unassigned.
        if (assignedToFieldRequired && (StringUtil.isEmpty(artifactDO.getAssignedTo()) || "nobody".equals(artifactDO.getAssignedTo()))) {
            throw new TransitionViolationException(folderPath, "assignedTo", "");
        }
    }

    /**
    * returns list of required field ids
    */
    private Collection listRequiredFieldIdsForTransition(FieldDO[] fields, ArtifactDO artifactDO,
                                                         ArtifactDO originalDO, String comment,
                                                         TrackerKey trackerKey,
                                                         StoredFileDO[] attachmentFiles) throws InvalidFieldValueException,
            NoSuchObjectException, TransitionViolationException {
        // There is no break, so if several fields are named "status", the last one wins.
        FieldDO statusField = null;
        for (int i = 0; i < fields.length; i++) {
            if ("status".equals(fields[i].getName())) {
                statusField = fields[i];
            }
        }
        // A tracker without a status field is a system error rather than bad input.
        if (statusField == null) {
            throw new SfSystemException("Could not locate status field");
        }
        FieldValueKey targetStatusKey = getFieldValueKey(artifactDO.getStatus(), statusField);
        // Required ids depend on the original status and the target status together. Only comment,
        // attachment and assignedTo are enforced here; the full collection is returned so the
        // caller can check the rest.
        Collection transitionRequiredFieldIds = Arrays.asList(fieldService.listRequiredFieldIdsForTransition(
                statusField.key(), getFieldValueKey(originalDO.getStatus(), statusField),
                targetStatusKey.getGuid()));

        // Both a null comment and an empty comment count as missing.
        if ((comment == null || "".equals(comment)) && transitionRequiredFieldIds != null &&
                transitionRequiredFieldIds.contains("comment")) {
            throw new TransitionViolationException(trackerKey, "comment", "");
        }

        if ((attachmentFiles == null || attachmentFiles.length == 0) &&
                transitionRequiredFieldIds != null &&
                transitionRequiredFieldIds.contains("attachment")) {
            throw new TransitionViolationException(trackerKey, "attachment", "");
        }
        // Here only a null or empty assignee fails; the literal "nobody" passes this check.
        if (StringUtil.isEmpty(artifactDO.getAssignedTo()) &&
                transitionRequiredFieldIds != null &&
                transitionRequiredFieldIds.contains("assignedTo")) {
            throw new TransitionViolationException(trackerKey, "assignedTo", "");
        }

        return transitionRequiredFieldIds;
    }

    /**
     * Reassigns every artifact assigned to this user, across all projects, to the nobody user,
     * raising one update event per artifact.
     */
    public void unassignArtifactsFor(String username) throws InvalidUsernameException,
                                                             NoSuchObjectException {
        com.galroto.ctf.common.services.user.UserService userService =
                NewServiceLookupUtil.getInstance().getNewUserService();
        User nobodyData = userService.getNobodyUserData();

        ArtifactKey[] assignedArtifacts = getArtifactsFor(username);
        for (int i = 0; i < assignedArtifacts.length; i++) {
            try {
                ArtifactDO originalDO = getArtifactData(assignedArtifacts[i]);
                setAssignedUser(assignedArtifacts[i], nobodyData.getUsername(),
                        null, false);

                // must get the artifact data again for notification service
                // because the above actually updated the item pojo
                ArtifactDO updateDO = getArtifactData(assignedArtifacts[i]);

                // force event notification despite MonitoringEventFilter
                boolean isBypassMonitoring = MonitoringEventFilter.isBypassingMonitoring();
                // Notification is forced even when monitoring would filter it. The value read just
                // before is restored, rather than false, so a caller that was already bypassing
                // stays bypassing.
                MonitoringEventFilter.setBypassingMonitoring(true);
                ItemEvent.notifyUpdate(originalDO, updateDO);
                MonitoringEventFilter.setBypassingMonitoring(isBypassMonitoring);
            } catch (InvalidFieldValueException e) {
                // The first invalid value aborts the loop, and the remaining artifacts are not
                // processed.
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * Same as the all-projects version but limited to one project. Each relationship row holds the
     * artifact key under "targetId".
     */
    public void unassignArtifactsFor(String username, ProjectKey projectKey)
            throws InvalidUsernameException, NoSuchObjectException {
        com.galroto.ctf.common.services.user.UserService userService =
                NewServiceLookupUtil.getInstance().getNewUserService();
        User nobodyData = userService.getNobodyUserData();

        DataList assignedArtifactsList = getArtifactsFor(
                username, coreService.getProjectPath(projectKey));
        DataListIterator artifactIterator = assignedArtifactsList.getListIterator();
        while (artifactIterator.next()) {
            ArtifactKey artifactKey = (ArtifactKey) artifactIterator.getKey("targetId");
            try {
                ArtifactDO originalDO = getArtifactData(artifactKey);
                setAssignedUser(artifactKey, nobodyData.getUsername(), null, false);

                // must get the artifact data again for notification service
                // because the above actually updated the item pojo
                ArtifactDO updateDO = getArtifactData(artifactKey);
                // These audit values are set only on the re-read copy handed to the notification,
                // so the event reports the change as made by "system"; nothing here writes them
                // back to the artifact.
                updateDO.setLastModifiedBy("system");
                updateDO.setLastModifiedDate(getCurrentDate());
                // The event is attributed to the system user while it is raised. The finally block
                // clears this after every artifact, including one that fails, so it never carries
                // over to the next iteration or the caller.
                authenticationService.setCreatedByUserPOJO(userService.getSystemUserData());

                // force event notification despite MonitoringEventFilter
                boolean isBypassMonitoring = MonitoringEventFilter.isBypassingMonitoring();
                MonitoringEventFilter.setBypassingMonitoring(true);
                ItemEvent.notifyUpdate(originalDO, updateDO);
                MonitoringEventFilter.setBypassingMonitoring(isBypassMonitoring);
            } catch (InvalidFieldValueException e) {
                throw new SfSystemException(e);
            } finally {
                authenticationService.clearCreatedByUser();
            }
        }
    }

    public ArtifactKey[] getArtifactsFor(String username) throws InvalidUsernameException {
        try {
            return (ArtifactKey[]) relationshipService.getRelatedObjects(
                    new UserName(username),
                    RelationshipRole.ORIGIN,
                    ArtifactAssignmentRelationship.getRelationship(),
                    new ArtifactKey[0]);
        } catch (NoSuchObjectException e) {
            // An unknown user surfaces as an invalid username instead of a missing object.
            throw new InvalidUsernameException(username);
        }
    }


    public ArtifactList listMyAssignedArtifacts(ProjectKey projectKey,
                                                Filter filter,
                                                int numRows,
                                                boolean retreiveTrackerSpecificInfo)
            throws SearchQuerySyntaxException, NoSuchObjectException,
                   RBACPermissionDeniedException {
        // A null project key, or the projects branch root, leaves the query unscoped by project
        // and without the per-project view check.
        ProjectPath projectPath = projectKey == null ? null : coreService.getProjectPath(projectKey);
        UserDO currentUser = authenticationService.getCurrentUserData(false);

        ArtifactFields artifactFields = new ArtifactFields();
        Query query = ArtifactList.getBaseQuery(artifactFields);
        if (projectPath != null && !projectPath.equals(ProjectPath.PROJECTS_BRANCH)) {
            query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), true, true);
            accessControlService.addPermissionCheckToQuery(
                    query, artifactFields, query.getFieldElement("projectPathString"), projectPath, ArtifactType.CATEGORY_VIEW.VIEW);
        }

        query.addWhere(new EqualityClause(
                query.getFieldElement("folderDeleted"), 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(
                query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(
                query.getFieldElement("statusClass"), 0, "Open"));
        String relationshipName = ArtifactAssignmentRelationship.getRelationship().getName();
        // Both the assignment relationship and the assignedToUsername column must name the current
        // user.
        query.addWhere(new EqualityClause(
                query.getRelationOrigin(relationshipName), 0, currentUser.getId().getGuid()));
        query.addWhere(new EqualityClause(
                query.getFieldElement("assignedToUsername"), 0, currentUser.getUsername()));
        query.addOrderByColumn(query.getFieldElement("priority"), 0);
        query.addOrderByColumn(query.getFieldElement("lastModifiedDate"), 1);
        if (retreiveTrackerSpecificInfo) {
            addTrackerInfoToQuery(query);
        }

        // The caller's filter narrows the result after every fixed condition has been added.
        query.addFilter(filter);
        // numRows is turned into an end index, so for example 10 rows becomes 0 to 9.
        return (ArtifactList) query.execute(new ArtifactDetailList(), 0, numRows - 1);
    }

    /**
     * The tracker id is added only to join on the artifact's folderId; it is never selected. As a
     * result, only artifacts whose folder matches a tracker row remain.
     */
    private void addTrackerInfoToQuery(Query query) {
        TrackerFields trackerFields = new TrackerFields();
        FieldElement folderIdField = query.addMember(trackerFields.id(), "trackerId");
        FieldElement icon = query.addMember(trackerFields.icon(), "trackerIcon");
        FieldElement remainingEffortDisabled = query.addMember(trackerFields.remainingEffortDisabled(), "remainingEffortDisabled");
        FieldElement actualEffortDisabled = query.addMember(trackerFields.actualEffortDisabled(), "actualEffortDisabled");
        FieldElement estimatedEffortDisabled = query.addMember(trackerFields.estimatedEffortDisabled(), "estimatedEffortDisabled");
        query.addSelect(icon);
        query.addSelect(remainingEffortDisabled);
        query.addSelect(actualEffortDisabled);
        query.addSelect(estimatedEffortDisabled);
        query.addWhere(new JoinClause(query.getFieldElement("folderId"), folderIdField));
    }

    public ArtifactList listMyCreatedArtifacts(ProjectKey projectKey, Filter filters, int numRows, boolean retreiveTrackerSpecificInfo)
            throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException {
        // Unlike the assigned list, the project key is resolved unconditionally, and the projects
        // branch root gets no special treatment.
        ProjectPath projectPath = coreService.getProjectPath(projectKey);
        UserDO currentUser = authenticationService.getCurrentUserData(false);

        ArtifactFields artifactFields = new ArtifactFields();
        Query query = ArtifactList.getBaseQuery(artifactFields);
        if (projectPath != null) {
            query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), true, true);
            accessControlService.addPermissionCheckToQuery(
                    query, artifactFields, query.getFieldElement("projectPathString"), projectPath, ArtifactType.CATEGORY_VIEW.VIEW);
        }

        query.addWhere(new EqualityClause(query.getFieldElement("folderDeleted"), 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(query.getFieldElement("statusClass"), 0, "Open"));
        query.addWhere(new EqualityClause(query.getFieldElement("submittedByUsername"), 0, currentUser.getUsername()));
        query.addOrderByColumn(query.getFieldElement("priority"), 0);
        query.addOrderByColumn(query.getFieldElement("lastModifiedDate"), 1);
        if (retreiveTrackerSpecificInfo) {
            addTrackerInfoToQuery(query);
        }

        query.addFilter(filters);
        return (ArtifactList) query.execute(new ArtifactDetailList(), 0, numRows - 1);
    }

    public DataList getArtifactsFor(String username, Path context)
            throws InvalidUsernameException {
        RelationshipRole role = RelationshipRole.ORIGIN;
        Relationship type = ArtifactAssignmentRelationship.getRelationship();

        try {
            return relationshipService.listRelationships(
                    new UserName(username), role, type, context);
        } catch (NoSuchObjectException e) {
            throw new InvalidUsernameException(username);
        }
    }

    /**
     * Returns the active members of the tracker's project plus anyone assigned an artifact
     * directly in this tracker (non-recursive). The distinct setting merges users who appear in
     * both lists.
     */
    public ProjectMemberList getProjectMembersAndArtifactAssignees(
            FolderKey trackerKey, Filter filter) throws NoSuchObjectException {
        FolderPath parentPath = coreService.getFolderPath(trackerKey);

        Query queryProjectMembers = ProjectQuery.generateActiveProjectMembersQuery();
        Query queryArtifactAssignees = generateArtifactAssigneesQuery(parentPath, false);

        Map projectMembersParamMap = new HashMap();
        projectMembersParamMap.put("projectPath", parentPath.getProjectPathString());
        queryProjectMembers.setBindVariableValues(projectMembersParamMap);

        QueryCombiner queryCombiner = new QueryCombiner();

        // The same filter goes on both queries so the merged list is filtered consistently. A
        // malformed filter is treated as a system error.
        if (filter != null) {
            try {
                queryProjectMembers.addFilter(filter);
                queryArtifactAssignees.addFilter(filter);
            } catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            }
        }

        queryCombiner.addQuery(queryProjectMembers);
        queryCombiner.addQuery(queryArtifactAssignees);
        queryCombiner.setDistinct(true);

        return (ProjectMemberList) queryCombiner.execute(new ProjectMemberList());
    }

    /**
     * Lists the users assigned to undeleted artifacts in the folder within its project. Recursive
     * mode adds a clause on the folder path with the pattern path + ".%" next to the exact path
     * match.
     */
    private Query generateArtifactAssigneesQuery(FolderPath folderPath, boolean recursive) {
        ArtifactFields artifactFields = new ArtifactFields();
        ItemFields itemFields = artifactFields.extensionItem();
        Relationship type = ArtifactAssignmentRelationship.getRelationship();
        UserFields userFields = artifactFields.relationshipUser(type.getName());
        Query query = ProjectMemberList.getBaseQuery(userFields);

        FieldElement projectPathField = query.addMember(itemFields.folder().project().path(), "projectPath");
        FieldElement folderPathField = query.addMember(itemFields.folder().path(), "folderPath");
        FieldElement itemDeletedField = query.addMember(itemFields.deleted(), "itemDeleted");

        query.addWhere(new EqualityClause(projectPathField, 0, folderPath.getProjectPathString()));
        if (recursive) {
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(new EqualityClause(folderPathField, 6, folderPath.getFolderPathString() + "." + "%"));
            orCombiner.add(new EqualityClause(folderPathField, 0, folderPath.getFolderPathString()));
            query.addWhere(orCombiner);
        } else {
            query.addWhere(new EqualityClause(folderPathField, 0, folderPath.getFolderPathString()));
        }

        query.addWhere(new EqualityClause(itemDeletedField, 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(query.getFieldElement("username"), 1, "nobody"));

        return query;
    }
}
