/*
 * Turns user-account changes and repository deletions on an SCM system into approval requests,
 * reconciling each with the pending requests of the same type for the same system. Static
 * factories fix the adapter, action, username and either a repository list or a repository key.
 * The inherited createNewRequest then asks getMergeAction about each pending request and deletes
 * the ones it supersedes. Unless the request was cancelled, it fills the attributes through
 * addAttributesForNewRequest, mails the SCM admins and creates the new request. Building the
 * access list also rewrites pending repository requests, so the user is no longer marked for
 * revocation on repositories being granted.
 */
package com.jalvinex.sf.server.services.integration;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.integration.scm.UnmanagedScmAdapter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemType;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * External System Request management.  This class handles the difference between
 * the current repository state and what has been requested.
 *
 */

public class ScmSystemRequest extends ScmRequest {

    /**
     * Each request type string is the entity type string plus a suffix. The same value filters
     * pending requests in pendingRequests, so a system-access request only meets other
     * system-access requests and a delete only meets other deletes.
     */
    public static final String EXTERNAL_SYSTEM_REQUEST_TYPE = ExternalSystemType.getType().getTypeString() + ".ACCESS";
    public static final String REPOSITORY_DELETE_REQUEST_TYPE = RepositoryType.getType().getTypeString() + ".DELETE";

    /**
     * These attribute names are stored in each request's NamedValues. getMergeAction reads
     * KEY_USERNAME, KEY_SYSTEM_ACTION and KEY_REPOSITORY_ID back from older pending requests, so
     * renaming one stops matches against requests already stored.
     */
    public static final String KEY_SYSTEM_ACTION = "systemAction";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_REPOSITORY_ID = "repositoryId";

    public static final String KEY_UPDATED_USER_ACCESS = "updatedUserAccess";

    /**
     * Action values for system requests.
     */
    public static final String ACTION_CREATE_USER = "create";
    public static final String ACTION_DELETE_USER = "delete";
    public static final String ACTION_DISABLE_USER = "disable";
    public static final String ACTION_ENABLE_USER = "enable";
    public static final String ACTION_UPDATE_USER = "update";
    /**
     * Only this action makes getRepositoryListString describe a single repository, as its path
     * followed by its GUID in parentheses, instead of a list of GUIDs.
     */
    public static final String ACTION_DELETE_REPOSITORY = "deleteRepository";

    private String mRequestActionKey;
    private String mUsername;
    private RepositoryList mRepositoryList;
    private RepositoryKey mRepositoryId;
    /**
     * Chooses the rules in getMergeAction: the repository-delete type compares repository keys,
     * and every other type compares usernames.
     */
    private String mRequestType;

    /**
     * Used for delete and disable requests, which carry no repository list, so their
     * updatedUserAccess attribute comes out as an empty string.
     */
    private ScmSystemRequest(
            UnmanagedScmAdapter adapter,
            String actionKey,
            String username) {
        setAdapter(adapter);
        mUsername = username;
        mRequestActionKey = actionKey;
        mRequestType = EXTERNAL_SYSTEM_REQUEST_TYPE;
    }

    /**
     * Used for create, enable and update requests; the repository list becomes the comma-separated
     * GUID string in the updatedUserAccess attribute.
     */
    private ScmSystemRequest(
            UnmanagedScmAdapter adapter,
            String actionKey,
            String username,
            RepositoryList repositoryList) {
        setAdapter(adapter);
        mUsername = username;
        mRepositoryList = repositoryList;
        mRequestActionKey = actionKey;
        mRequestType = EXTERNAL_SYSTEM_REQUEST_TYPE;
    }

    private ScmSystemRequest(
            ScmAdapter adapter,
            String actionKey,
            String username,
            RepositoryKey repositoryId) {
        setAdapter(adapter);
        mUsername = username;
        mRepositoryId = repositoryId;
        mRequestActionKey = actionKey;
        mRequestType = EXTERNAL_SYSTEM_REQUEST_TYPE;
    }

    /**
     * This is the only form that takes the request type; createDeleteRepositoryRequest uses it to
     * file under the repository delete type.
     */
    private ScmSystemRequest(
            ScmAdapter adapter,
            String requestType,
            String actionKey,
            String username,
            RepositoryKey repositoryId) {
        setAdapter(adapter);
        mUsername = username;
        mRepositoryId = repositoryId;
        mRequestActionKey = actionKey;
        mRequestType = requestType;
    }

    @Override
    protected String getRequestType() {
        return mRequestType;
    }

    @Override
    protected void addAttributesForNewRequest() {
        // The parent call adds the system id and title, and later pendingRequests lookups match on
        // that system id.
        super.addAttributesForNewRequest();
        setRequestAttribute(KEY_USERNAME, mUsername);
        setRequestAttribute(KEY_SYSTEM_ACTION, mRequestActionKey);
        // Computing this value has side effects: for a non-empty repository list it rewrites
        // pending repository requests that revoke this user's access.
        setRequestAttribute(KEY_UPDATED_USER_ACCESS, getRepositoryListString());
        // Only requests built with a repository key store it, which lets a later delete of the
        // same repository find and replace this request.
        if (mRepositoryId != null) {
            this.setRequestAttribute(KEY_REPOSITORY_ID, mRepositoryId.getGuid());
        }
    }

    @Override
    protected int getMergeAction(NamedValues requestAttributes) {

        String username = requestAttributes.get(KEY_USERNAME);

        // For repository deletes the username does not matter. A pending delete of the same
        // repository GUID is removed and replaced, and any other is left alone. A null
        // mRepositoryId makes every pending delete IGNORE.
        if (mRequestType.equals(REPOSITORY_DELETE_REQUEST_TYPE)) {
            if (mRepositoryId != null
                && mRepositoryId.getGuid().equals(requestAttributes.get(KEY_REPOSITORY_ID))) {
                return DELETE;
            }
            else {
                return IGNORE;
            }
        }

        // Example: a pending request for bob with action create, followed by a new delete request
        // for bob, returns REQUESTS_CANCEL. The parent then removes the old request and skips
        // creating the new one, unless a later pending request for bob is deleted after it. For
        // bob with any other pair of actions, the old request is deleted and the new one is
        // created. Requests for other users, or any request when mUsername is null, are ignored.
        if (mUsername != null && mUsername.equals(username)) {
            if (ACTION_CREATE_USER.equals(requestAttributes.get(KEY_SYSTEM_ACTION))
                && ACTION_DELETE_USER.equals(mRequestActionKey)) {
                // Request is to delete a user where the old request was to create.
                return REQUESTS_CANCEL;
            }
            return DELETE;
        }
        else {
            return IGNORE;
        }
    }

    @Override
    protected void mergeRequestData(NamedValues requestAttributes) {
        // Adopts the old request's attributes as this request's own. The parent then sees non-null
        // attributes, skips addAttributesForNewRequest and the admin email, and creates the
        // request from the merged data. Username and action are then overwritten with the new
        // values.
        setRequestAttributes(requestAttributes);

        setRequestAttribute(KEY_USERNAME, mUsername);
        setRequestAttribute(KEY_SYSTEM_ACTION, mRequestActionKey);

        // For create and enable actions the access list is recomputed from the new repository
        // list, with the same side effects on pending repository requests as in
        // getRepositoryListString.
        if (ACTION_CREATE_USER.equals(mRequestActionKey)) {
            setRequestAttribute(KEY_UPDATED_USER_ACCESS, getRepositoryListString());
        }
        else if (ACTION_ENABLE_USER.equals(mRequestActionKey)) {
            setRequestAttribute(KEY_UPDATED_USER_ACCESS, getRepositoryListString());
        }
        else if (KEY_UPDATED_USER_ACCESS.equals(mRequestActionKey)) {
            setRequestAttribute(KEY_UPDATED_USER_ACCESS, getRepositoryListString());
        }
    }

    @Override
    protected void sendRequestEmail() {
        IntegrationService integrationService = ServiceUtil.getIntegrationService();
        MessagingService messagingService = ServiceUtil.getMessagingService();

        Map context = new HashMap();

        try {
            // Send an email to Repository Admins that a new request has been made.
            ExternalSystemDO systemData =
                    integrationService.getExternalSystemData(getAdapter().getSystemId());
            context.put("systemId", systemData.getId().getGuid());
            context.put("systemTitle", systemData.getTitle());
            // Boolean.TRUE.equals treats a null isManaged result as unmanaged, so the managed key
            // is always set for the template.
            if (Boolean.TRUE.equals(getAdapter().isManaged())) {
                context.put("managed", "managed");
            }
            else {
                context.put("managed", "unmanaged");
            }
            // The recipients are the SCM integration admins returned by the SCM service.
            UserDO[] admins = ServiceUtil.getScmService().getIntegrationScmAdmins();

            // A disabled template raises TemplateDisabledException, which is swallowed, so the
            // request is still created without any mail.
            messagingService.sendSystemEmail(admins, "scm_system_request_create", context);
        }
        catch (NoSuchObjectException noe) {
            // Missing external system data is rethrown unchecked, which aborts the parent's
            // createNewRequest before createRequest runs.
            throw new SfSystemException(noe);
        }
        catch (TemplateDisabledException tde) {
            // Do nothing.
        }
    }

    /**
     * Builds the updatedUserAccess value. For deleteRepository it is "path (guid)". Otherwise it
     * is the GUIDs of mRepositoryList joined by commas, for example rows g1 and g2 give "g1,g2".
     * When the list is null or empty it is an empty string.
     */
    private String getRepositoryListString() {
        StringBuffer reposListString = new StringBuffer();

        if (ACTION_DELETE_REPOSITORY.equals(mRequestActionKey)) {
            ScmService scmService = ServiceUtil.getScmService();
            RepositoryDO repositoryDO = null;
            try {
                // An unknown repository key is rethrown unchecked rather than producing a partial
                // string.
                repositoryDO = scmService.getRepositoryData(mRepositoryId);
            }
            catch (NoSuchObjectException noe) {
                throw new SfSystemException(noe);
            }
            return repositoryDO.getRepositoryPath() + " (" + mRepositoryId.getGuid() + ")";
        }

        // The new list should have the new user removed from any existing pending request.
        RequestApprovalService requestService = ServiceUtil.getRequestApprovalService();
        // Pending repository requests are fetched across all systems, without filtering by this
        // adapter, and are fetched even when the list below turns out to be empty.
        Collection pendingRequests = requestService.listRequests(
                ScmRepositoryRequest.REPOSITORY_REQUEST_TYPE, "Pending");

        if (mRepositoryList != null && mRepositoryList.size() > 0) {
            // Remove username from any pending requests.
            Map revokeRequests = new HashMap();
            for (Iterator iterator = pendingRequests.iterator(); iterator.hasNext();) {
                RequestDO request = (RequestDO) iterator.next();
                NamedValues requestData = request.getRequestData();

                String requestRepositoryId = requestData.get("repositoryId");
                String requestRepositoryPath = requestData.get("Repository");

                // Example: a pending revokeAccess of "alice,bob,carol" with mUsername bob becomes
                // "alice,carol". Because it changed, the request is indexed by its repositoryId,
                // or by its Repository path when it has no id. Requests that do not name the user
                // stay out of the map.
                if (requestData.containsKey("revokeAccess")) {
                    String users = requestData.get("revokeAccess");
                    if (!StringUtil.isEmpty(users)) {
                        String newUsers = removeUserFromListString(users, mUsername);
                        if (!newUsers.equals(users)) {
                            // Then user is in some pending request for removal.
                            // Update the request.
                            requestData.put("revokeAccess", newUsers);
                            if (requestRepositoryId != null) {
                                // Ids and paths share one map, so a later request with the same
                                // key replaces an earlier one.
                                revokeRequests.put(requestRepositoryId, request);
                            }
                            else if (requestRepositoryPath != null) {
                                revokeRequests.put(requestRepositoryPath, request);
                            }
                        }
                    }
                }
            }

            for (Iterator iterator = mRepositoryList.iterator(); iterator.hasNext();) {
                RepositoryRow row = (RepositoryRow) iterator.next();
                String idString = row.getId().getGuid();
                String pathString = row.getPath().getPathString();

                // Update the pending requests.
                RequestDO request = (RequestDO) revokeRequests.get(idString);
                // The lookup tries the row's GUID first and then its path, so it matches either
                // way the request was indexed.
                if (request == null) {
                    request = (RequestDO) revokeRequests.get(pathString);
                }
                if (request != null) {
                    try {
                        // The edited request is replaced by creating a new one from its updated
                        // data and then deleting the old key. Only requests for repositories in
                        // mRepositoryList are rewritten this way. A missing request is ignored and
                        // the loop continues.
                        requestService.createRequest(request.getRequestType(), request.getRequestData());
                        requestService.deleteRequest(request.key());
                    }
                    catch (NoSuchObjectException noe) {
                        // Ignore requests that no longer exist.
                    }
                }

                reposListString.append(idString);
                // The delimiter goes only between GUIDs, so there is no trailing comma.
                if (iterator.hasNext()) {
                    reposListString.append(DELIMITER);
                }
            }
        }

        return reposListString.toString();
    }

    /**
     * Factories are the only way to build an instance, because every constructor is private; each
     * factory fixes the action string stored under systemAction.
     */
    public static ScmSystemRequest createAddUserRequest(
            UnmanagedScmAdapter adapter,
            String username,
            RepositoryList repositoryList) {
        return new ScmSystemRequest(adapter, ACTION_CREATE_USER, username, repositoryList);
    }

    public static ScmSystemRequest createDeleteUserRequest(
            UnmanagedScmAdapter adapter,
            String username) {
        return new ScmSystemRequest(adapter, ACTION_DELETE_USER, username);
    }

    public static ScmSystemRequest createDisableUserRequest(
            UnmanagedScmAdapter adapter,
            String username) {
        return new ScmSystemRequest(adapter, ACTION_DISABLE_USER, username);
    }

    public static ScmSystemRequest createEnableUserRequest(
            UnmanagedScmAdapter adapter,
            String username,
            RepositoryList repositoryList) {
        return new ScmSystemRequest(adapter, ACTION_ENABLE_USER, username, repositoryList);
    }

    public static ScmSystemRequest createUpdateUserAccessRequest(
            UnmanagedScmAdapter adapter,
            String username,
            RepositoryList repositoryList) {
        return new ScmSystemRequest(adapter, ACTION_UPDATE_USER, username, repositoryList);
    }

    public static ScmSystemRequest createDeleteRepositoryRequest(ScmAdapter adapter,
                                                                 RepositoryKey repositoryId) {

        // The username recorded on a repository delete is the currently authenticated user, not an
        // account on the SCM system.
        AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
        UserDO currentUser = authenticationService.getCurrentUserData();

        return new ScmSystemRequest(
                adapter,
                REPOSITORY_DELETE_REQUEST_TYPE,
                ACTION_DELETE_REPOSITORY,
                currentUser.getUsername(),
                repositoryId);
    }
}
