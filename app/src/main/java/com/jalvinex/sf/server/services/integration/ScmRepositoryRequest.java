/*
 * Records an access change to one repository, either a grant or revoke for a single user or a full
 * replacement of the access list, as an approval request, and stores it as named attributes. When
 * a pending request for the same repository exists, the new action is merged into that request's
 * attributes instead of starting a separate one. SCM admins are emailed when a request is
 * submitted. Instances come only from the three static creators, which all take an unmanaged SCM
 * adapter.
 */
package com.jalvinex.sf.server.services.integration;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.integration.scm.UnmanagedScmAdapter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * When an action against a repository must be approved, the action is stored in a request and the
 * request object performs the action upon approval (or, possibly rejection).
 */
public class ScmRepositoryRequest extends ScmRequest {

  /**
   * The string to use for the request type.
   */
  public static final String REPOSITORY_REQUEST_TYPE =
      RepositoryType.getType().getTypeString() + ".ACCESS";

  /**
   * Constants for the different keys to the request.
   */
  public static final String KEY_REPOSITORY_ID = "repositoryId";
  /**
   * Grant and revoke actions use their own key as the attribute name, and its value holds the
   * affected username(s).
   */
  public static final String KEY_GRANT_ACCESS = "grantAccess";
  public static final String KEY_REVOKE_ACCESS = "revokeAccess";
  public static final String KEY_SET_ACCESS_LIST = "AccessList";
  public static final String KEY_REPOSITORY_PATH = "Repository";

  /**
   * The repository that this request applies to.
   */
  private RepositoryKey mRepositoryId;

  /**
   * The type of access.  This should be KEY_GRANT_ACCESS, KEY_REVOKE_ACCESS or KEY_SET_ACCESS_LIST.
   */
  private String mRequestActionKey;

  /**
   * Set only for grant and revoke actions; it stays null for an access-list request.
   */
  private String mUsername;

  /**
   * Used only for access-list requests; the single-user constructor leaves it null.
   */
  private UserList mUserList;


  /**
   * Accepts the values for a grant or revoke access action for a single user.
   */
  private ScmRepositoryRequest(UnmanagedScmAdapter adapter, RepositoryKey repositoryId, String requestActionKey, String username) {
    // The action key doubles as the attribute name under which the username is stored, so it
    // should be KEY_GRANT_ACCESS or KEY_REVOKE_ACCESS.
    setAdapter(adapter);

    mRepositoryId = repositoryId;
    mRequestActionKey = requestActionKey;
    mUsername = username;
  }


  private ScmRepositoryRequest(UnmanagedScmAdapter adapter, RepositoryKey repositoryId, UserList userList) {
    setAdapter(adapter);

    mRepositoryId = repositoryId;
    // An access-list request always carries KEY_SET_ACCESS_LIST, so the attribute and merge logic
    // take the list branch.
    mRequestActionKey = KEY_SET_ACCESS_LIST;
    mUserList = userList;
    // A null list becomes empty, so getUserStringFromUserList returns "" instead of failing on
    // iteration.
    if (mUserList == null) {
      mUserList = new UserList();
    }
  }

  protected String getRequestType() {
    return REPOSITORY_REQUEST_TYPE;
  }

  protected void addAttributesForNewRequest() {
    super.addAttributesForNewRequest();
    // The repository GUID is stored so that pendingRequests can later find this request through a
    // name-value lookup.
    setRequestAttribute(KEY_REPOSITORY_ID, mRepositoryId.getGuid());
    if (KEY_SET_ACCESS_LIST.equals(mRequestActionKey)) {
      String usernames = getUserStringFromUserList();

      setRequestAttribute(KEY_SET_ACCESS_LIST, usernames);
    } else {
      // For example, a grant for user u1 stores grantAccess = "u1".
      setRequestAttribute(mRequestActionKey, mUsername);
    }
  }

  /**
   * Looks for any pending requests for the same repository.
   */
  protected Map pendingRequests() {
    RequestApprovalService requestService = ServiceUtil.getRequestApprovalService();
    // Only requests in "Pending" state whose repositoryId attribute matches this repository are
    // returned.
    return requestService.listRequestsWithNameValue(getRequestType(),
        "Pending", KEY_REPOSITORY_ID, mRepositoryId.getGuid(), new UserSessionKey[0]);
  }

  /**
   * Repository access requests always use the same merge action.
   */
  protected int getMergeAction(NamedValues requestAttributes) {
    return MERGE;
  }

  /**
   * Merges this request's action into the attributes of a pending request.
   *
   * @param requestAttributes the attributes of the pending request
   */
  @SuppressWarnings({"unchecked"})
  protected void mergeRequestData(NamedValues requestAttributes) {
    // The pending request's attributes are loaded first so the set, add and remove calls below
    // edit them in place.
    setRequestAttributes(requestAttributes);
    // A new access list replaces everything, so pending grant and revoke entries are cleared and
    // only the list remains.
    if (KEY_SET_ACCESS_LIST.equals(mRequestActionKey)) {
      String usernames = getUserStringFromUserList();

      setRequestAttribute(KEY_SET_ACCESS_LIST, usernames);
      setRequestAttribute(KEY_GRANT_ACCESS, null);
      setRequestAttribute(KEY_REVOKE_ACCESS, null);
    } else if (KEY_GRANT_ACCESS.equals(mRequestActionKey)) {
      // When the pending request already holds a full list, the grant edits that list directly.
      if (requestAttributes.containsKey(KEY_SET_ACCESS_LIST)) {
        addUserToList(KEY_SET_ACCESS_LIST, mUsername);
      } else {
        // A grant cancels a pending revoke of the same user; the user is added to the grant list
        // only when nothing was removed. Example: pending revokeAccess "u1", new grant for u1, so
        // the revoke entry is dropped and no grant is recorded.
        if (!removeUserFromList(KEY_REVOKE_ACCESS, mUsername)) {
          addUserToList(KEY_GRANT_ACCESS, mUsername);
        }
      }
    } else if (KEY_REVOKE_ACCESS.equals(mRequestActionKey)) {
      // Mirrors the grant case: the revoke edits a pending list, or else cancels a pending grant
      // before being recorded as a revoke.
      if (requestAttributes.containsKey(KEY_SET_ACCESS_LIST)) {
        removeUserFromList(KEY_SET_ACCESS_LIST, mUsername);
      } else {
        if (!removeUserFromList(KEY_GRANT_ACCESS, mUsername)) {
          addUserToList(KEY_REVOKE_ACCESS, mUsername);
        }
      }
    }
  }

  /**
   * Sends the e-mail to administrators of the SCM Adapter notifying them that a request has been submitted (or
   * updated).
   */
  protected void sendRequestEmail() {
    CoreService coreService = ServiceUtil.getCoreService();
    IntegrationService integrationService = ServiceUtil.getIntegrationService();
    MessagingService messagingService = ServiceUtil.getMessagingService();
    ScmService scmService = ServiceUtil.getScmService();

    RepositoryDO repositoryData = null;
    try {
      repositoryData = scmService.getRepositoryData(mRepositoryId, new UserSessionKey[0]);
    } catch (NoSuchObjectException e) {
      // A missing repository is turned into an unchecked system exception, so no email is sent.
      throw new SfSystemException(e);
    }
    Map context = new HashMap();
    // The template context always gets an empty comment.
    context.put("comment", "");
    ProjectDO projectData = null;
    try {
      projectData = coreService.getProjectData(repositoryData.getProjectId(), new UserSessionKey[0]);
      ExternalSystemDO systemData = integrationService.getExternalSystemData(repositoryData.getSystemId(),
          new UserSessionKey[0]);
      context.put("repositoryTitle", repositoryData.getTitle());
      context.put("repositoryName", repositoryData.getPath().getFolderName());
      context.put("projectTitle", projectData.getTitle());
      context.put("systemTitle", systemData.getTitle());

      // Every user returned as an integration SCM admin receives the email, with no status
      // filtering here.
      UserDO[] admins = ServiceUtil.getScmService().getIntegrationScmAdmins(new UserSessionKey[0]);
      messagingService.sendSystemEmail(admins,
          "scm_repository_access_request_create", context, new MimeAttachment[0],
          (ProjectKey) projectData.getId(), ScmApplication.getName(), new UserSessionKey[0]);
    } catch (NoSuchObjectException e) {
      // A disabled template is ignored, so the request still stands without any email.
      throw new SfSystemException(e);
    } catch (TemplateDisabledException e) {
      // ignore
    }
  }


  /**
   * Creates a comma-separated list of usernames to be stored in the request object.
   */
  private String getUserStringFromUserList() {
    // Example: rows u1, u2, u3 give "u1,u2,u3"; a comma is added only when another row follows,
    // and an empty list gives "".
    StringBuffer usernames = new StringBuffer();
    for (Iterator iterator = mUserList.iterator(); iterator.hasNext();) {
      UserRow userRow = (UserRow) iterator.next();
      usernames.append(userRow.getUsername());
      if (iterator.hasNext()) usernames.append(",");
    }
    return usernames.toString();
  }

  ///////////////////////
  // static creators;


  public static ScmRepositoryRequest createAccessGrantRequest(UnmanagedScmAdapter adapter, RepositoryKey repositoryId, String username) {
    // Records a single user to be granted access on approval.
    return new ScmRepositoryRequest(adapter, repositoryId, KEY_GRANT_ACCESS, username);
  }

  public static ScmRepositoryRequest createAccessRevokeRequest(UnmanagedScmAdapter adapter, RepositoryKey repositoryId, String username) {
    // Records a single user to have access revoked on approval.
    return new ScmRepositoryRequest(adapter, repositoryId, KEY_REVOKE_ACCESS, username);
  }

  public static ScmRepositoryRequest createSetAccessListRequest(UnmanagedScmAdapter adapter, RepositoryKey repositoryId, UserList userList) {
    // Records a full replacement access list; a null list is treated as empty.
    return new ScmRepositoryRequest(adapter, repositoryId, userList);
  }
}
