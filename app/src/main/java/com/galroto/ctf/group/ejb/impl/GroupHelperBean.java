package com.galroto.ctf.group.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.group.model.GroupMembership;
import com.galroto.ctf.group.repository.GroupMembershipRepository;
import com.galroto.ctf.group.repository.GroupRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.group.GroupListQuery;
import com.jalvinex.sf.server.apps.sfmain.group.GroupQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.NoActiveSessionException;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.group.GroupMemberRow;
import com.jalvinex.sf.server.services.group.IlLegalGroupMemberAddException;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GroupHelperBean {

	@Inject
	private GroupRepository grpRepository;
	@Inject
	private GroupMembershipRepository grpMRepository;
	@EJB
	private AuthenticationService authenticationService;
	@EJB
	private UserService userService;
	@EJB
	private AccessControlService accessControlService;
	@Inject
	private Logger smLogger;

	public Group getGroupHandle(String fullName) throws InvalidGroupnameException {
		Group group = null;
		try {
			group = grpRepository.findByGroupFullName(fullName);
		} catch (NoSuchObjectException e) {
			throw new InvalidGroupnameException(fullName);
		}
		// A deleted group is reported the same way as an unknown name, so callers cannot tell the
		// two apart.
		if (group.getDeleted()) {
			throw new InvalidGroupnameException(fullName);
		}
		return group;
	}

	public Group getGroupHandle(GroupKey groupKey) throws NoSuchObjectException {
		return getGroup(groupKey);
	}

	public Group getGroup(GroupKey groupKey) throws NoSuchObjectException {
		Group group = grpRepository.findById(groupKey.getGuid());
		// Deleted groups are hidden behind NoSuchObjectException carrying the group's guid.
		if (group.getDeleted()) {
			throw new NoSuchObjectException(groupKey.getGuid());
		}
		return group;
	}

	public GroupDO getGroupData(String fullName) throws InvalidGroupnameException {
		Group group = getGroupHandle(fullName);
		return getGroupData(group);
	}

	public GroupDO getGroupData(GroupKey groupId) throws NoSuchObjectException {
		Group group = getGroupHandle(groupId);
		return getGroupData(group);
	}

	/**
	 * Marshalls a Group object into a GroupDO
	 * 
	 * @param group
	 * @return
	 */
	public GroupDO getGroupData(Group group) {
		// Only full name, description and the shared metadata are copied; membership is not
		// included.
		GroupDO groupData = new GroupDO();
		groupData.setFullName(group.getFullName());
		groupData.setDescription(group.getDescription());

		CoreUtil.copyMetaDataFromCTFObject(groupData, group);
		return groupData;
	}

	/**
	 * @param fullName
	 * @param isCreateNew
	 * @throws InvalidGroupnameException
	 * @throws NameAlreadyExistsException
	 */
	private void validateFullName(String fullName, boolean isCreateNew) throws InvalidGroupnameException,
			NameAlreadyExistsException {
		// Also rejects a null name from callers other than createGroup, which checks first so it
		// can trim.
		if (fullName == null) {
			throw new InvalidGroupnameException("fullName is null");
		}

		int len = fullName.length();
		// Lengths from 1 to 128 are accepted; 129 characters are rejected.
		if (len < 1) {
			throw new InvalidGroupnameException("fullName is empty");
		}

		if (len > 128) {
			throw new InvalidGroupnameException(fullName + " exceeds length of " + 128);
		}

		// Only creation checks for a name clash here. Updates check through
		// fullNameUsedByAnotherGroup instead, so a group can keep its own name.
		if (isCreateNew && !fullNameAvailable(fullName)) {
			throw new NameAlreadyExistsException(fullName + " matches existing fullName");
		}
	}

	/**
	 * Method to create a new group. The current session user, if any, is
	 * registered as being the group's creator.
	 * 
	 * @param fullName
	 *            The full name to assign to this group
	 * @param description
	 *            The description to assign to this group
	 * @return GroupDO The data of the created group
	 * @throws NameAlreadyExistsException
	 * @exception InvalidGroupnameException
	 *                The argument is not a valid fullName
	 * @exception RBACPermissionDeniedException
	 *                User does not have required permission
	 */
	public GroupDO createGroup(String fullName, String description) throws InvalidGroupnameException,
			NameAlreadyExistsException, RBACPermissionDeniedException {
		if (fullName == null) {
			throw new InvalidGroupnameException("fullName is null");
		}
		// The name is trimmed before the "All Users" test and before validation, so " All Users "
		// also skips the permission check, and the stored name never has surrounding blanks.
		fullName = fullName.trim();
		// verify that this user has permission to create new groups
		if (!fullName.equalsIgnoreCase("All Users"))
		{
			checkSiteWideGroupPermission(GroupType.CATEGORY_CREATE.CREATE);
		}

		// validate field values
		validateFullName(fullName, true);

		// add this group to the repository
		User createdByUser = null;
		try {
			// Without an active session the group is created with no creator id.
			createdByUser = authenticationService.getCreatedByUserPOJO();
		} catch (NoActiveSessionException e1) {
			// createdByUser will be null in this case
		}
		Group group = grpRepository.create(fullName, description,
				(createdByUser == null ? null : createdByUser.getId()));

		// notify registered event listeners
		GroupDO groupDO = getGroupData(group);
		GroupEvent.notifyCreate(groupDO);

		return groupDO;
	}

	/**
	 * Update methods must be PROTECTED by optimistic locking / versioning.
	 * 
	 * @param groupDO
	 * @throws VersionMismatchException
	 * @throws InvalidGroupnameException
	 * @throws NameAlreadyExistsException
	 * @throws RBACPermissionDeniedException
	 * @throws NoSuchObjectException
	 */
	public void setGroupData(GroupDO groupDO) throws VersionMismatchException, InvalidGroupnameException,
			NameAlreadyExistsException, RBACPermissionDeniedException, NoSuchObjectException {
		checkSiteWideGroupPermission(GroupType.CATEGORY_EDIT.EDIT);

		Group group = getGroupHandle(groupDO.key());
		String fullName = groupDO.getFullName();
		// A null name becomes "", which validateFullName rejects as empty. A name cannot be
		// cleared through an update.
		fullName = (fullName != null) ? fullName.trim() : "";
		validateFullName(fullName, false);

		// If another group already exists with the new name, then throw a
		// exception.
		if (fullNameUsedByAnotherGroup(fullName, groupDO.key().getGuid()))
			throw new NameAlreadyExistsException(fullName + " matches an already existing group fullName");

		// for optimistic locking...checks to see if VersionMismatchException
		// needs to be thrown

		GroupDO originalGroupDO = getGroupData(group); // marshalled version
		originalGroupDO.checkVersionMismatch(groupDO);

		// get current user pojo
		UserDO user = authenticationService.getCurrentUser();

		// touch the group
		grpRepository.touch(user, groupDO.getVersion(), group);

		// now we have done all the version checks we can set this data
		group.setFullName(fullName);
		group.setDescription(groupDO.getDescription());

		// notifies any interested listeners about the event
		// get the DO conversion of updated group

		GroupDO updatedGroupDO = getGroupData(group);
		GroupEvent.notifyUpdate(originalGroupDO, updatedGroupDO);
	}

	/**
	 * This method deletes the provided group after removing all of its
	 * members. The 'All Users' group cannot be deleted.
	 * 
	 * @param groupId
	 *            The key of the group to delete
	 * @throws RBACPermissionDeniedException
	 *             User does not have required permission
	 * @throws NoSuchObjectException
	 * @throws IllegalUserModificationException
	 */
	public void deleteGroup(GroupKey groupId) throws RBACPermissionDeniedException, NoSuchObjectException,
			IllegalUserModificationException {
		// The "All Users" check runs before the permission check. Deleting that group fails with
		// IllegalUserModificationException even for a permitted user.
		Group groupToDelete = getGroupHandle(groupId);
		if (groupToDelete.getFullName().equalsIgnoreCase("All Users")) {
			throw new IllegalUserModificationException(groupToDelete.getFullName());
		}

		// verify that this user has permission to delete groups
		checkSiteWideGroupPermission(GroupType.CATEGORY_DELETE.DELETE);

		// get current user from the session context.
		authenticationService.getCurrentUser();

		// Listing members needs VIEW permission, and each removal below needs REMOVE_USER. A
		// delete therefore needs those as well as DELETE. Each member removed fires its own
		// remove-members event before the delete event.
		GroupMemberList groupMemberList = getGroupMembers(groupToDelete);
		for (int i = 0; i < groupMemberList.size(); i++) {
			GroupMemberRow groupMemberRow = (GroupMemberRow) groupMemberList.get(i);
			try {
				removeGroupMember(groupToDelete, groupMemberRow.getUsername());
			} catch (InvalidUsernameException e) {
				// do nothing, cannot get invalid username for this
				// since the group member was extracted with the
				// group member query.
			}
		}

		// notify registered event listeners before the group is removed
		GroupEvent.notifyDelete(getGroupData(groupToDelete));

		// remove group from repository
		grpRepository.remove(groupToDelete);
	}

	/**
	 * Method that returns true if a group with the specified name exists;
	 * false, otherwise.
	 * 
	 * @param fullName
	 * @return
	 */
	public boolean groupExists(String fullName) {
		try {
			Group group = grpRepository.findByGroupFullName(fullName);
			// A group that is marked deleted makes this return false, although its name still
			// blocks new groups in fullNameAvailable.
			return !group.getDeleted();  // a group marked as deleted does not count
		} catch (NoSuchObjectException e) {
			return false;
		}
	}

	public GroupList listGroups(Filter filter) throws SearchQuerySyntaxException {
		GroupListQuery listGroupsQuery = new GroupListQuery();
		listGroupsQuery.addFilter(filter);
		return listGroupsQuery.executeFindGroupsQuery();
	}

	public boolean isGroupMember(Group group, String username) throws InvalidUsernameException {
		return isGroupMember(group, username, true);
	}

	public boolean isGroupMember(Group group, UserKey userKey) {
		return isGroupMember(group, userKey.getGuid(), false);
	}

	/**
	 * Internal helper method for isGroupMember(Group group, String username) and
	 * isGroupMember(Group group, UserKey userKey).
	 * 
	 * @param group
	 *            The Group in question (this should not be null)
	 * @param userIdentifier
	 *            This is either the username or the user OID, based on the
	 *            value of 'isUsername'
	 * @param isUsername
	 *            If TRUE, userIdentifier is a username, otherwise its a user
	 *            OID
	 * @return boolean TRUE if the user specified by userIdentifier is a member
	 *         of the Group specified by group
	 */
	private boolean isGroupMember(Group group, String userIdentifier, boolean isUsername) {
		Query query = new Query();
		GroupMembershipFields groupMembershipFields = new GroupMembershipFields();

		FieldElement groupId = query.addMember(groupMembershipFields.group().id(), "groupId");
		FieldElement user;
		// The same query serves both overloads. The string is compared with the member's username
		// or with the member's id, depending on isUsername.
		if (isUsername) {
			user = query.addMember(groupMembershipFields.member().username(), "username");
		} else {
			user = query.addMember(groupMembershipFields.member().id(), "userid");
		}

		query.addWhere(new EqualityClause(groupId, EqualityClause.EQUALS, group.getId()));
		query.addWhere(new EqualityClause(user, EqualityClause.EQUALS, userIdentifier));

		query.addSelect(user);
		List list = query.execute();

		// Any matching row means membership; the selected value itself is not used.
		return !list.isEmpty();
	}

	public void addGroupMember(Group group, String username) throws InvalidUsernameException,
			RBACPermissionDeniedException, IlLegalGroupMemberAddException {

		// disallow the adding of 'system' user to a group that is not 'All Users' group
		if (!("All Users".equals(group.getFullName()))) {
			if ("system".equals(username)) {
				throw new InvalidUsernameException("can not add system user to a user group");
			}
		}
		if ("guest".equals(username) || "scmviewer".equals(username) || "nobody".equals(username)
				|| "scmadmin".equals(username)
		) {
			throw new InvalidUsernameException("can not add user " + username + " to a user group");
		}
		String[] userList = new String[1];
		userList[0] = username;

		addGroupMembers(group, Arrays.asList(userList));
	}

	/**
	 * Method to add users to a user group
	 * 
	 * @param group
	 *            The group to add the users to
	 * @param usernames
	 *            The users to add to the user group
	 * @exception InvalidUsernameException
	 *                Thrown if the argument is not the name of a valid user
	 *                known to the system
	 * @exception RBACPermissionDeniedException
	 *                User does not have required permission
	 * @throws IlLegalGroupMemberAddException
	 */
	public void addGroupMembers(Group group, List usernames) throws InvalidUsernameException,
			RBACPermissionDeniedException, IlLegalGroupMemberAddException {
		// Adding to "All Users" needs no ADD_USER permission.
		if (!group.getFullName().equalsIgnoreCase("All Users")) {
			checkSiteWideGroupPermission(GroupType.CATEGORY_EDIT.ADD_USER);
		}
		List addedUsers = new ArrayList();
		// The group data is captured once before the loop. Every added user is reported in one
		// event against it.
		GroupDO groupDO = getGroupData(group);
		Iterator i = usernames.iterator();
		while (i.hasNext()) {
			String username = (String) i.next();
			UserDO userDO = null;
			User user = userService.getUserPOJOUsingCache(username);
			// For "All Users", any name other than "system" (ignoring case) is refused. The user
			// is looked up before this check.
			if (group.getFullName().equalsIgnoreCase("All Users")) {
				if (!username.equalsIgnoreCase("system")) {
					throw new IlLegalGroupMemberAddException(username);
				}
			}
			// Names that are already members are skipped without error. An add of only existing
			// members fires no event.
			if (!isGroupMember(group, username)) {
				try {
					grpMRepository.create(group.getId(), new UserKey(user.getId()));
				} catch (ObjectAlreadyExistsException e) {
					// An existing membership row at this point is treated as an internal error,
					// not a user error.
					throw new SfSystemException(e);
				}
				userDO = UserDataConverter.convertToUserDO(user);

				addedUsers.add(userDO);
			}
		}
		// at least one user was added to the group
		if (!addedUsers.isEmpty()) {
			// No event is sent when nothing was added.
			GroupMembershipEvent.notifyAddMembers(groupDO, addedUsers);
		}
	}

	/**
	 * Removes the given user from all user groups it is a member of.
	 *  
	 * @param username
	 * @throws InvalidUsernameException
	 */
	public void removeUserFromAllGroups(String username) throws InvalidUsernameException {
		// An unknown username throws here, before any membership is touched.
		final UserDO userDO = userService.getUserData(username, false, false);
		final UserKey userKey = userDO.key();
		try {
			final Collection groups = grpMRepository.findByMember(userKey.getGuid());
			if ((groups != null) && !groups.isEmpty()) {

				for (Iterator itr = groups.iterator(); itr.hasNext();) {
					GroupMembership row = (GroupMembership) itr.next();
					final GroupKey groupkey = new GroupKey(row.getGroup());
					// Each group gets its own event with a one-element list. A user in three
					// groups causes three notifications.
					grpMRepository.remove(row);
					List removedUsersList = new ArrayList(1);
					removedUsersList.add(userDO);
					// notify registered event listeners
					GroupMembershipEvent.notifyRemoveMembers(getGroupData(groupkey), removedUsersList);
				}
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException("Unable to remove member from group.", e);
		}
	}

	public void removeGroupMember(Group group, String username) throws InvalidUsernameException,
			RBACPermissionDeniedException {
		String[] userList = new String[1];
		userList[0] = username;
		removeGroupMembers(group, Arrays.asList(userList));
	}

	/**
	 * Method to remove users from a group
	 * 
	 * @param group
	 *            The group to remove the users from
	 * @param usernames
	 *            The users to remove from the group
	 * @exception InvalidUsernameException
	 *                Thrown if the argument is not the name of a valid user
	 *                known to the system
	 * @exception RBACPermissionDeniedException
	 *                User does not have required permission
	 */
	public void removeGroupMembers(Group group, List usernames) throws InvalidUsernameException,
			RBACPermissionDeniedException {
		// Site-wide REMOVE_USER is required even when none of the names are members.
		checkSiteWideGroupPermission(GroupType.CATEGORY_EDIT.REMOVE_USER);
		List removedUsers = new ArrayList();
		GroupDO groupDO = getGroupData(group);
		Iterator i = usernames.iterator();
		while (i.hasNext()) {
			String username = (String) i.next();
			// Every name is resolved, members or not, so an unknown username throws even when it
			// would change nothing.
			UserDO user = userService.getUserData(username, false, false);
			if (isGroupMember(group, username)) {
				UserKey userKey = user.key();
				try {
					GroupMembership groupMembership = grpMRepository.findByGroupMember(group.getId(), userKey.getGuid());
					grpMRepository.remove(groupMembership);
				} catch (NoSuchObjectException e) {
					// A membership row that cannot be found is only logged. The user is still
					// counted as removed and included in the event.
					smLogger.error("group not found : " + group.getId(), e);
				}
				removedUsers.add(user);
			}
		}
		// at least one user was removed
		if (!removedUsers.isEmpty()) {
			// No event is sent when none of the names were members.
			GroupMembershipEvent.notifyRemoveMembers(groupDO, removedUsers);
		}
	}

	/**
	 * Returns a list of members of this group
	 * 
	 * @exception RBACPermissionDeniedException
	 *                User does not have required permission
	 */
	public GroupMemberList getGroupMembers(Group group) throws RBACPermissionDeniedException {
		// Even a read of the member list requires site-wide VIEW permission.
		checkSiteWideGroupPermission(GroupType.CATEGORY_VIEW.VIEW);
		return GroupQuery.executeGroupMembersQuery(group.getId());
	}

	/**
	 * Return a list of members in this group which fulfill a given criteria
	 * @throws RBACPermissionDeniedException
	 */
	public GroupMemberList getGroupMembers(Group group, Filter filter) throws SearchQuerySyntaxException,
			RBACPermissionDeniedException {
		checkSiteWideGroupPermission(GroupType.CATEGORY_VIEW.VIEW);
		return GroupQuery.executeGroupMembersQuery(group.getId(), filter);
	}
	
	/**
	 * Find all the 'project admin' groups for a given project. 
	 * @param projectKey The key for the project.
	 * @return GroupList list of project admin groups.
	 */
	public GroupList getProjectsProjectAdminGroups(ProjectKey projectKey){
		return GroupQuery.executeProjectAdminGroups(projectKey);
	}
	

	/**
	 * Method to retrieve all of the groups that a user is a member of.
	 * 
	 * @param username
	 *            The username for which to list groups
	 * @exception InvalidUsernameException
	 *                Thrown if the argument is null or the empty string
	 */
	public GroupList getUserGroups(String username) throws InvalidUsernameException {
		Query groupQuery = new Query();

		// Groups.
		GroupFields group = new GroupFields();
		FieldElement groupId = groupQuery.addMember(group.id(), "id");
		FieldElement fullName = groupQuery.addMember(group.fullName(), "fullName");
		FieldElement description = groupQuery.addMember(group.description(), "description");

		// Group memberships.
		GroupMembershipFields groupMembership = new GroupMembershipFields();
		FieldElement groupMembershipGroupId = groupQuery.addMember(groupMembership.group().id(), "groupMembershipGroupId");
		FieldElement usernameField = groupQuery.addMember(groupMembership.member().username(), "username");
		// The deleted flag belongs to the group table, not to the membership. Deleted groups drop
		// out even when memberships to them remain.
		FieldElement groupIsDeleted = groupQuery.addMember(group.deleted(), "deleted");

		// Where we want only groups that the user is a member of AND we don't want deleted groups.
		groupQuery.addWhere(new EqualityClause(usernameField, EqualityClause.EQUALS, username));
		groupQuery.addWhere(new EqualityClause(groupIsDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// Join groups to group memberships
		groupQuery.addWhere(new JoinClause(groupId, groupMembershipGroupId));

		groupQuery.addSelect(groupId);
		groupQuery.addSelect(fullName);
		groupQuery.addSelect(description);
		// Results are sorted by full name.
		groupQuery.addOrderByColumn(fullName);

		return (GroupList) groupQuery.execute(new GroupList());
	}

	/**
	 * Method to retrieve all of the groups that a user is a member of that 
	 * fulfill the given criteria
	 * 
	 * @param username
	 *            The username for which to list groups
     * @param filter
     *            The filter to apply to the search criteria
	 * @exception InvalidUsernameException
	 *                Thrown if the argument is null or the empty string
	 * @exception SearchQuerySyntaxException 
	 *                Thrown if the filter argument contains parsing errors     
	 */
	public GroupList getUserGroups(String username, Filter filter) throws InvalidUsernameException, SearchQuerySyntaxException {
		Query groupQuery = new Query();

		// Groups.
		GroupFields group = new GroupFields();
		FieldElement groupId = groupQuery.addMember(group.id(), "id");
		FieldElement fullName = groupQuery.addMember(group.fullName(), "fullName");
		FieldElement description = groupQuery.addMember(group.description(), "description");

		// Group memberships.
		GroupMembershipFields groupMembership = new GroupMembershipFields();
		FieldElement groupMembershipGroupId = groupQuery.addMember(groupMembership.group().id(), "groupMembershipGroupId");
		FieldElement usernameField = groupQuery.addMember(groupMembership.member().username(), "username");
		FieldElement groupIsDeleted = groupQuery.addMember(group.deleted(), "deleted");

		// Where we want only groups that the user is a member of AND we don't want deleted groups.
		groupQuery.addWhere(new EqualityClause(usernameField, EqualityClause.EQUALS, username));
		groupQuery.addWhere(new EqualityClause(groupIsDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// Join groups to group memberships
		groupQuery.addWhere(new JoinClause(groupId, groupMembershipGroupId));

		groupQuery.addSelect(groupId);
		groupQuery.addSelect(fullName);
		groupQuery.addSelect(description);
		groupQuery.addOrderByColumn(fullName);

		// A null filter gives the same result as getUserGroups(username).
		if (filter != null) {
			groupQuery.addFilter(filter);
		}

		return (GroupList) groupQuery.execute(new GroupList());
	}

	/**
	 * Does nothing.
	 */
	public void clearGroupCache() {
	}

	/**
	 * Returns true if no group uses the given fullName, ignoring case.
	 * 
	 * @param fullName
	 * @return true if the fullName is still available
	 */
	public boolean fullNameAvailable(String fullName) {
		Query query = new Query();
		GroupFields groupFields = new GroupFields();
		FieldElement fullNameField = query.addMember(groupFields.fullName(), "full_name");

		FieldElement lowerFullNameField = query.addOperator("LCASE", fullNameField, "lower_fullname");

		// The column is lowercased with LCASE and the argument with toLowerCase, so the match
		// ignores case. "Dev Team" is not available if "dev team" exists. No deleted flag is
		// tested, so a deleted group's name also counts as taken.
		query.addWhere(new EqualityClause(lowerFullNameField, EqualityClause.EQUALS, fullName.toLowerCase()));

		query.addSelect(fullNameField);

		// An empty result means no group, deleted or not, has this name in any letter case.
		List result = query.selectSingle(null);
		return result.size() == 0;
	}

	/**
	 * Helper method to search the database to determine if a group with the
	 * given fullName already exists.
	 * 
	 * @param fullName
	 * @return true if the fullName has already been used by another group
	 */
	private boolean fullNameUsedByAnotherGroup(String fullName, String currentGroupId) {
		Query query = new Query();
		GroupFields groupFields = new GroupFields();

		FieldElement fullNameField = query.addMember(groupFields.fullName(), "full_name");
		FieldElement groupIdField = query.addMember(groupFields.id(), "id");

		FieldElement lowerFullNameField = query.addOperator("LCASE", fullNameField, "lower_fullname");

		// This matches case-insensitively like fullNameAvailable, but also leaves out the group
		// whose id is currentGroupId. Renaming "Dev" to "DEV" is therefore allowed.
		query.addWhere(new EqualityClause(lowerFullNameField, EqualityClause.EQUALS, fullName.toLowerCase()));

		// we want to ignore the group that is being modified
		query.addWhere(new EqualityClause(groupIdField, EqualityClause.NOT_EQUALS, currentGroupId));

		query.addSelect(fullNameField);

		List result = query.selectSingle(null);
		return result.size() > 0;
	}
	
	/**
	 * Method to create a lookup Map for projects to those 
	 * groups that have a role (ie project administrator) for that project.
	 * @return Map keys are ProjectKeys and values are Set of GroupKeys.
	 */
	@SuppressWarnings("unchecked")
	public Map getProjectToGroupLookupMap() {
		Query query = new Query();
		RoleGroupFields groupRoleFields = new RoleGroupFields();
		FieldElement projectId = query.addMember(groupRoleFields.project().id(), "projectId");
		FieldElement groupId = query.addMember(groupRoleFields.group().id(), "groupId");

		// We don't want deleted projects.
		FieldElement projectIsDeleted = query.addMember(groupRoleFields.project().deleted(), "projectDeleted");
		// A row counts only if both the project and the group are not deleted.
		query.addWhere(new EqualityClause(projectIsDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// We don't want deleted groups.
		FieldElement groupIsDeleted = query.addMember(groupRoleFields.group().deleted(), "groupDeleted");
		query.addWhere(new EqualityClause(groupIsDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		
		query.addSelect(projectId);
		query.addSelect(groupId);

		Map<ProjectKey, Set<GroupKey>> lookupMap = new HashMap<ProjectKey, Set<GroupKey>>();
		// Each row is {ProjectKey, GroupKey} in the order selected above. Rows (P1,G1), (P1,G2),
		// (P1,G1) give P1 -> {G1, G2}. Projects with no qualifying rows have no entry, so callers
		// see null from get.
		List results = query.selectMultiple(null);
		for (Object result : results) {
			Object[] resultRow = (Object[]) result;

			// For each result, figure out the project and the group
			ProjectKey projectKey = (ProjectKey) resultRow[0];
			GroupKey groupKey = (GroupKey) resultRow[1];

			// Lookup and update the Map
			Set<GroupKey> groupsForProject = lookupMap.get(projectKey);
			if (groupsForProject == null) {
				groupsForProject = new HashSet<GroupKey>();
				lookupMap.put(projectKey, groupsForProject);
			}
			groupsForProject.add(groupKey);
		}
		return lookupMap;
	}

	/**
	 * Helper method to check that the current user has the specified permission
	 * 
	 * @param operation
	 * @throws RBACPermissionDeniedException
	 */
	private void checkSiteWideGroupPermission(final Operation operation) throws RBACPermissionDeniedException {
		// Permission is checked at the root project path, so the operation must be granted
		// site-wide, not per project.
		boolean hasPermission = accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, operation);
		if (!hasPermission) {
			throw new RBACPermissionDeniedException();
		}
	}
}
