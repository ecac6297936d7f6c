/*
 * Exposes group management as a singleton EJB with local and remote views, forwarding most calls
 * to GroupHelperBean. Membership calls first resolve a GroupKey to a Group entity through
 * getGroupLocal and hand that entity to the helper. Name and key lookups also go to the helper,
 * except getGroupFullName, which reads GroupRepository directly. start sets the service up inside
 * a system user transaction: it makes sure the "All Users" group exists with the "system" user in
 * it, then registers a GroupEventListener with the EventService. With bean-managed concurrency the
 * container does not serialize calls, so methods may run in parallel.
 */
package com.galroto.ctf.group.service.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.group.ejb.impl.GroupHelperBean;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.group.repository.GroupRepository;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.group.service.GroupServiceRemote;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.apps.sfmain.group.GroupEventListener;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.group.GroupMemberListFilter;
import com.jalvinex.sf.server.services.group.IlLegalGroupMemberAddException;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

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

@Profiled
@Singleton
@Local(GroupService.class)
@Remote(GroupServiceRemote.class)
@DependsOn("events-impl.jar#EventServiceImpl")
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement (ConcurrencyManagementType.BEAN)
public class GroupServiceImpl extends Service implements GroupService {

  @Inject
  private GroupRepository grpRepository;
  @Inject
  private GroupHelperBean groupHelper;
  @EJB
  private AuthenticationService authenticationService;
  @EJB
  private EventService eventService;
  @Inject
  private Logger smLogger;
  
  // Null until start has run; start replaces it with a new listener each time it runs.
  private GroupEventListener   mEventListener = null;

  // The class-level SessionInterceptor does not wrap this call; serviceInfo is not read, and all
  // work happens in the private start.
  @ExcludeClassInterceptors
  public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
    start();
  }
  
  private void start() throws SfApplicationException {
    if (smLogger.isDebugEnabled()) {
      smLogger.debug("Starting Group Service...");
    }
    
    // createSystemUserTransaction reports whether it opened a new context; only then does the
    // finally block clear it, so a context set up by a caller survives this call.
    boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
    try {
      // The system group is set up before the listener is registered; if that throws, no listener
      // is registered and the context is still cleared in finally.
      createSystemGroup();

      mEventListener = new GroupEventListener();
      // The listener's own filter decides which events it receives.
      eventService.registerEventListener(mEventListener, mEventListener.getEventFilter());
    } finally {
      if (isNewTransactionContext) {
        TransactionUtil.clearTransactionContext();
      }
    }
    
    if (smLogger.isDebugEnabled()) {
      smLogger.debug("Started Group Service.");
    }
  }

  public Group getGroupHandle(String fullName, UserSessionKey... sessionKey)
      throws InvalidGroupnameException {
    return groupHelper.getGroupHandle(fullName);
  }

  @Override
  public Group getGroupHandle(GroupKey groupKey, UserSessionKey... sessionKey)
      throws NoSuchObjectException {
    return groupHelper.getGroupHandle(groupKey);
  }

  public String getGroupFullName(GroupKey groupId, UserSessionKey... sessionKey)
      throws NoSuchObjectException {
    // Unlike the other lookups, this reads the repository directly by the key's guid instead of
    // going through groupHelper.
    Group group = grpRepository.findById(groupId.getGuid());
    return group.getFullName();
  }

  public GroupKey getGroupKey(Group group, UserSessionKey... sessionKey) {
    // Builds the key from the entity's id with no lookup.
    return new GroupKey(group.getId());
  }

  @Override
  public GroupKey getGroupKey(String fullName, UserSessionKey... sessionKey)
      throws InvalidGroupnameException {
    // Resolves the name through the helper and wraps the found group's id in a new GroupKey.
    return new GroupKey(groupHelper.getGroupHandle(fullName).getId());
  }

  public GroupDO getGroupData(String fullName, UserSessionKey... sessionKey)
      throws InvalidGroupnameException {
    return groupHelper.getGroupData(fullName);
  }

  public GroupDO getGroupData(Group group, UserSessionKey... sessionKey) {
    return groupHelper.getGroupData(group);
  }

  @Override
  public GroupDO getGroupData(GroupKey groupId, UserSessionKey... sessionKey)
      throws NoSuchObjectException {
    return groupHelper.getGroupData(groupId);
  }

  public void setGroupData(GroupDO groupDO, UserSessionKey... sessionKey)
      throws VersionMismatchException, InvalidGroupnameException, NameAlreadyExistsException,
      RBACPermissionDeniedException, NoSuchObjectException {
    groupHelper.setGroupData(groupDO);
  }

  public GroupDO createGroup(String fullName, String description, UserSessionKey... sessionKey)
      throws InvalidGroupnameException, NameAlreadyExistsException, RBACPermissionDeniedException {
    return groupHelper.createGroup(fullName, description);
  }

  public void deleteGroup(GroupKey groupId, UserSessionKey... sessionKey)
      throws NoSuchObjectException, RBACPermissionDeniedException, IllegalUserModificationException {
    groupHelper.deleteGroup(groupId);
  }

  public GroupList listGroups(Filter filter, UserSessionKey... sessionKey)
      throws SearchQuerySyntaxException {
    return groupHelper.listGroups(filter);
  }

  public boolean isGroupMember(GroupKey groupId, String username, UserSessionKey... sessionKey)
      throws NoSuchObjectException, InvalidUsernameException {
    // The member operations below resolve the key to a Group with getGroupLocal first, so the
    // helper receives an entity rather than a key.
    return groupHelper.isGroupMember(getGroupLocal(groupId), username);
  }

  public boolean isGroupMember(GroupKey groupId, UserKey userKey, UserSessionKey... sessionKey)
      throws NoSuchObjectException {
    return groupHelper.isGroupMember(getGroupLocal(groupId), userKey);
  }

  public void addGroupMember(GroupKey groupId, String username, UserSessionKey... sessionKey)
      throws NoSuchObjectException, InvalidUsernameException, RBACPermissionDeniedException,
      IlLegalGroupMemberAddException {
    groupHelper.addGroupMember(getGroupLocal(groupId), username);
  }

  public void addGroupMembers(GroupKey groupId, List usernames, UserSessionKey... sessionKey)
      throws NoSuchObjectException, InvalidUsernameException, RBACPermissionDeniedException,
      IlLegalGroupMemberAddException {
    groupHelper.addGroupMembers(getGroupLocal(groupId), usernames);

  }

  public void removeGroupMember(GroupKey groupId, String username, UserSessionKey... sessionKey)
      throws NoSuchObjectException, InvalidUsernameException, RBACPermissionDeniedException {
    groupHelper.removeGroupMember(getGroupLocal(groupId), username);
  }

  public void removeGroupMembers(GroupKey groupId, List usernames, UserSessionKey... sessionKey)
      throws NoSuchObjectException, InvalidUsernameException, RBACPermissionDeniedException {
    groupHelper.removeGroupMembers(getGroupLocal(groupId), usernames);
  }

  @Override
  public void removeUserFromAllGroups(String username, UserSessionKey... sessionKey)
      throws InvalidUsernameException, RBACPermissionDeniedException {
    // Works by username alone, so no group key is resolved first.
    groupHelper.removeUserFromAllGroups(username);
  }

  @Override
  public GroupMemberList getActiveGroupMembers(GroupKey groupId, UserSessionKey... sessionKey)
      throws NoSuchObjectException, RBACPermissionDeniedException {
    // Limits results to members whose status equals ACTIVE; this filter is fixed, so a
    // SearchQuerySyntaxException from it is wrapped as SfSystemException instead of being
    // declared.
    Filter activeFilter =
        StringFilter.newEqualsFilter(GroupMemberListFilter.STATUS, UserStatus.ACTIVE.getValue());
    try {
      return groupHelper.getGroupMembers(getGroupLocal(groupId), activeFilter);
    } catch (SearchQuerySyntaxException e) {
      throw new SfSystemException(e);
    }
  }

  public GroupMemberList getActiveGroupMembers(GroupKey groupId, Filter filter,
      UserSessionKey... sessionKey) throws SearchQuerySyntaxException, NoSuchObjectException,
      RBACPermissionDeniedException {
    Filter activeFilter =
        StringFilter.newEqualsFilter(GroupMemberListFilter.STATUS, UserStatus.ACTIVE.getValue());
    // AND-combines the caller's filter with the status filter, so results can only narrow the
    // active set; for example, a filter matching five members of whom three are active returns
    // those three.
    FilterAndCombiner combiner = new FilterAndCombiner(new Filter[] {filter, activeFilter});
    return groupHelper.getGroupMembers(getGroupLocal(groupId), combiner);
  }

  public GroupMemberList getGroupMembers(GroupKey groupId, UserSessionKey... sessionKey)
      throws NoSuchObjectException, RBACPermissionDeniedException {
    return groupHelper.getGroupMembers(getGroupLocal(groupId));
  }

  public GroupMemberList getGroupMembers(GroupKey groupId, Filter filter,
      UserSessionKey... sessionKey) throws SearchQuerySyntaxException, NoSuchObjectException,
      RBACPermissionDeniedException {
    return groupHelper.getGroupMembers(getGroupLocal(groupId), filter);
  }

  @Override
  public GroupList getUserGroups(String username, UserSessionKey... sessionKey)
      throws InvalidUsernameException {
    return groupHelper.getUserGroups(username);
  }

  public GroupList getUserGroups(String username, Filter filter, UserSessionKey... sessionKey)
      throws InvalidUsernameException, SearchQuerySyntaxException {
    return groupHelper.getUserGroups(username, filter);
  }

  public boolean groupAvailable(String fullName, UserSessionKey... sessionKey) {
    return groupHelper.fullNameAvailable(fullName);
  }

  public Map getProjectToGroupLookupMap(UserSessionKey... sessionKey) {
    return groupHelper.getProjectToGroupLookupMap();
  }

  public GroupList getMemberGroupsWithAdminPermission(ProjectKey projectKey,
      UserSessionKey... sessionKey) {

    // Delegates to the helper's project-admin group lookup for the given project.
    return groupHelper.getProjectsProjectAdminGroups(projectKey);
  }

  // Turns a key into the Group entity through the helper; the membership methods in this class
  // call it before delegating.
  private Group getGroupLocal(GroupKey groupKey, UserSessionKey... sessionKey)
      throws NoSuchObjectException {
    return groupHelper.getGroup(groupKey);
  }

  public void clearGroupCache(UserSessionKey... sessionKey) {
    groupHelper.clearGroupCache();
  }
  
  private void createSystemGroup() throws IlLegalGroupMemberAddException {
    
    // Saves the current bypass flag so the finally block can put it back; bypassing stays on while
    // the system group is set up.
    boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
    try {
      MonitoringEventFilter.setBypassingMonitoring(true);
      // Creation and the member add run only when no group named "All Users" exists, so repeated
      // starts neither duplicate the group nor re-add the system user.
      if (!groupHelper.groupExists("All Users")) {

        GroupDO groupDO =
            groupHelper.createGroup("All Users",
                "User group representing all users present in the system.");
        // createGroup returns a data object, but addGroupMember needs the entity, so the group is
        // fetched again by its new key.
        Group groupMemberLocal = groupHelper.getGroup(groupDO.key());

        // Adding system user to group.
        groupHelper.addGroupMember(groupMemberLocal, "system");
      }
    } catch (NameAlreadyExistsException e) {
      // Each checked failure is rethrown as SfSystemException, which this method does not declare
      // and which must therefore be unchecked; start then fails with it.
      throw new SfSystemException(e);
    } catch (RBACPermissionDeniedException e) {
      throw new SfSystemException(e);
    } catch (InvalidGroupnameException e) {
      throw new SfSystemException(e);
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    } catch (InvalidUsernameException e) {
      throw new SfSystemException(e);
    } finally {
      // Restores the earlier value rather than false, so a bypass set by an outer caller stays in
      // effect even if setup threw.
      MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
    }

  }
}
