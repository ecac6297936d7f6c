package com.jalvinex.sf.server.services.integration;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.MethodNotImplementedException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scm.service.ExternalIntegrationUpdateEvent;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.server.integration.scm.soap.ScmSoapStub;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.services.event.ReplicaEvent;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a base class for SCM adapters (e.g. CVS, SVN) that are contained in the CTF core.
 *
 */
public abstract class ScmAdapter implements IntegrationAdapter {
  /**
   * Class-wide logger
   */
  private static final Logger smLogger = Logger.getLogger(ScmAdapter.class);

  public static final String CATEGORY = "SCM";
  public static final String CATEGORY_INTERNAL = "SCM_INTERNAL";

  /**
   * Primary key of the external system to which this adapter is associated.
   */
  private ExternalSystemKey mSystemId;

  /**
   * adapter category
   */
  private String mAdapterCategory;

  /**
   * The name of the adapter.
   */
  private String mAdapterName;

  /**
   * The SOAP stub for the SCM Adapter. Service calls can be made to the corresponding adapter running on the specified
   * host.
   */
  private ScmSoapStub mSoapStub;

  /**
   * The physical location on the SCM Adapter server where this repository resides.
   */
  private String mRepositoryRoot;

  /**
   * The base viewer url for this SCM system.
   */
  private String mViewerUrl;

  private NamedValues mAdapterParameters;

  /**
   * Stores the system id, name, category and parameters before checking for null parameters, so a
   * failed call still leaves those fields set. A missing parameter set is reported as
   * ExternalSystemInvalidException instead of building a stub with no host.
   */
  public void initializeAdapter(ExternalSystemKey systemId, String adapterName, String adapterCategory, NamedValues params) throws ExternalSystemInvalidException {
    setSystemId(systemId);
    setAdapterCategory(adapterCategory);
    setAdapterName(adapterName);
    mAdapterParameters = params;

    if (params != null) {
      String host = params.get("HostName");
      String port = params.get("HostPort");
      // Only "true", in any case, turns on SSL; a missing or other HostSSL value means a plain
      // connection.
      boolean secure = "true".equalsIgnoreCase(params.get("HostSSL")) ? true : false;
      intializeSoapHelper(secure, host, port, params);
    } else {
      throw new ExternalSystemInvalidException("Could not find configuration params for system: " + systemId);
    }
  }

  /**
   * Returns null when no parameters have been set on this adapter.
   */
  public String getAdapterParameter(String parameterName) {
    if (mAdapterParameters != null) {
      return mAdapterParameters.get(parameterName);
    }
    return null;
  }

  protected void setAdapterParameters(NamedValues params) {
    mAdapterParameters = params;
  }

  public abstract ScmSoapStub createSoapStub(boolean secure, String host, int port) throws ExternalSystemInvalidException;

  /**
   * Creates SOAP helper to an SCM Adapter.
   */
  protected void intializeSoapHelper(boolean secure, String host, String port, NamedValues params) throws ExternalSystemInvalidException {
    // The port is parsed first, so a bad port leaves the repository root, the viewer URL and the
    // stub untouched. A missing HostPort also ends here, because Integer.parseInt(null) throws
    // NumberFormatException.
    int portNumber;
    try {
      portNumber = Integer.parseInt(port);
    } catch (NumberFormatException e) {
      throw new ExternalSystemInvalidException("Port number is invalid: " + port);
    }
    setRepositoryRoot(params.get("RepositoryRootPath"));
    setViewerUrl(params.get("ScmViewerUrl"));

    // The stub is created last, after the root and viewer URL are stored, so createSoapStub in a
    // subclass can already read them.
    mSoapStub = createSoapStub(secure, host, portNumber);
  }

  /**
   * Converts a repository name into an absolute file system path below the repository root, if one is configured.
   */
  public String getRepositoryPath(String name) {
    // With no root configured the name is returned unchanged. Otherwise it is resolved below the
    // root, e.g. root "/var/scm" and name "repo1" give "/var/scm/repo1" on Unix. A relative root
    // is resolved against the server's working directory.
    String repositoryParent = getRepositoryRoot();
    if (repositoryParent == null)
      return name;
    return new File(getRepositoryRoot(), name).getAbsolutePath();
  }

  /////////////
  // IntegrationAdapter - interface;

  public ExternalSystemKey getSystemId() {
    return mSystemId;
  }

  public String getAdapterName() {
    return mAdapterName;
  }

  /**
   * @return the SOAP stub for the SCM Adapter. Service calls can be made to the corresponding adapter running on the
   * specified host.
   */
  protected ScmSoapStub getSoapStub() {
    return mSoapStub;
  }

  protected void setSoapStub(ScmSoapStub soapStub) {
    mSoapStub = soapStub;
  }

  /**
   * @return The base viewer url for this SCM system.
   */
  protected String getBaseScmViewerUrl() {
    return mViewerUrl;
  }

  /**
   * @return The physical location on the SCM Adapter server where this repository resides.
   */
  protected String getRepositoryRoot() {
    return mRepositoryRoot;
  }

  /**
   * @return whether this adapter supports the code browser.
   */
  public boolean supportsCodeBrowser() {
    return false;
  }

  public String getAdapterCategory() {
    // A null or empty category falls back to CATEGORY, so callers never get an empty category.
    return mAdapterCategory != null && mAdapterCategory.length() != 0 ? mAdapterCategory : CATEGORY;
  }

  ///////////////////////////////////////
  // Property accessors.

  protected final void setViewerUrl(String viewerUrl) {
    mViewerUrl = viewerUrl;
  }

  protected final void setRepositoryRoot(String repositoryRoot) {
    mRepositoryRoot = repositoryRoot;
  }

  protected final void setAdapterCategory(String adapterCategory) {
    mAdapterCategory = adapterCategory;
  }

  protected final void setAdapterName(String adapterName) {
    mAdapterName = adapterName;
  }

  protected final void setSystemId(ExternalSystemKey systemId) {
    mSystemId = systemId;
  }

  /**
   * Synchronize this external system (when managed=true) by removing repositories that cannot be found in the SCM files
   * system.
   */
  public abstract void synchronizeSystem();

  /**
   * @return true if this particular SCM adapter is a managed adapter.
   */
  public abstract Boolean isManaged();
  
  /**
   * Synchronize this repository with its external SCM file system. Converts this repository's status into one of
   * error or active.
   *
   * @param repositoryId the repository to synchronize
   */
  public abstract void synchronizeRepository(RepositoryKey repositoryId) throws NoSuchObjectException, ScmLimitationException;

  /**
   * Generates the system-specific SCM Viewer URL for the given repository and filePath.
   * @param repositoryPath
   * @param filePath
   * @param version
   * @param isDirectoryBrowsing
   * @return the publically-available, system-specific URL for the viewer.
   */
  public abstract String getScmViewerUrl(String repositoryPath, String filePath, String version, boolean isDirectoryBrowsing);

  /**
   * Creates a repository in the external SCM system.
   *
   * @throws CouldNotCreateRepositoryException if the repository could not be created
   * @throws ObjectAlreadyExistsException if the repository already exists
   */
  public abstract String createRepository(String repositoryPath, RepositoryKey repositoryId, String repositoryUserData, String description) throws CouldNotCreateRepositoryException, ObjectAlreadyExistsException;

  /**
   * Performs a round of configuration/setup (i.e. adding users) that is necessary after creating the repository in the
   * external SCM file system.
   */
  public abstract void setupRepository(String repositoryPath, String repositoryUserData, String description);

  /** Deactivate an scm repository.
   */
  public abstract void deactivateRepository(RepositoryKey repositoryId) throws NoSuchObjectException, ScmLimitationException;

  public abstract void handleUserEvent(UserEvent event) throws ScmLimitationException;

  public abstract void handleAddMemberEvent(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath, String userData, UserDO user) throws ScmLimitationException;

  public abstract void handleRemoveMemberEvent(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath, String userData, UserDO user) throws ScmLimitationException;

  /**
   * The event handlers below only log at debug level; adapters that must react to these events
   * override them.
   */
  public void handleSiteWideRoleMembershipEvent(RoleMembershipEvent event) {
    smLogger.debug("invoked SmcAdapter.handleSiteWideRoleMemebershipEvent");
  }

  public void handleProjectEvent(ProjectEvent event) {
    smLogger.debug("invoked Scmadapter.handleProjectEvent");
  }

  public void handleRepositoryEvent(FolderEvent event) {
    smLogger.debug("invoked ScmAdapter.handleRepositoryEvent()...");
  }

  public void handleRoleGroupEvent(RoleGroupEvent event) {
    smLogger.debug("invoked ScmAdapter.handleRoleGroupEvent()...");
  }

  public void handleRoleOperationEvent(RoleOperationEvent event) {
    smLogger.debug("invoked ScmAdapter.handleRoleOperationEvent()...");
  }

  public void handleIntegrationUpdateEvent(ExternalIntegrationUpdateEvent event) {
    smLogger.debug("invoke ScmAdapter.handleIntegrationUpdateEvent()...");
  }

  public void handleRoleDeleteEvent(RoleEvent event) {
    smLogger.debug("invoked ScmAdapter.handleRoleDeleteEvent()...");
  }

  public void handleRoleUpdateEvent(RoleEvent event) {
    smLogger.debug("invoked ScmAdapter.handleRoleUpdateEvent()...");
  }

  public void handleReplicaEvent(ReplicaEvent event) {
    smLogger.debug("invoke SmcAdapter.handleReplicaEvent()...");
  }

  public void handleTeamEvent(TeamEvent event) {
    smLogger.debug("invoke ScmAdapter.handleTeamEvent()...");
  }

  public abstract void setRepositoryVisibility(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath, String userData) throws ScmLimitationException;

  /**
   * Only the VIEW operation changes visibility; every other operation is ignored. The operation
   * must not be null.
   */
  public void setRepositoryVisibility(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath, String userData, Operation operation) throws ScmLimitationException {
    if (operation.equals(RepositoryType.CATEGORY_VIEW.VIEW)) {
      setRepositoryVisibility(projectId, repositoryId, repositoryPath, userData);
    }
  }

  /**
   * Verifies that the adapter can connect to the external system.
   *
   * @throws ExternalSystemInvalidException
   *          if this adapter cannot connect to the system.
   */
  public void verifyExternalSystem() throws ExternalSystemInvalidException {
    // RequireApproval is checked before the remote adapter is contacted, so a configuration error
    // is reported without a network call. It must be present and be "true" or "false" in any case,
    // e.g. "False" passes and "yes" fails.
    IntegrationService integrationService = ServiceUtil.getIntegrationService();
    try {
      ExternalSystemDO systemData = integrationService.getExternalSystemData(getSystemId(), new UserSessionKey[0]);
      NamedValues params = systemData.getAdapterParams();
      String requireApproval = params.get("RequireApproval");

      if (requireApproval == null
          || (!("true".equals(requireApproval.toLowerCase())) && !("false".equals(requireApproval.toLowerCase())))) {
        throw new ExternalSystemInvalidException("Requires Approval field must be either 'true' or 'false'. Is: " + requireApproval);
      }
    } catch (NoSuchObjectException e) {
      // A missing external system record is not a configuration problem of this adapter, so it
      // becomes an unchecked system error.
      throw new SfSystemException(e);
    }

    try {
      // Requires initializeAdapter to have run, since the stub is only created there.
      mSoapStub.verifyExternalSystem(getAdapterName());
    } catch (IntegrationFault e) {
      // The fault is logged and rethrown with its cause, so callers see one exception type for
      // connection problems.
      smLogger.error(e.getMessage(), e);
      throw new ExternalSystemInvalidException(e.getMessage(), e);
    }
  }

  /**
   * Called when the external integration for this system is deleted.
   */
  public void deleteExternalSystem() {
  }

  /**
   * Gets the "Requires Approval" field for this external system.
   *
   * @return "true" if approval is required to perform any actions on this external system. Otherwise "false".
   */
  public boolean requireApproval() {
    // Missing parameters or a missing RequireApproval value mean no approval. Only "true" in any
    // case means approval, e.g. "TRUE" gives true and "yes" gives false.
    IntegrationService integrationService = ServiceUtil.getIntegrationService();
    try {
      ExternalSystemDO systemData = integrationService.getExternalSystemData(getSystemId(), new UserSessionKey[0]);
      NamedValues params = systemData.getAdapterParams();
      if (params == null) {
        return false;
      }
      String requireApproval = params.get("RequireApproval");

      if (requireApproval == null) {
        return false;
      }

      if (!requireApproval.toLowerCase().equals("true")) {
        return false;
      }
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    }
    return true;
  }

  /**
   * Check if scm viewer should be loaded in a new window.
   */
  public Boolean scmViewerInNewWindow() {
    return Boolean.FALSE;
  }

  /**
   * Sets the password for a given user.
   *
   * @param username         user whose password we are changing/setting
   * @param repositoryRoot   something unique to the repository for which you wish
   *                         to change the password
   * @param newPasswordValue the new password value that will be set for the user
   */
  public abstract void setPassword(String username, String repositoryRoot, String newPasswordValue);

  /**
   * Adapters that support path permission checks must override this; the default always throws an
   * unchecked exception.
   */
  public boolean hasPermissionOnPath(ExternalSystemKey systemId, String permName, String username, String path) throws InvalidUsernameException, NoSuchRepositoryException {
    throw new MethodNotImplementedException("Unknown request to check permission on a path.");
  }

  /**
   * Submit request to delete SCM repository.
   */
  public void createDeleteRepositoryRequest(RepositoryKey repositoryId) {
    if (smLogger.isDebugEnabled()) {
      smLogger.debug("createDeleteRepositoryRequest - Creating request to delete repository");
    }
    // Deletion is not done here; it is stored as a request that is carried out when the request is
    // processed.
    ScmSystemRequest request = ScmSystemRequest.createDeleteRepositoryRequest(this, repositoryId);
    request.createNewRequest();
  }

  /**
   * Notifies the SCM admins, the current user and the users who requested deletion that a repository was
   * de-activated.
   */
  protected void sendRepositoryDeactivationMessage(RepositoryDO repositoryData, String templateName, String failureMessage) {
    AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
    UserService userService = ServiceUtil.getUserService();
    CoreService coreService = ServiceUtil.getCoreService();
    IntegrationService integrationService = ServiceUtil.getIntegrationService();
    MessagingService messagingService = ServiceUtil.getMessagingService();

    // Recipients are the active SCM admins, the current user unless already covered, and every
    // user who asked for the deletion.
    UserDO currentUser = authenticationService.getCurrentUserData(new UserSessionKey[0]);
    UserDO[] recipientArray = null;
    try {
      recipientArray = ServiceUtil.getScmService().getIntegrationScmAdmins(new UserSessionKey[0]);
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    }
    // A superuser counts as an SCM admin, so is not added as a separate recipient. The same holds
    // for a user who is found among the active admins.
    boolean isScmAdmin = currentUser.getIsSuperUser();
    List<UserDO> recipients = new ArrayList<UserDO>();
    for (UserDO admin : recipientArray) {
      // Inactive admins get no mail, and also do not count when deciding whether the current user
      // is already a recipient.
      if (UserStatus.ACTIVE.equals(admin.getStatus())) {
        recipients.add(admin);
        if (!isScmAdmin && currentUser.getUsername().equals(admin.getUsername())) {
          isScmAdmin = true;
        }
      }
    }
    if (!isScmAdmin) {
      recipients.add(currentUser);
    }
    RequestApprovalService requestService = ServiceUtil.getRequestApprovalService();
    // Collects every delete request stored for this repository, whatever its state, so all
    // requesters are told.
    Map requestList = requestService.listRequestsWithNameValue(ScmSystemRequest.REPOSITORY_DELETE_REQUEST_TYPE,
        null, "repositoryId", repositoryData.getId().getGuid(), new UserSessionKey[0]);
    Iterator iterator = requestList.keySet().iterator();
    while (iterator.hasNext()) {
      RequestKey requestId = (RequestKey) iterator.next();
      NamedValues requestAttributes = (NamedValues) requestList.get(requestId);
      String requestedAction = requestAttributes.get("systemAction");
      if (requestedAction.equals("deleteRepository")) {
        String username = requestAttributes.get("username");
        // Requests without a username add no recipient. A username that no longer resolves to a
        // user is skipped, so the mail still goes out.
        if (!StringUtil.isEmpty(username)) {
          try {
            UserDO requestingUser = userService.getUserData(username, false, false, new UserSessionKey[0]);
            recipients.add(requestingUser);
          } catch (InvalidUsernameException e) {
            // Not an actual user. Ignore it.
          }
        }
      }
    }
    // Recipients are not de-duplicated; an admin who also asked for the deletion appears twice.
    recipientArray = recipients.toArray(new UserDO[recipients.size()]);

    Map<String, String> context = new HashMap<String, String>();

    ProjectDO projectData;
    try {
      projectData = coreService.getProjectData(repositoryData.getProjectId(), new UserSessionKey[0]);
      ScmSystemDO systemData = (ScmSystemDO) integrationService.getExternalSystemData(repositoryData.getSystemId(),
          new UserSessionKey[0]);
      context.put("repositoryTitle", repositoryData.getTitle());
      context.put("repositoryName", repositoryData.getPath().getFolderName());
      context.put("repositoryPath", repositoryData.getRepositoryPath());
      context.put("projectTitle", projectData.getTitle());
      // Combines title and host with no space, e.g. title "Main" and host "scm1" give
      // "Main(scm1)".
      context.put("systemTitle", systemData.getTitle() + "(" + systemData.getHostName() + ")");
      context.put("adapterName", systemData.getAdapterName());
      // failureMessage is optional; the template gets the key only when a message was given.
      if (failureMessage != null) {
        context.put("failureMessage", failureMessage);
      }
      // The archive root is optional in the mail. Failing to fetch it is only logged at debug
      // level, so the message is still sent.
      try {
        String archiveRoot = mSoapStub.getArchiveRepositoryRootPath();
        context.put("archiveRoot", archiveRoot);
      } catch (IntegrationFault e) {
        smLogger.debug("Could not retrieve the archive repository root path: ", e);
      }
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    }
    try {
      // A disabled template turns the notification off silently; nothing is sent and no error is
      // raised.
      messagingService.sendSystemEmail(recipientArray, templateName, context, new MimeAttachment[0],
          (ProjectKey) projectData.getId(), ScmApplication.getName(), new UserSessionKey[0]);
    } catch (TemplateDisabledException e) {
      // ignore
    }
  }

  /**
   * Group and replica changes are ignored by default and only logged.
   */
  public void handleGroupMembershipEvent(GroupMembershipEvent groupEvent) throws ScmLimitationException {
    smLogger.debug("handleGroupMembershipEvent called on scmadapter - ignoring");
  }

  public void handleGroupEvent(GroupEvent groupEvent) throws ScmLimitationException {
    smLogger.debug("handleGroupUpdateEvent called on scmadapter - ignoring");
  }

  public void addReplicaRepository(String replicaServerKey, String repositoryKey) {
    smLogger.debug("addReplicaRepository called on scmadapter - ignoring");
  }

  public void removeReplicaRepository(String replicaServerKey, String repositoryKey) {
    smLogger.debug("removeReplicaRepository called on scmadapter - ignoring");
  }
}
