/*
 * Test adapter that stands in for a CVS-based SCM adapter. Instead of calling an SCM server, it
 * records each call on a Mock shared per external system id. It keeps passwords, group members,
 * access lists and access levels in that mock's data maps. initializeAdapter must run before
 * anything else, because it binds the mock that the other methods use; the system id and adapter
 * name are also read back from the mock. Inherited paths that reach the SOAP stub through
 * getSoapStub fail, so methods that would need the stub are overridden here.
 */
package com.jalvinex.sf.server.integration.scm;

import com.galroto.ctf.base.MethodNotImplementedException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.server.integration.scm.cvsadapter.CvsAdapter;
import com.jalvinex.sf.server.integration.scm.soap.MockScmSoapStub;
import com.jalvinex.sf.server.integration.scm.soap.ScmSoapStub;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.Mock;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class for testing.
 */

public class ScmMockAdapter extends CvsAdapter {

    /**
     * ScmAdapterUtil.getScmApiUrl compares against this name, and treats this adapter as a Git
     * adapter only when its MocksSystem parameter equals System.GIT.getSystem().
     */
    public static final String ADAPTER_NAME = "MOCK_SCM";

    /**
     * Set by initializeAdapter from Mock.getMock(systemId), so adapters built for the same system
     * id share their recorded calls and data.
     */
    private Mock mMock;

    /**
     * Data key whose map goes from a group name or a repository guid to a set of usernames.
     */
    private static final String ACCESS_GROUP = "accessGroup";
    /**
     * Data key whose map goes from a RepositoryKey to its Integer access level.
     */
    private static final String ACCESS_LEVEL = "accessLevel";
    /**
     * Data key whose map goes from a username to the password exactly as given.
     */
    private static final String PASSWORD_MAP = "password";

    public enum System {
        DEFAULT, GIT;

        /**
         * The lower-cased constant name, so GIT gives "git", the value matched against the
         * MocksSystem parameter.
         */
        public String getSystem() {
            return name().toLowerCase();
        }
    }

    public Mock getMock() {
        return mMock;
    }

    /**
     * Returns a mock stub, but getSoapStub below neither uses it nor stops throwing.
     */
    public ScmSoapStub createSoapStub(String externalSystemHostname, int externalSystemPort) throws ExternalSystemInvalidException {
        return new MockScmSoapStub();
    }

    public void initializeAdapter(ExternalSystemKey systemId, String adapterName, String adapterCategory, NamedValues params)
        throws ExternalSystemInvalidException {

        // Settings are copied before the mock is looked up; a null params throws
        // NullPointerException here.
        setRepositoryRoot(params.get("RepositoryRootPath"));
        setViewerUrl(params.get("ScmViewerUrl"));
        setAdapterCategory(adapterCategory);
        setAdapterName(adapterName);
        setSystemId(systemId);

        // Find the mock for this object - everytime the state
        // is loaded these methods are called.  This ensures that
        // the state is the same for the proxy object and the
        // real object.
        mMock = Mock.getMock(systemId);
        try {
            // The flag is set before synchronizing, so the sync runs once per mock, and any later
            // call, even one made while the sync runs, skips it.
            if (!mMock.isInitialized()) {
                mMock.setInitialized(true);
                ScmService scm = ServiceUtil.getScmService();
                scm.synchronizeExternalSystem(systemId, new UserSessionKey[0]);
            }
        } catch (NoSuchObjectException e) {
            // A missing system becomes an unchecked SfSystemException, since the method declares
            // only ExternalSystemInvalidException.
            throw new SfSystemException(e);
        }
        mMock.callOccurred("initialize");

        // These are kept in the data map so that they will be recreated as a part of load and
        // there will be no diff as a part of verify.
        mMock.setExpectedResult("getSystemId", systemId);
        mMock.setExpectedResult("getAdapterType", adapterName);
    }

    public ExternalSystemKey getSystemId() {
        // Read from the mock rather than from a field, so it returns what the last
        // initializeAdapter for this system id stored; before initializeAdapter, mMock is null and
        // this throws.
        return (ExternalSystemKey)mMock.getExpectedResult("getSystemId");
    }

    public String getAdapterName() {
        return (String) mMock.getExpectedResult("getAdapterType");
    }

    public void setupRepository(String repositoryName, String repositoryId, String repoRootPath) {
        mMock.callOccurred("setupRepository");
    }

    public String createRepository(String systemId, RepositoryKey repositoryId, String repositoryName, String repositoryPath) throws ObjectAlreadyExistsException {
        mMock.callOccurred("createRepository");
        return repositoryPath;
    }

    public void setupRepository(String repositoryId, String repoRootPath) {
        mMock.callOccurred("setupRepository");
    }

    public void setPassword(String username, String password, String crypt) {
        // The map is created on first use. The crypt argument is ignored, and a new password
        // replaces any earlier one for the same username.
        Map map = (Map)mMock.getData(PASSWORD_MAP);
        if ( map == null ) {
            map = new HashMap();
            mMock.setData(PASSWORD_MAP, map);
        }
        map.put(username, password);
        mMock.callOccurred("setPassword");
    }

    public String getPassword(String username) {
        Map map = (Map)mMock.getData(PASSWORD_MAP);
        // Returns null for an unknown user or when no password has been set yet.
        if ( map == null || !map.containsKey(username) ) {
            return null;
        }
        return (String)map.get(username);
    }

    @Override
    public void setUsersStatus(String[] usernames, String[] statuses) {
        mMock.callOccurred("setUsersStatus");
    }

    @Override
    public void createAuthorizedKeysFile(String username, String path) {
        mMock.callOccurred("setAuthorizedKeysFile");
    }

    public String getScmViewerUrl(String repositoryGuid, String repositoryPath, String externalSystemGuid, boolean external) {
        mMock.callOccurred("getScmViewerUrl");
        // Records both this call and getBaseScmViewerUrl, and returns the base viewer URL whatever
        // the arguments are.
        return getBaseScmViewerUrl();
    }

    public void verifyExternalSystem() throws ExternalSystemInvalidException {
        mMock.callOccurred("verifyExternalSystem");
    }

    public void initializeExternalSystem()  throws ExternalSystemInvalidException {
        mMock.callOccurred("initializeExternalSystem");
    }

    public void deleteExternalSystem() {
        mMock.callOccurred("deleteExternalSystem");
    }

    protected String getBaseScmViewerUrl() {
        mMock.callOccurred("getBaseScmViewerUrl");
        return super.getBaseScmViewerUrl();
    }

    protected String getRepositoryRoot() {
        mMock.callOccurred("getRepositoryRoot");
        return super.getRepositoryRoot();
    }

    public void addUsersToAccessGroup(String[] usernames, String group) {
        mMock.callOccurred("addUsersToAccessGroup");
        Map map = (Map)mMock.getData(ACCESS_GROUP);
        if ( map == null ) {
            map = new HashMap();
            mMock.setData(ACCESS_GROUP, map);
        }
        // The group is a set, so adding a name already present has no effect. Names are stored in
        // their original case; only listGroupMembers lower-cases them.
        Set users = (Set)map.get(group);
        if ( users == null ) {
            users = new HashSet();
        }
        users.addAll(Arrays.asList(usernames));
        map.put(group, users);
    }

    public String[] listGroupMembers(String group) {
        Map map = (Map)mMock.getData(ACCESS_GROUP);
        if ( map == null || !map.containsKey(group) ) {
            return new String[0];
        }

        Set users = (Set)map.get(group);
        // The order follows the HashSet, so callers cannot rely on it.
        String userArray[] = new String[users.size()];
        int count = 0;
        for ( Iterator iter = users.iterator(); iter.hasNext(); ) {
            String username = (String)iter.next();
            // this is here because CVS changes the case of the params - this makes sure we have the cvs behavior
            userArray[count++] = username.toLowerCase();
        }
        return userArray;
    }

    public void removeUsersFromAccessGroup(String[] usernames, String group) {
        mMock.callOccurred("removeUserFromAccessGroup");
        Map map = (Map)mMock.getData(ACCESS_GROUP);
        if ( map == null ) {
            map = new HashMap();
            mMock.setData(ACCESS_GROUP, map);
        }
        Set users = (Set)map.get(group);
        if ( users == null ) {
            users = new HashSet();
        }
        // Removal matches names case-sensitively, so "Alice" does not remove a stored "alice". A
        // group that was never created is stored as an empty set.
        users.removeAll(Arrays.asList(usernames));
        map.put(group, users);
    }

    public void setAccessList(String[] userNames, RepositoryKey repKey) {
        mMock.callOccurred("setAccessList");
        Map map = (Map)mMock.getData(ACCESS_GROUP);
        if ( map == null ) {
            map = new HashMap();
            mMock.setData(ACCESS_GROUP, map);
        }
        // The new list replaces any previous one and goes into the same map as the access groups,
        // keyed by repository guid, so listGroupMembers(guid) returns it lower-cased.
        Set users = new HashSet();
        users.addAll(Arrays.asList(userNames));

        Set existingUsers = (Set)map.get(repKey.getGuid());
        Set newUsers = new HashSet(users);
        if ( existingUsers != null ) {
            newUsers.removeAll(existingUsers);
        }

        map.put(repKey.getGuid(), users);
    }

    /**
     * The lookup uses the RepositoryKey itself, and repGuid is not read. Returns -1 when no level
     * was set for that key.
     */
    public Integer getAccessLevel(RepositoryKey repKey, String repGuid) {
        mMock.callOccurred("getAccessLevel");
        Map map = (Map)mMock.getData(ACCESS_LEVEL);
        if ( map == null || !map.containsKey(repKey) ) {
            return new Integer(-1);
        }
        // member and authenticated levels are reported back as none and all - see setRepositoryAccessLevel below
        Integer accessLevel = (Integer)map.get(repKey);
        // Example: after setRepositoryAccessLevel stores DEFAULT_USER_CLASS_MEMBER, this returns
        // DEFAULT_USER_CLASS_NONE. Any other level comes back unchanged.
        if ( accessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_MEMBER) ) {
            accessLevel = RBACConstants.DEFAULT_USER_CLASS_NONE;
        } else if ( accessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED) ) {
            accessLevel = RBACConstants.DEFAULT_USER_CLASS_ALL;
        }
        return accessLevel;
    }

    /**
     * Set the access level for the users on the repository.
     */
    public void setRepositoryAccessLevel(String repositoryRoot, RepositoryKey repositoryId, Integer accessLevel) {
        mMock.callOccurred("setRepositoryAccessLevel");
        Map map = (Map) mMock.getData(ACCESS_LEVEL);
        if ( map == null ) {
            map = new HashMap();
            mMock.setData(ACCESS_LEVEL, map);
        }
        // Replaces any level already stored for this key; repositoryRoot is not used.
        map.put(repositoryId, accessLevel);
    }

    /**
     * This is a callback from SourceForge when creating a new user.
     */
    public void createUserOnExternalSystem(String username) {
        mMock.callOccurred("createUserOnExternalSystem");
        try {
            ScmService scmService = ServiceUtil.getScmService();
            // Uses the system id read back from the mock and an empty session array; an invalid
            // username becomes an unchecked SfSystemException.
            scmService.sendSyncPasswordMail(getSystemId(), new String[] { username }, new UserSessionKey[0]);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }

    public void deactivateRepository(RepositoryKey repositoryId) {
        mMock.callOccurred("deactivateRepository");
    }

    public void handleRepositoryEvent(FolderEvent event) {
        mMock.callOccurred("handleRepositoryEvent");
    }

    public void handleRoleGroupEvent(RoleGroupEvent event) {
        mMock.callOccurred("handleRoleGroupEvent");
    }

    public void handleRoleOperationEvent(RoleOperationEvent event) {
        mMock.callOccurred("handleRoleOperationEvent");
    }

    public void handleRoleUpdateEvent(RoleEvent event) {
        mMock.callOccurred("handleRoleUpdateEvent");
    }

    public void handleRoleDeleteEvent(RoleEvent event) {
        mMock.callOccurred("handleRoleDeleteEvent");
    }

    protected ScmSoapStub getSoapStub() {
        // Any inherited method that reaches the stub throws this instead of contacting a server.
        throw new MethodNotImplementedException("Need to override methods in ScmMockAdapter so that they do not call out to a stub");
    }

    public String getRepositoryPath(String repositoryId) {
        // The id is returned unchanged as the path.
        return repositoryId;
    }

    /**
     * Group events are only recorded, not handled.
     */
    public void handleGroupMembershipEvent(GroupMembershipEvent event) throws ScmLimitationException {
        mMock.callOccurred("handleGroupMembershipEvent");
    }

    public void handleGroupEvent(GroupEvent event) throws ScmLimitationException {
        mMock.callOccurred("handleGroupEvent");
    }

}
