/*
 * Declares the local view of the group bean. It covers a start hook, and conversion between a
 * group's full name, GroupKey, Group entity and GroupDO. It also covers creating, updating and
 * deleting groups, changing membership by username, and listing members and groups, with
 * clearGroupCache alongside. Every method except start ends in optional UserSessionKey varargs.
 */
package com.galroto.ctf.group.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.group.model.Group;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.group.IlLegalGroupMemberAddException;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

/**
 * Local business interface of the GroupServiceImpl session bean.
 */
public interface GroupService {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * A group can be named by full name or by GroupKey. The name-based overloads declare
     * InvalidGroupnameException and the key-based ones NoSuchObjectException.
     */
    Group getGroupHandle(String fullName, UserSessionKey... sessionKey) throws InvalidGroupnameException;

    Group getGroupHandle(GroupKey groupKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    String getGroupFullName(GroupKey groupId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * The overloads that take a Group entity declare no checked exception.
     */
    GroupKey getGroupKey(Group group, UserSessionKey... sessionKey);

    GroupKey getGroupKey(String fullName, UserSessionKey... sessionKey) throws InvalidGroupnameException;

    GroupDO getGroupData(String fullName, UserSessionKey... sessionKey) throws InvalidGroupnameException;

    GroupDO getGroupData(Group group, UserSessionKey... sessionKey);

    GroupDO getGroupData(GroupKey groupId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Declares VersionMismatchException, plus NameAlreadyExistsException as createGroup does.
     */
    void setGroupData(GroupDO groupDO, UserSessionKey... sessionKey) throws VersionMismatchException,
            InvalidGroupnameException, NameAlreadyExistsException, RBACPermissionDeniedException, NoSuchObjectException;

    GroupDO createGroup(String fullName, String description, UserSessionKey... sessionKey)
            throws InvalidGroupnameException, NameAlreadyExistsException, RBACPermissionDeniedException;

    /**
     * Declares IllegalUserModificationException, which no other method here declares.
     */
    void deleteGroup(GroupKey groupId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, IllegalUserModificationException;

    GroupList listGroups(Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * Membership checks accept a username or a UserKey; only the username form declares
     * InvalidUsernameException.
     */
    boolean isGroupMember(GroupKey groupId, String username, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidUsernameException;

    boolean isGroupMember(GroupKey groupId, UserKey userKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * The plural forms take a raw List of usernames. Adding declares
     * IlLegalGroupMemberAddException, which removal does not.
     */
    void addGroupMember(GroupKey groupId, String username, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidUsernameException, RBACPermissionDeniedException, IlLegalGroupMemberAddException;

    void addGroupMembers(GroupKey groupId, List usernames, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidUsernameException, RBACPermissionDeniedException, IlLegalGroupMemberAddException;

    void removeGroupMember(GroupKey groupId, String username, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidUsernameException, RBACPermissionDeniedException;

    void removeGroupMembers(GroupKey groupId, List usernames, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidUsernameException, RBACPermissionDeniedException;

    /**
     * Takes no group key and declares no NoSuchObjectException.
     */
    void removeUserFromAllGroups(String username, UserSessionKey... sessionKey) throws InvalidUsernameException,
            RBACPermissionDeniedException;

    /**
     * getActiveGroupMembers and getGroupMembers share parameters and exceptions; their Filter
     * overloads add SearchQuerySyntaxException.
     */
    GroupMemberList getActiveGroupMembers(GroupKey groupId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException;

    GroupMemberList getActiveGroupMembers(GroupKey groupId, Filter filter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException;

    GroupMemberList getGroupMembers(GroupKey groupId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException;

    GroupMemberList getGroupMembers(GroupKey groupId, Filter filter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Lists by username rather than by key; the Filter overload adds SearchQuerySyntaxException.
     */
    GroupList getUserGroups(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    GroupList getUserGroups(String username, Filter filter, UserSessionKey... sessionKey)
            throws InvalidUsernameException, SearchQuerySyntaxException;

    /**
     * Returns a boolean and declares no exception, unlike the name-based lookups that declare
     * InvalidGroupnameException.
     */
    boolean groupAvailable(String fullName, UserSessionKey... sessionKey);

    /**
     * Returns a raw Map, so its entry types are not checked at compile time.
     */
    Map getProjectToGroupLookupMap(UserSessionKey... sessionKey);

    GroupList getMemberGroupsWithAdminPermission(ProjectKey projectKey, UserSessionKey... sessionKey);

    /**
     * Declares no checked exception.
     */
    void clearGroupCache(UserSessionKey... sessionKey);
}
