package com.galroto.ctf.scm.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.replica.domain.IReplicaServer;
import com.galroto.ctf.common.services.event.EventService;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scm.replication.ContextPathException;
import com.galroto.ctf.scm.replication.ReplicationStrategy;
import com.galroto.ctf.scm.replication.ReplicationStrategyProvider;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.user.service.UserService;
import com.galroto.tf.server.apps.replication.dao.ReplicaCommandExecutionDAO;
import com.galroto.tf.server.apps.replication.dao.ReplicaCommandExecutionQueryCriteria;
import com.galroto.tf.server.apps.replication.dao.ReplicaRepositoryDAO;
import com.galroto.tf.server.apps.replication.dao.ReplicaServerDAO;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommand;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommandParameter;
import com.galroto.tf.server.apps.replication.domain.ReplicaRepository;
import com.galroto.tf.server.apps.replication.domain.ReplicaServer;
import com.google.common.collect.ImmutableMap;
import com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException;
import com.jalvinex.sf.server.apps.scm.IllegalCommandExecutionChangeException;
import com.jalvinex.sf.server.apps.scm.ReplicaCommandStateTransitionHandlerFactory;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ScmAdapter;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CommitEvent;
import com.jalvinex.sf.server.services.scm.CouldNotCreateReplicaException;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionDO;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionList;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionRow;
import com.jalvinex.sf.server.services.scm.ReplicaRepositoryList;
import com.jalvinex.sf.server.services.scm.ReplicaRepositoryRow;
import com.jalvinex.sf.server.services.scm.ReplicaRequestDO;
import com.jalvinex.sf.server.services.scm.ReplicaRequestList;
import com.jalvinex.sf.server.services.scm.ReplicaRequestRow;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.ReplicaServerList;
import com.jalvinex.sf.server.services.scm.ReplicaServerRow;
import com.jalvinex.sf.server.services.scm.ReplicableScmExternalSystemList;
import com.jalvinex.sf.server.services.scm.ReplicableScmExternalSystemRow;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerList;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;
import com.jalvinex.sf.server.services.scm.RepositoryWithReplicasDO;
import com.jalvinex.sf.server.services.scm.ScmFileList;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReplicaCommandExecutionKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper bean for SCM with utility methods for SCM replication.
 */
@Dependent
public class ReplicationHelperBean {

  @Inject
  private ScmHelperBean scmHelperBean;

  @EJB
  private UserService userService;

  @EJB
  private IntegrationService integrationService;

  @EJB
  private AuthenticationService authService;

  @EJB
  private RequestApprovalService requestApprovalService;

  @EJB
  private AccessControlService accessControlService;

  @EJB
  private CoreService coreService;

  @EJB
  private MessagingService messagingService;

  @EJB
  private ScmService scmService;

  @Inject
  private EventService eventService;

  @Inject
  private Logger smLogger;

  /**
   * Data access object for dealing with the replica_server table.
   */
  @EJB
  private ReplicaServerDAO dao;

  /**
   * Data access object for dealing with the replica_command_execution table.
   */
  @EJB
  private ReplicaCommandExecutionDAO replicaCommandDAO;

  /**
   * Data access object for dealing with the replica_repository table.
   */
  @EJB
  private ReplicaRepositoryDAO repoDAO;

  // keys of the values stored in a replica registration request
  private static final String REQUEST_REPLICA_ID = "ReplicaId";
  private static final String REQUEST_REPLICA_NAME = "ReplicaName";
  private static final String REQUEST_REPLICA_HOST = "ReplicaHost";
  private static final String REQUEST_REPLICA_DESCRIPTION = "ReplicaDescription";
  private static final String REQUEST_REPLICA_SYSTEM_ID = "ReplicaSystem";
  private static final String REQUEST_COMMENT = "Comment";

  /**
   * This caps numberOfRows and startIndex in the paged history queries.
   */
  private static final int MAX_COMMAND_HISTORY_PAGE_SIZE = 2500;

  /**
   * The number of replica poll periods after which a command that has not been
   * touched is considered failed. The fraction above two poll periods serves as
   * a buffer for timing differences of periodic jobs.
   */
  private static final float MINIMUM_FETCH_PERIODS = 2.1f;

  /**
   * Message keys for Replica Servers' health status.
   */
  private static final String REPLICA_HEALTH_GOOD = "replica.health.good";
  private static final String REPLICA_HEALTH_CAUTION = "replica.health.caution";
  private static final String REPLICA_HEALTH_BAD = "replica.health.bad";

  public ReplicableScmExternalSystemList getReplicableScmExternalSystems(
      Set<String> adapterNames) {
	ReplicableScmExternalSystemList list = ReplicationHelperBeanFactory.newReplicableScmExternalSystemList();
	
	// A null set disables adapter filtering. An empty set matches no system.
	boolean skipAdapterCheck = adapterNames == null;
	
	List<ExternalSystem> externalSystems = 
	        integrationService.listExternalSystems("SCM", new UserSessionKey[] { });
	
	for (Iterator<ExternalSystem> iterator = externalSystems.iterator(); iterator.hasNext();) {
	    try {
	    ExternalSystem systemRow = iterator.next();
		ExternalSystemKey systemKey = new ExternalSystemKey(systemRow.getId());
		ExternalSystemDO systemData = integrationService.getExternalSystemData(systemKey, new UserSessionKey[] { });
		// Systems whose strategy does not support replication are always skipped, whatever the
		// adapter filter.
		ReplicationStrategy replicationStrategy = ReplicationStrategyProvider.get(systemData);
          if (replicationStrategy.isReplicationSupported()
              && (skipAdapterCheck || adapterNames.contains(systemData
                  .getAdapterName()))) {
        ReplicableScmExternalSystemRow row = new ReplicableScmExternalSystemRow();
        row.setId((ExternalSystemKey) systemData.getId());
        row.setDescription(systemData.getDescription());
        row.setAdapterName(systemData.getAdapterName());
        row.setCreatedBy(systemData.getCreatedBy());
        row.setDateCreated(systemData.getCreatedDate());
        row.setLastModifiedBy(systemData.getLastModifiedBy());
        row.setDateLastModified(systemData.getLastModifiedDate());
        row.setTitle(systemData.getTitle());
        row.setIsSvnEdge(replicationStrategy.isSvnEdge());
        row.setRequiresApproval(replicationStrategy.requireApproval());
        row.setScmViewerUrl(replicationStrategy.getScmViewerUrl());
        row.setScmUrl(replicationStrategy.getScmUrl());
        list.add(row);
	  	    }
	    } catch (NoSuchObjectException e) {
	      // A system removed between listing and loading fails the whole call.
	      throw new SfSystemException(e);
	    }
	}
	return list;
  }
	
  /**
   * Retrieves a list of all replica servers, optionally filtering out those
   * servers that have not yet been approved.
   * 
   * @param approvedOnly
   *          if {@code true} only authorized servers are included in the list
   * @return a collection of replica server data objects
   */
  public Collection<ReplicaServerDO> listReplicas(boolean approvedOnly) {
    Collection<ReplicaServer> replicas = approvedOnly ? dao.findAllApproved()
        : dao.findAll();
    return getCollectionReplicaServerDO(replicas);
  }

  /**
   * Retrieves a list of replica servers for a particular external system,
   * optionally filtering out those servers that have not yet been approved.
   * 
   * @param systemId
   *          the external system ID; must not be null
   * @param approvedOnly
   *          if {@code true} only authorized servers are included in the list
   * @return a collection of replica server data objects
   */
  public Collection<ReplicaServerDO> listReplicas(ExternalSystemKey systemId,
      boolean approvedOnly) {
    Collection<ReplicaServer> replicas = approvedOnly ? dao
        .findApprovedByMaster(systemId.getGuid()) : dao.findByMaster(systemId
        .getGuid());
    return getCollectionReplicaServerDO(replicas);
  }

  /**
   * Registers a new replica server. Fails if (replica, host) already exists.
   * 
   * @param name
   *          the name of the replica server; must not be empty
   * @param description
   * @param hostname
   * @param consolePort
   * @param portNumber
   * @param useSsl
   * @param viewerContextPath
   * @param systemId
   *          the external system ID; must not be null
   * @param comment
   * @return the ID of the registered replica server
   * @throws CouldNotCreateReplicaException
   * @throws ObjectAlreadyExistsException
   */
  public String registerReplica(String name, String description,
      String hostname, int consolePort, int portNumber, boolean useSsl,
      String viewerContextPath, ExternalSystemKey systemId, String comment)
      throws CouldNotCreateReplicaException, ObjectAlreadyExistsException {
    // This fails with SfSystemException if the external system is unknown, before any uniqueness
    // check or database change.
    ExternalSystemDO systemDO = getExternalSystem(systemId, false);
    // throws exception if fails
    assertUniqueRequest(name, hostname);
    // The creating user becomes the replica manager and is the one whose permission decides
    // auto-approval.
    UserDO user = authService.getCreatedByUser();
    // do the actual replica server creation
    ReplicaServer replica = doCreateReplica(name, hostname, consolePort, portNumber,
        useSsl, viewerContextPath, description, user.getId().getGuid(), systemId);
    // The replica row is created before the approval request, because the request stores this ID
    // under REQUEST_REPLICA_ID for approve/reject to find the row.
    String replicaId = replica.getId();

    NamedValues request = new NamedValues();
    request.put(REQUEST_REPLICA_NAME, name);
    request.put(REQUEST_REPLICA_DESCRIPTION, description);
    request.put(REQUEST_REPLICA_HOST, hostname);
    request.put(REQUEST_REPLICA_SYSTEM_ID, systemId.getGuid());
    request.put(REQUEST_REPLICA_ID, replicaId);
    request.put(REQUEST_COMMENT, comment);

    // Requests use the "Scm.Replica" type, which listReplicaRequests queries.
    RequestDO requestDO = requestApprovalService.createRequest(
        "Scm.Replica", request,
        new UserSessionKey[] {});

    // determine if the replica server registration needs to be approved
    boolean canApprove = false;
    try {
      // The permission is checked on the root project, so only site-wide EDIT_SCM holders
      // self-approve.
      canApprove = accessControlService
          .hasGeneralPermission(user.getUsername(),
              ProjectPath.ROOT_PROJECT_PATH,
              IntegrationType.CATEGORY_EDIT.EDIT_SCM, new UserSessionKey[] {});
    } catch (InvalidUsernameException e) {
      throw new SfSystemException("Username '" + user.getUsername()
          + "' is not valid", e);
    }

    // auto-approve the registration for the server administrator itself
    // (or for anyone with the SCM_EDIT permission set)
    if (canApprove) {
      try {
    	// The empty comment and false flag mean an approval email is not sent to the user who just
    	// registered.
    	approveReplicaRequest(requestDO.getId(), "", false);
      } catch (NoSuchObjectException e) {
        throw new SfSystemException("Impossible; just created.", e);
      } catch (CouldNotCreateReplicaCommandException e) {
        throw new SfSystemException(
            "Replica Server created, but not the approval message", e);
      }
    } else {
      // Without auto-approval, the SCM admins are notified instead, or the site admins when there
      // are none.
      Map<String, Object> context = ReplicationHelperBeanFactory.createEmailTemplateContext(name, description, comment);
      context.put("systemTitle", systemDO.getTitle());
      context.put("replicaHost", hostname);
      sendSystemEmailToAdmins("scm_replica_request_create", context);
    }

    return replicaId;
  }

  /**
   * Removes a replica server. 
   * 
   * @param replicaKey
   *          the replica server's unique key; must not be null
   * @throws NoSuchObjectException
   *           if the server has not been registered yet
   */
  public void deleteReplica(ReplicaServerKey replicaKey)
      throws NoSuchObjectException {
    // Commands and repository associations are removed before the server row, which they
    // reference.
    ReplicaServer replicaServer = getReplica(replicaKey);

    // Delete all commands and replica repo registrations
    replicaCommandDAO.deleteAllCommandsForServer(replicaServer);
    repoDAO.deleteByReplicaId(replicaKey.getGuid());
    // Now we are ready to remove the replica server
    dao.delete(replicaServer);

    // This is built from the already deleted entity. For a delete event the old and new replica
    // are the same object.
    IReplicaServer replica = ReplicaUtil.toReplica(replicaServer);
    eventService.notifyReplicaEvent(replica, replica, "delete");
  }

  /**
   * Removes all replicated repositories corresponding to the given repository.
   * 
   * @param repository
   *          the non-null repository whose replicated counterparts are to be
   *          removed
   */
  public void deleteReplicatedRepositories(IFolder repository) {
    RepositoryKey repositoryKey = (RepositoryKey) coreService
        .getFolderKey(repository);
    ReplicationHelperBeanVerificationUtil.verifyRepositoryKey(repositoryKey);
    String[] repositoryIds = new String[1];
    // toString() is used here, as in getRepositoryReplicaMap, where other lookups use getGuid().
    repositoryIds[0] = repositoryKey.toString();
    Collection<ReplicaRepository> repoReplicas = repoDAO
        .findByRepositoryIds(repositoryIds);
    for (ReplicaRepository replicaRepository : repoReplicas) {
      repoDAO.delete(replicaRepository);
    }
  }

  /**
   * Retrieves all replica registration requests.
   * 
   * @return an array of replica request objects, never null
   */
  public ReplicaRequestList listReplicaRequests() {
    Collection<RequestDO> pendingRequests = requestApprovalService
        .listRequests("Scm.Replica",
            "Pending", new UserSessionKey[] {});

    ReplicaRequestList result = ReplicationHelperBeanFactory.newReplicaRequestList();
    for (RequestDO requestDO : pendingRequests) {
      ReplicaRequestRow requestRow = new ReplicaRequestRow();

      NamedValues requestData = requestDO.getRequestData();

      String createdBy = requestDO.getCreatedBy();
      RequestKey requestKey = requestDO.getId();
      // Requests from users that no longer exist are deleted rather than listed.
      UserDO userDO = getUser(createdBy, true);
      if (null == userDO) {
        deleteRequest(requestKey, "Invalid Username - " + createdBy);
        continue;
      }
      // Requests pointing to a removed external system are deleted as well.
      String systemId = requestData.get(REQUEST_REPLICA_SYSTEM_ID);
      ExternalSystemDO systemDO = getExternalSystem(systemId, true);
      if (null == systemDO) {
        deleteRequest(requestKey, "Invalid System Key - " + systemId);
        continue;
      }

      requestRow.setId(requestKey);
      requestRow.setCreatedByUsername(createdBy);
      requestRow.setCreatedByFullName(userDO.getFullName());
      requestRow.setCreatedDate(requestDO.getCreatedDate());
      requestRow.setName(requestData.get(REQUEST_REPLICA_NAME));
      requestRow.setHost(requestData.get(REQUEST_REPLICA_HOST));
      requestRow.setDescription(requestData.get(REQUEST_REPLICA_DESCRIPTION));
      requestRow.setSystem(requestData.get(REQUEST_REPLICA_SYSTEM_ID));
      requestRow.setSystemTitle(systemDO.getTitle());
      requestRow.setComment(requestData.get(REQUEST_COMMENT));
      result.add(requestRow);
    }
    return result;
  }

  /**
   * Changes the status of a replica-repositoy relationship to READY
   * 
   * @param replicaId
   * @param repositoryId
   */
  public void markReplicaReady(String replicaId, String repositoryId) {
    ReplicaRepository entity;
    try {
      entity = repoDAO.findByReplicaIdAndRepositoryId(replicaId, repositoryId);
      entity.setStatus(ReplicaRepository.Status.READY);
    } catch (NoSuchObjectException e) {
      // no op. Weak entitity.
    }
  }

  /**
   * Removes a replica-repositoy relationship
   * 
   * @param replicaId
   * @param repositoryId
   */
  public void deleteReplicaRepository(String replicaId, String repositoryId) {
    ReplicaRepository entity;
    try {
      entity = repoDAO.findByReplicaIdAndRepositoryId(replicaId, repositoryId);
      repoDAO.delete(entity);
    } catch (NoSuchObjectException e) {
      // no op. Weak entitity.
    }
  }

  /**
   * Retrieves data for a given replication request.
   * 
   * @param requestKey
   *          the request key; must not be null
   * @return a corresponding data object; never null
   * @throws NoSuchObjectException
   *           if the request is not found
   */
  public ReplicaRequestDO getReplicaRequestData(RequestKey requestKey)
      throws NoSuchObjectException {
    ReplicaRequestDO result = new ReplicaRequestDO();
    RequestDO requestData = requestApprovalService.getRequestData(requestKey,
        new UserSessionKey[] {});
    NamedValues values = requestData.getRequestData();
    result.setId(requestData.getId());
    result.setComment(values.get(REQUEST_COMMENT));
    result.setName(values.get(REQUEST_REPLICA_NAME));
    result.setHost(values.get(REQUEST_REPLICA_HOST));
    result.setDescription(values.get(REQUEST_REPLICA_DESCRIPTION));
    result
        .setSystemId(new ExternalSystemKey(values.get(REQUEST_REPLICA_SYSTEM_ID)));
    result.setCreatedByUsername(requestData.getCreatedBy());
    // A creator who no longer exists fails this call with SfSystemException, unlike
    // listReplicaRequests, which deletes such requests.
    result.setCreatedByFullName(getUser(requestData.getCreatedBy(), false).getFullName());
    result.setSystemTitle(getExternalSystem(result.getSystemId(), false)
        .getTitle());
    return result;
  }

  /**
   * Approves the request to register a replica server.
   * 
   * @param requestKey
   *          the approval request key; must not be null
   * @param comment
   * @return ReplicaServer
   * @throws NoSuchObjectException
   *           if the request is not found
   * @throws CouldNotCreateReplicaCommandException
   */
  public ReplicaServer approveReplicaRequest(RequestKey requestKey, String comment)
      throws NoSuchObjectException, CouldNotCreateReplicaException,
      CouldNotCreateReplicaCommandException {
    return approveReplicaRequest(requestKey, comment, true);
  }

  /**
   * Approves a replica registration request. Changes request state and replica
   * state.
   * 
   * @param requestKey
   * @param comment
   * @param sendMessage
   *          true if the approval email should be sent
   * @return ReplicaServer
   * @throws NoSuchObjectException
   * @throws CouldNotCreateReplicaException
   * @throws CouldNotCreateReplicaCommandException
   */
  private ReplicaServer approveReplicaRequest(RequestKey requestKey, String comment, boolean sendMessage)
    throws NoSuchObjectException, CouldNotCreateReplicaException, 
    CouldNotCreateReplicaCommandException {
    // retrieve the replica request
    RequestDO requestData = requestApprovalService.getRequestData(requestKey,
        new UserSessionKey[] {});
    NamedValues values = requestData.getRequestData();
    String systemKey = values.get(REQUEST_REPLICA_SYSTEM_ID);
    ExternalSystemDO systemDO = getExternalSystem(systemKey, false);
    ReplicationStrategy replicationStrategy = ReplicationStrategyProvider
      .get(systemDO);
    if (!replicationStrategy.isReplicationSupported()) {
      throw new SfSystemException("Unable to approve replica request. Replication not supported for " 
          + systemDO.getAdapterName() + " adapter.");
    }
    String replicaName = values.get(REQUEST_REPLICA_NAME);
    String replicaHost = values.get(REQUEST_REPLICA_HOST);
    String description = values.get(REQUEST_REPLICA_DESCRIPTION);
    String replicaId = values.get(REQUEST_REPLICA_ID);
    String requesterUsername = requestData.getCreatedBy();

    UserDO userData = getUser(requesterUsername, false);

    // approve the request for registration
    try {
      // The request is approved before the replica row changes. An approval the request service
      // rejects (wrong state) stops here, leaving the replica untouched.
      requestApprovalService.approveRequest(requestKey, comment,
          new UserSessionKey[] {});
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    } catch (InvalidRequestStateException e) {
      throw new SfSystemException(e);
    }

    // set the authorization state of the server as approved
    ReplicaServer replica = dao.findById(replicaId);
    // The replica must be APPROVED before the REPLICA_APPROVE command is queued below, because
    // addCommand refuses unauthorized replicas.
    replica.setApprovalState(ReplicaServer.ApprovalState.APPROVED);
    dao.update(replica);

    // Self-approved registrations pass false here, so their creator gets no approval email.
    if (sendMessage) {
      String externalSystemHost = systemDO
          .getAdapterParams().get("HostName");
      String replicaType = replicationStrategy.getReplicaType();

      // send a message to notify the requester about the authorization of the
      // server
      Map<String, Object> context = ReplicationHelperBeanFactory.createEmailTemplateContext(replicaName, description, comment);
      context.put("replicaHost", replicaHost);
      context.put("externalSystem", systemDO);
      context.put("requestedByUsername", requestData.getCreatedBy());
      context.put("replicaType", replicaType);
      context.put("externalSystemHost", externalSystemHost);

      sendTemplatedSystemEmail(userData, "scm_replica_request_approved", context);
    }

    if (replicationStrategy.supportsCommandQueue()) {
      // add the first replica command: replica setup
      Map<String, String> params = new HashMap<String, String>();
      params.put("scmUrl", replicationStrategy.getScmUrl());
      params.put("masterId", systemKey);
      params.put("commandPollPeriod", String.valueOf(replica.getCommandPollPeriod()));
      params.put("commandConcurrencyLong", String.valueOf(replica.getCommandConcurrencyLong()));
      params.put("commandConcurrencyShort", String.valueOf(replica.getCommandConcurrencyShort()));
      // The first command a newly approved replica receives carries its master system, SCM URL,
      // poll period and concurrency limits.
      addCommand(ReplicaCommand.REPLICA_APPROVE,
          new ReplicaServerKey(replica.getId()), params);
    }
    return replica;
  }

  /**
   * Rejects a replica registration request. Changes request state and replica
   * state.
   * 
   * @param requestKey
   * @param comment
   * @throws NoSuchObjectException
   * @throws CouldNotCreateReplicaCommandException
   */
  public void rejectReplicaRequest(RequestKey requestKey, String comment)
      throws NoSuchObjectException, CouldNotCreateReplicaCommandException {
    // retrieve the replica request
    RequestDO requestData = requestApprovalService.getRequestData(requestKey,
        new UserSessionKey[] {});
    NamedValues values = requestData.getRequestData();
    String replicaId = values.get(REQUEST_REPLICA_ID);
    String replicaName = values.get(REQUEST_REPLICA_NAME);
    String description = values.get(REQUEST_REPLICA_DESCRIPTION);
    String systemId = values.get(REQUEST_REPLICA_SYSTEM_ID);
    ExternalSystemDO systemData = getExternalSystem(systemId, false);
    UserDO userData = getUser(requestData.getCreatedBy(), false);

    // reject the request for registration
    try {
      requestApprovalService.rejectRequest(requestKey, comment,
          new UserSessionKey[] {});
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    } catch (InvalidRequestStateException e) {
      throw new SfSystemException(e);
    }

    // update the authorization state of the replica server to 'denied'
    ReplicaServer replica = dao.findById(replicaId);
    // The DENIED state is stored before the REPLICA_DENY command is queued. addCommand lets that
    // one command through for an unauthorized replica.
    replica.setApprovalState(ReplicaServer.ApprovalState.DENIED);
    dao.update(replica);

    ReplicationStrategy replicationStrategy = ReplicationStrategyProvider
      .get(systemData);
    // Command queueing depends on the master system's strategy. The rejection email below is sent
    // either way.
    if (replicationStrategy.supportsCommandQueue()) {
      // add a replica command: reject replica 'denied'
      addCommand(ReplicaCommand.REPLICA_DENY,
          new ReplicaServerKey(replica.getId()), null);
    }

      // send a message to notify the requester about the rejection of the
      // server
    Map<String, Object> context = ReplicationHelperBeanFactory.createEmailTemplateContext(
        replicaName, description, comment);
      // The rejection email context carries no replica host, unlike the approval email.
      context.put("externalSystem", systemData);
      sendTemplatedSystemEmail(userData, "scm_replica_request_rejected", context);
  }

  /**
   * Retrieves the replica server having the specified key. Empty and
   * {@code null}-valued IDs are rejected.
   * 
   * @param replicaId
   * @return hibernate entity ReplicaServer
   * @throws NoSuchObjectException
   */
  public ReplicaServer getReplica(ReplicaServerKey replicaId)
      throws NoSuchObjectException {
    ReplicationHelperBeanVerificationUtil.verifyReplicaKey(replicaId);
    ReplicaServer replica = dao.findById(replicaId.getGuid());
    if (replica == null) {
      throw new NoSuchObjectException("No replica server with id '" + replicaId
          + "'");
    }
    return replica;
  }

  /**
   * Retrieves data for a replica server.
   * 
   * @param replicaId
   *          the replica server key
   * @return ReplicaServerDO
   * @throws NoSuchObjectException
   */
  public ReplicaServerDO getReplicaServerDO(ReplicaServerKey replicaId)
		  throws NoSuchObjectException {
	  ReplicaServer replica = getReplica(replicaId);
	  return getReplicaServerDO(replica);
  }

  /**
   * Updates the settings of a replica server.
   * 
   * @param replicaDO
   *          the new replica server settings
   * @throws NoSuchObjectException
   *           if the specified replica server is not found
   * @throws CouldNotCreateReplicaCommandException
   */
  public void setReplicaServerData(ReplicaServerDO replicaDO)
      throws NoSuchObjectException, CouldNotCreateReplicaCommandException {
    if (replicaDO != null && replicaDO.getId() != null) {
      ReplicaServerKey replicaServerKey = replicaDO.getId();
      ReplicaServer replicaServer = getReplica(replicaServerKey);
      // save the old replica server state for the event notification
      IReplicaServer originalReplica = ReplicaUtil.toReplica(replicaServer);

      // The snapshot above is taken before any setter runs, so the event carries the true old
      // values.
      replicaServer.setName(replicaDO.getName());
      replicaServer.setDescription(replicaDO.getDescription());
      replicaServer.setCommandPollPeriod(replicaDO.getCommandPollPeriod());
      replicaServer.setCommandConcurrencyLong(replicaDO.getCommandConcurrencyLong());
      replicaServer.setCommandConcurrencyShort(replicaDO.getCommandConcurrencyShort());
      replicaServer.setPort(replicaDO.getPort());
      replicaServer.setConsolePort(replicaDO.getConsolePort());
      replicaServer.setContextPath(replicaDO.getContextPath());
      replicaServer.setHostname(replicaDO.getHostname());
      replicaServer.setSsl(replicaDO.getSsl());
      replicaServer.setViewerPath(replicaDO.getViewerPath());

      // Approved wins over pending. A null state is what the pending flag maps to. With neither
      // flag set, the stored state, such as DENIED, is kept.
      if (replicaDO.getApproved()) {
        replicaServer.setApprovalState(ReplicaServer.ApprovalState.APPROVED);
      } else if (replicaDO.getPending()) {
        replicaServer.setApprovalState(null);
      }

      dao.update(replicaServer);
      // notify on the update event
      IReplicaServer updatedReplica = ReplicaUtil.toReplica(replicaServer);
      eventService.notifyReplicaEvent(originalReplica, updatedReplica, "update");

      ReplicationStrategy replicationStrategy = getReplicationStrategyForReplica(replicaServer);
      // Only name, description, poll period and concurrency are pushed to the replica. Host, ports
      // and paths change only on the master side.
      if (replicationStrategy.supportsCommandQueue()) {
        // dispatch the properties update command to the replica server
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", replicaDO.getName());
        params.put("description", replicaDO.getDescription());
        params.put("commandPollPeriod", String.valueOf(replicaDO
            .getCommandPollPeriod()));
        params.put("commandConcurrencyLong", String.valueOf(replicaDO
          .getCommandConcurrencyLong()));
        params.put("commandConcurrencyShort", String.valueOf(replicaDO
          .getCommandConcurrencyShort()));
        addCommand(ReplicaCommand.REPLICA_UPDATE_PROPERTIES, replicaServerKey,
          params);
      }
    } else {
      throw new NoSuchObjectException("No ID was supplied for lookup");
    }
  }

  /**
   * Updates the manager of a replica server.
   * 
   * @param replicaKey
   *          a valid replica server key
   * @param userKey
   *          a valid replica server manager key
   * @throws NoSuchObjectException
   */
  public void updateReplicaUser(ReplicaServerKey replicaKey, UserKey userKey)
      throws NoSuchObjectException {
    // The replica and then the user are looked up before anything changes, so an unknown user
    // leaves the replica untouched.
    ReplicaServer replicaServer = getReplica(replicaKey);
    // this call makes sure that the specified user exists
    userService.getUserPOJOFromIdUsingCache(userKey.getGuid(),
        new UserSessionKey[] {});
    // save the old replica state for the event notification
    IReplicaServer originalReplica = ReplicaUtil.toReplica(replicaServer);
    replicaServer.setManagedById(userKey.getGuid());
    dao.update(replicaServer);
    // notify on the update event
    IReplicaServer updatedReplica = ReplicaUtil.toReplica(replicaServer);
    eventService.notifyReplicaEvent(originalReplica, updatedReplica, "update");
  }

  /**
   * Logs the contact of a replica server. Updates field lastContact in table
   * replica_server.
   * 
   * @param replicaKey
   *          the replica key; must not be null
   * @throws NoSuchObjectException
   *           if the replica server was not found
   */
  public void logReplicaContact(ReplicaServerKey replicaKey)
      throws NoSuchObjectException {
    ReplicaServer replica = getReplica(replicaKey);
    replica.setDateLastContact(new Date());
    dao.update(replica);
  }

  /**
   * Converts all the DAO objects to the corresponding {@code ReplicaServerDO}
   * objects.
   * 
   * @param replicas
   *          a valid persistent {@code ReplicaServer} list; never null
   * @return a non-null {@code ReplicaServerDO} list
   */
  private Collection<ReplicaServerDO> getCollectionReplicaServerDO(
      Collection<ReplicaServer> replicas) {
    Collection<ReplicaServerDO> result = new ArrayList<ReplicaServerDO>();
    for (ReplicaServer r : replicas) {
      result.add(getReplicaServerDO(r));
    }
    return result;
  }

  /**
   * Converts a replica server DAO object to the corresponding
   * {@code ReplicaServerDO} object.
   * 
   * @param replica
   *          a valid persistent {@code ReplicaServer} instance; never null
   * @return a non-null {@code ReplicaServerDO} object
   */
  private ReplicaServerDO getReplicaServerDO(ReplicaServer replica) {
    ReplicaServerDO replicaDo = new ReplicaServerDO();
    replicaDo.setId(new ReplicaServerKey(replica.getId()));
    replicaDo.setName(replica.getName());
    replicaDo.setTitle(replica.getName()); // same but just for reporting
    replicaDo.setDescription(replica.getDescription());
    replicaDo.setHostname(replica.getHostname());
    replicaDo.setApproved(replica.isAuthorized());
    replicaDo.setPending(replica.isPending());
    replicaDo.setSsl(replica.isSsl());
    replicaDo.setPort(replica.getPort());
    replicaDo.setConsolePort(replica.getConsolePort());
    replicaDo.setContextPath(replica.getContextPath());
    replicaDo.setViewerPath(replica.getViewerPath());
    replicaDo.setCommandPollPeriod(replica.getCommandPollPeriod());
    replicaDo.setCommandConcurrencyLong(replica.getCommandConcurrencyLong());
    replicaDo.setCommandConcurrencyShort(replica.getCommandConcurrencyShort());
    replicaDo.setDateLastContact(replica.getDateLastContact());

    // A manager who no longer exists fails the whole conversion with SfSystemException.
    UserDO user = getUser(new UserKey(replica.getManagedById()));
    replicaDo.setManagedByFullName(user.getFullName());
    replicaDo.setManagedByUsername(user.getUsername());
    
    ExternalSystemKey sysKey = new ExternalSystemKey(
        replica.getMasterExternalSystemId()); 
    // A missing master system is only logged. Title and adapter name stay unset, while the master
    // ID below is still filled in.
    try {
      ExternalSystemDO masterExternalSystem = integrationService
          .getExternalSystemData(sysKey, new UserSessionKey[] {});
      replicaDo.setMasterSystemTitle(masterExternalSystem.getTitle());
      replicaDo.setMasterSystemAdapterName(masterExternalSystem.getAdapterName());
    } catch (Exception e) {
      smLogger.error("The ReplicaServer is not related to a master ExternalSystem",
          e);
    }
    replicaDo.setMasterSystemId(sysKey);
    // Health needs another replica lookup plus a query of recent commands for every converted
    // replica.
    replicaDo.setHealth(createReplicaHealthMessageKey(new ReplicaServerKey(replica.getId())));


    return replicaDo;
  }

  /**
   * Retrieves all replicas for a particular master external system. This method
   * is meant to be used to get {@code ReplicaServerRow}s that need to contain
   * the master external system ID.
   * 
   * @param masterExternalSystemId
   * @return ReplicaServerRow
   */
  public ReplicaServerList<ReplicaServerRow> getReplicas(
      ExternalSystemKey masterExternalSystemId) throws NoSuchObjectException {
    ReplicaServerList<ReplicaServerRow> replicaServers = ReplicationHelperBeanFactory.newReplicaServerList();
    Collection<ReplicaServer> replicas = dao.findByMaster(masterExternalSystemId.getGuid());

    for (ReplicaServer replica : replicas) {
        ReplicaServerRow replicaRow = new ReplicaServerRow();
        replicaRow.setId(new ReplicaServerKey(replica.getId()));
        ReplicaServer.ApprovalState approval = replica.getApprovalState();
        replicaRow.setApprovalState(approval != null ? approval.toString()
          : null);
        replicaRow.setName(replica.getName());
        replicaRow.setDescription(replica.getDescription());
        replicaRow.setHost(replica.getHostname());
        replicaRow.setManagedByUserId(new UserKey(replica.getManagedById()));
        replicaRow.setMasterExternalSystemId(masterExternalSystemId);
        replicaServers.add(replicaRow);
    }
    return replicaServers;
  }

  /**
   * Creates a repository-specific command and returns the corresponding data
   * object.
   * 
   * @param actionCommand
   *          the command itself; must not be null
   * @param replicaServerId
   * @param repositoryId
   *          the repository that the command is issued for; must not be null
   * @return the created command
   * @throws NoSuchObjectException
   *           if the repository or the replica server are not found
   * @throws CouldNotCreateReplicaCommandException
   *           if the command could not be created
   */
  public ReplicaCommandExecutionDO createReplicaCommand(
      ReplicaCommand actionCommand, ReplicaServerKey replicaServerId, RepositoryKey repositoryId)
      throws NoSuchObjectException, CouldNotCreateReplicaCommandException {
    ReplicaServerDO replicaServer = getReplicaServerDO(replicaServerId);
    ExternalSystemKey masterKey = new ExternalSystemKey(replicaServer.getMasterSystemId());
    RepositoryDO repo = scmHelperBean.getRepositoryData(repositoryId);
    // The repository must belong to the replica's master system. GUIDs are compared, so key object
    // identity does not matter.
    if (!repo.getSystemId().getGuid().equals(masterKey.getGuid())) {
      throw new CouldNotCreateReplicaCommandException(
          "The given repository ID '" + repositoryId
              + "' does not belong to the master external system ID '"
              + masterKey + "', but to " + repo.getSystemId());
    }
    String repoName = repo.getRepositoryPath();
    return addCommand(actionCommand, replicaServerId, repositoryId.getGuid(), repoName, null);
  }

  /**
   * Set up a command for a replica server. It associates the command to a given
   * replica server and a repository, if applicable. It can also specify extra
   * parameters for it (like a targeted SVN revision for instance). Moreover, if
   * no extra parameters are to be provided the params map can be null.
   * 
   * @param command
   *          the command to be created; must not be null
   * @param replicaServerId
   *          the ID of the target replica server; must not be null
   * @param repositoryId
   *          the ID of the repository to which the command corresponds
   * @param repositoryName
   *          the name of the repository for which the operation is performed
   * @param params
   *          map for optional parameters the corresponding replica endpoint will
   *          pick up from the command if available
   * @param verifyRepoName
   *          if {@code true}, a check is performed whether a {@code null}
   *          repository name has been supplied
   * @return the created command
   * @throws NoSuchObjectException
   *           if no replica server with the specified ID is found
   * @throws CouldNotCreateReplicaCommandException
   *           if an error occurs during the creation of the command
   */
  private ReplicaCommandExecutionDO addCommand(ReplicaCommand command,
      ReplicaServerKey replicaServerId, String repositoryId, String repositoryName, Map<String,
          String> params, boolean verifyRepoName)
      throws NoSuchObjectException, CouldNotCreateReplicaCommandException {
    ReplicationHelperBeanVerificationUtil.verifyReplicaCommand(command);
    // Server-level commands skip this check, since they carry no repository name.
    if (verifyRepoName) {
      ReplicationHelperBeanVerificationUtil.verifyString(repositoryName, "repository name");
    }
    ReplicaServer replicaServer = getReplica(replicaServerId);
    // REPLICA_DENY is the only command accepted for a replica that is not authorized. Rejection
    // sets the replica to DENIED before queueing it.
    if (replicaServer.isAuthorized() || command.equals(ReplicaCommand.REPLICA_DENY)) {
      ReplicaCommandExecution cmd = doCreateCommand(command, replicaServer, repositoryId,
    		  repositoryName, params);
      return ReplicationHelperBeanFactory.newReplicaCommandExecutionDO(cmd);
    } else {
      throw new CouldNotCreateReplicaCommandException(
          "The given replica server " + replicaServer.getId()
              + " is not authorized yet");
    }
  }

  /**
   * Calls <code>addCommand</code> with the given parameters and sets
   * the verification flag to true.
   * 
   * @param command
   * @param replicaId
   * @param repositoryId
   * @param repositoryName
   * @param params
   * @return the created command
   * @throws NoSuchObjectException
   * @throws CouldNotCreateReplicaCommandException
   */
  public ReplicaCommandExecutionDO addCommand(ReplicaCommand command,
      ReplicaServerKey replicaId, String repositoryId, String repositoryName, Map<String, String> params)
      throws NoSuchObjectException, CouldNotCreateReplicaCommandException {
    return addCommand(command, replicaId, repositoryId, repositoryName, params, true);
  }

  /**
   * Calls <code>addCommand</code> with null <code>repositoryName</code>,
   * <code>repositoryId</code> and sets the verification flag to false.
   * 
   * @param command
   * @param replicaId
   * @param params
   * @return the created command
   * @throws NoSuchObjectException
   * @throws CouldNotCreateReplicaCommandException
   */
  public ReplicaCommandExecutionDO addCommand(ReplicaCommand command,
      ReplicaServerKey replicaId, Map<String, String> params)
      throws NoSuchObjectException, CouldNotCreateReplicaCommandException {
    return addCommand(command, replicaId, null, null, params, false);
  }

  /**
   * Retrieves a replica command by ID.
   * 
   * @param commandKey
   *          the command ID from ReplicaCommand
   * @return a data object corresponding to the replica command; never null
   * @throws NoSuchObjectException
   *           if the command ID does not (no longer) exist
   */
  public ReplicaCommandExecutionDO getCommand(ReplicaCommandExecutionKey commandKey)
      throws NoSuchObjectException {
    ReplicaCommandExecution cmd = getReplicaCommandExecution(commandKey);
    return ReplicationHelperBeanFactory.newReplicaCommandExecutionDO(cmd);
  }

  /**
   * Retrieves a list of all queued (INITIATED) commands for the specified
   * replica server. If commands have been transmitted (TRANSMITTED) but not
   * acknowledged success/failure by the replica server after a command pull
   * attempt then the command's retransmission counter is either incremented or
   * the command is considered a failure.
   * 
   * @param replicaKey
   *          the replica server ID; must not be null
   * @param runningCommandsKeys
   *          the commands IDs from ReplicaCommand that are currently running on
   *          the corresponding server; must not be null
   * @param maxRetransmissions
   *          the maximum number of allowed retransmissions for a dropped command
   * @return ReplicaCommandExecutionList
   * @throws NoSuchObjectException
   *           if no replica server with the specified id exists
   */
  public ReplicaCommandExecutionList<ReplicaCommandExecutionRow> getQueuedCommands(
      ReplicaServerKey replicaKey, ReplicaCommandExecutionKey[] runningCommandsKeys,
      int maxRetransmissions) throws NoSuchObjectException {
    ReplicationHelperBeanVerificationUtil.verifyReplicaKey(replicaKey);
    if (runningCommandsKeys == null) {
      throw new IllegalArgumentException(
          "The list of running commands ID must be provided.");
    }
    // Zero is accepted and means a dropped command is failed on the next pull.
    if (maxRetransmissions < 0) {
      throw new IllegalArgumentException(
          "The maximum number of retransmissions must be a positive integer.");
    }
    // Contact is logged before anything else, so a poll counts for health even if no commands are
    // pending. This call also rejects unknown replicas.
    logReplicaContact(replicaKey);
    ReplicaServer replica = getReplica(replicaKey);

    // getting all the TRANSMITTED and INITIATED commands
    Collection<ReplicaCommandExecution> commands = replicaCommandDAO.findQueuedCommands(replica);
    Collection<ReplicaCommandExecution> transmCmds = replicaCommandDAO
        .findCommands(replica,
            ReplicaCommandExecution.CommandExecutionState.TRANSMITTED);
    commands.addAll(transmCmds);
    // checking if some commands have timeouted, have got cancelled or need to
    // be assigned a new "deadline" (tick the retransmit counter)
    try {
      // Each queued or transmitted command ends up in one of four ways. A command the replica
      // reports as running is dropped from the reply. A first-time command is marked TRANSMITTED
      // and sent. A previously transmitted command is sent again with its counter incremented. A
      // command past the retransmission limit is failed and dropped.
      List<ReplicaCommandExecutionKey> runningCommands = Arrays
          .asList(runningCommandsKeys);
      Iterator<ReplicaCommandExecution> it = commands.iterator();
      while (it.hasNext()) {
        ReplicaCommandExecution cmd = it.next();
        ReplicaCommandExecutionKey cmdKey = new ReplicaCommandExecutionKey(cmd
            .getId());
        // Running commands are left untouched, so their retransmit counter never grows while the
        // replica works on them.
        if (runningCommands.contains(cmdKey)) {
          // this is the case of a command currently running on the replica: the
          // master has no business doing anything
          it.remove();
          continue;
        }
        // Anything not yet TRANSMITTED goes out for the first time on this pull. It stays in the
        // returned list.
        if (!ReplicaCommandExecution.CommandExecutionState.TRANSMITTED.equals(cmd
            .getState())) {
          // this is the first time the command is received by the replica: mark
          // it as TRANSMITTED
          updateCommand(cmdKey,
              ReplicaCommandExecution.CommandExecutionState.TRANSMITTED, null);
          continue;
        }
        // if we have a second comparison between the current time and the last
        // request for queued commands, the command might be considered
        // cancelled/failed
        if (cmd.getRetransmitCounter().intValue() < maxRetransmissions) {
          // the command has not exceeded the max number of retransmissions: re-assign
          replicaCommandDAO.incrementRetransmissionCounter(cmd);
        } else {
          // Example with maxRetransmissions 2: a command missing from the running list is re-sent
          // while its counter is 0 or 1. On the pull where the counter is 2 it is failed. With 0,
          // the first missed pull fails it.
          updateCommand(cmdKey,
              ReplicaCommandExecution.CommandExecutionState.ACKNOWLEDGED,
              ReplicaCommandExecution.CommandExecutionResult.FAILED);
          it.remove();
        }
      }
    } catch (IllegalCommandExecutionChangeException e) {
      // should never get here since we do the state transition ourselves
    }
    return makeCommandExecutionList(replicaKey, commands);
  }

  /**
   * Retrieves all replication commands having an associated execution state set
   * to the specified value.
   * 
   * @param replicaKey
   *          the replica server ID; must not be null
   * @param state
   *          the execution state; must not be null
   * @return a list of replica command data objects; never null
   * @throws NoSuchObjectException
   *           if no replica server with the specified ID exists
   */
  public ReplicaCommandExecutionList<ReplicaCommandExecutionRow> getCommands(
      ReplicaServerKey replicaKey, ReplicaCommandExecution.CommandExecutionState state)
      throws NoSuchObjectException {
    if (state == null) {
      throw new IllegalArgumentException(
          "The execution state must be"
              + "provided.");
    }
    ReplicaServer replica = getReplica(replicaKey);
    Collection<ReplicaCommandExecution> commands = replicaCommandDAO.findCommands(replica, state);
    return makeCommandExecutionList(replicaKey, commands);
  }

  /**
   * Retrieves all replication commands whose execution result equals the
   * specified value.
   * 
   * @param replicaKey
   *          the replica server ID; must not be null
   * @param result
   *          the desired execution result
   * @return a list of replica command data objects; never null
   * @throws NoSuchObjectException
   *           if no replica server with the specified ID exists
   */
  public ReplicaCommandExecutionList<ReplicaCommandExecutionRow> getCommands(
      ReplicaServerKey replicaKey, ReplicaCommandExecution.CommandExecutionResult result)
      throws NoSuchObjectException {
    if (result == null) {
      throw new IllegalArgumentException(
          "The execution result must be provided.");
    }
    ReplicaServer replica = getReplica(replicaKey);
    Collection<ReplicaCommandExecution> commands = replicaCommandDAO.findCommands(replica, result);
    return makeCommandExecutionList(replicaKey, commands);
  }

  /**
   * Retrieves the most recent commands for a given replica server.
   * 
   * @param replicaKey
   *          the replica server key; must not be null
   * @param startIndex
   *          the first row to consider (0=most recent)
   * @param numberOfRows
   *          the number of entries to return; must not be greater than
   *          {@code MAX_COMMAND_HISTORY_PAGE_SIZE}
   * @return a list of replica command data objects; never null
   * @throws NoSuchObjectException
   *           if the replica server was not found
   */
	  public ReplicaCommandExecutionList<ReplicaCommandExecutionRow> getCommands(ReplicaServerKey replicaKey, 
			  int startIndex, int numberOfRows) throws NoSuchObjectException {
	    // Both the page size and the start index are bounded by MAX_COMMAND_HISTORY_PAGE_SIZE.
	    ReplicationHelperBeanVerificationUtil.verifyScope(numberOfRows, "number of rows", MAX_COMMAND_HISTORY_PAGE_SIZE);
	    ReplicationHelperBeanVerificationUtil.verifyScope(startIndex, "start index", MAX_COMMAND_HISTORY_PAGE_SIZE);
	    ReplicaServer replica = getReplica(replicaKey);
    Collection<ReplicaCommandExecution> commands =
        replicaCommandDAO.findMostRecentCommands(replica, startIndex, numberOfRows);
    return makeCommandExecutionList(replicaKey, commands);
  }

  /**
   * Retrieves the most recent commands for a given replicated repository.
   * 
   * @param replicaKey
   *          the replica server key; must not be null
   * @param repositoryKey
   *          the repository key; must not be null
   * @param startIndex
   *          the first row to consider (0=most recent)
   * @param numberOfRows
   *          the number of entries to return; must not be greater than
   *          {@code MAX_COMMAND_HISTORY_PAGE_SIZE}
   * @return a list of replica command data objects; never null
   * @throws NoSuchObjectException
   *           if the repository or the replica server are unknown
   */
	  public ReplicaCommandExecutionList<ReplicaCommandExecutionRow> getCommandsForReplicatedRepository(
	      ReplicaServerKey replicaKey, RepositoryKey repositoryKey, int startIndex,
	      int numberOfRows) throws NoSuchObjectException {
	    ReplicationHelperBeanVerificationUtil.verifyRepositoryKey(repositoryKey);
	    ReplicationHelperBeanVerificationUtil.verifyScope(numberOfRows, "number of rows", MAX_COMMAND_HISTORY_PAGE_SIZE);
	    ReplicationHelperBeanVerificationUtil.verifyScope(startIndex, "start index", MAX_COMMAND_HISTORY_PAGE_SIZE);
	    ReplicaServer replica = getReplica(replicaKey);
    Collection<ReplicaCommandExecution> repoCommands =
        replicaCommandDAO.findMostRecentCommandsByRepository(replica, 
            repositoryKey .getGuid(), startIndex, numberOfRows);
    return makeCommandExecutionList(replicaKey, repoCommands);
  }

  /**
   * Retrieves a filterable list of commands
   * 
   * @param replicaServerId
   * @param repositoryId
   *          optional
   * @param commandStatus
   *          please see ScmConstants for possible values; must not be null
   * @param commandType
   *          please see ScmConstants for possible values: must not be null
   * @param dateRangeStart
   *          optional
   * @param dateRangeEnd
   *          optional
   * @param startIndex
   *          the first result to be returned
   * @param numberOfRows
   *          the maximum number of results to return
   * @return ReplicaCommandExecutionList
   * @throws NoSuchObjectException
   */
  public ReplicaCommandExecutionList getCommands(
      ReplicaServerKey replicaServerId, RepositoryKey repositoryId, String commandStatus,
      String commandType, Date dateRangeStart, Date dateRangeEnd,
      int startIndex, int numberOfRows) throws NoSuchObjectException {
    // Only the key format is checked here. An unknown replica yields an empty result, not
    // NoSuchObjectException.
    ReplicationHelperBeanVerificationUtil.verifyReplicaKey(replicaServerId);
    ReplicationHelperBeanVerificationUtil.verifyString(commandStatus, "command status");
    ReplicationHelperBeanVerificationUtil.verifyString(commandType, "command type");
    ReplicaCommandExecutionQueryCriteria criteria = new ReplicaCommandExecutionQueryCriteria();
    criteria.setReplicaServerId(replicaServerId.getGuid());
    criteria.setDateRangeStart(dateRangeStart);
    criteria.setDateRangeEnd(dateRangeEnd);
    criteria.setStartIndex(startIndex);
    criteria.setNumberOfRows(numberOfRows);
    if (repositoryId != null) {
      criteria.setRepositoryId(repositoryId.getGuid());
    }
    // Unknown status or type strings throw IllegalArgumentException before the query runs.
    translateCommandStatus(commandStatus, criteria);
    translateCommandType(commandType, criteria);
    Collection<ReplicaCommandExecution> repoCommands =
        replicaCommandDAO.findCommandsByCriteria(criteria);
    return makeCommandExecutionList(new ReplicaServerKey(
        criteria.getReplicaServerId()), repoCommands);
  }

  /**
   * Retrieves a count of commands matching the given criteria
   * 
   * @param replicaServerId
   * @param repositoryId
   *          optional
   * @param commandStatus
   *          (ScmConstants REPLICA_COMMAND_STATUS_*)
   * @param commandType
   *          (ScmConstants REPLICA_COMMAND_TYPE_)
   * @param dateRangeStart
   *          optional
   * @param dateRangeEnd
   *          optional
   * @return long
   * @throws NoSuchObjectException
   */
  public long getCommandsCount(ReplicaServerKey replicaServerId, RepositoryKey repositoryId,
      String commandStatus, String commandType, Date dateRangeStart, Date dateRangeEnd)
      throws NoSuchObjectException {
    ReplicationHelperBeanVerificationUtil.verifyReplicaKey(replicaServerId);
    ReplicationHelperBeanVerificationUtil.verifyString(commandStatus, "command status");
    ReplicationHelperBeanVerificationUtil.verifyString(commandType, "command type");
    ReplicaCommandExecutionQueryCriteria criteria = new ReplicaCommandExecutionQueryCriteria();
    criteria.setReplicaServerId(replicaServerId.getGuid());
    criteria.setDateRangeStart(dateRangeStart);
    criteria.setDateRangeEnd(dateRangeEnd);
    if (repositoryId != null) {
      criteria.setRepositoryId(repositoryId.getGuid());
    }
    translateCommandStatus(commandStatus, criteria);
    translateCommandType(commandType, criteria);
    // This uses the same filters as getCommands but without paging, so it counts all matching
    // rows.
    return replicaCommandDAO.countCommandsByCriteria(criteria);
  }

  /**
   * Matching is exact and case-sensitive. These literals must stay in step with the callers'
   * constants.
   */
  private void translateCommandStatus(String commandStatus,
      ReplicaCommandExecutionQueryCriteria criteria) {
    if ("replicaCommandsAll".equals(commandStatus)) {
      criteria.setCommandStatus(ReplicaCommandExecutionQueryCriteria.CommandStatus.ALL);
    } else if ("replicaCommandPending".equals(commandStatus)) {
      criteria.setCommandStatus(ReplicaCommandExecutionQueryCriteria.CommandStatus.PENDING);
    } else if ("replicaCommandFailed".equals(commandStatus)) {
      criteria.setCommandStatus(ReplicaCommandExecutionQueryCriteria.CommandStatus.FAILED);
    } else if ("replicaCommandSucceeded".equals(commandStatus)) {
      criteria.setCommandStatus(ReplicaCommandExecutionQueryCriteria.CommandStatus.SUCCEEDED);
    } else {
      throw new IllegalArgumentException(
          "The command status "
              + "must equal one of the REPLICA_COMMAND_STATUS_* strings in ScmConstants");
    }
  }

  /**
   * The accepted strings are spelled exactly as below. Callers must send the same spelling.
   */
  private void translateCommandType(String commandType,
      ReplicaCommandExecutionQueryCriteria criteria) {
    if ("repliaCommandTypeAll".equals(commandType)) {
      criteria.setCommandType(ReplicaCommandExecutionQueryCriteria.CommandType.ALL);
    } else if ("repliaCommandTypeServer".equals(commandType)) {
      criteria.setCommandType(ReplicaCommandExecutionQueryCriteria.CommandType.SERVER);
    } else if ("repliaCommandTypeRepository".equals(commandType)) {
      criteria.setCommandType(ReplicaCommandExecutionQueryCriteria.CommandType.REPOSITORY);
    } else {
      throw new IllegalArgumentException(
          "The command type "
              + "must equal one of the REPLICA_COMMAND_TYPE_* strings in ScmConstants");
    }
  }

  /**
   * Updates a replica command. If the state transition is not allowed a type of
   * {@code IllegalCommandExecutionChangeException} is thrown.
   * 
   * @param commandKey
   *          the ID of the command to be updated; must not be null
   * @param state
   *          the new state of the command
   * @param result
   *          the command result
   * @throws NoSuchObjectException
   *           if no command with the specified ID is found
   * @throws IllegalCommandExecutionChangeException
   *           if the state change is impossible
   */
  public void updateCommand(ReplicaCommandExecutionKey commandKey,
      ReplicaCommandExecution.CommandExecutionState state,
      ReplicaCommandExecution.CommandExecutionResult result)
      throws NoSuchObjectException, IllegalCommandExecutionChangeException {
    // At least one of state and result must be given. A result-only update is allowed.
    if (state == null && result == null) {
      throw new IllegalArgumentException("Either the execution state or result or"
          + " both must be provided to update the command.");
    }
    ReplicaCommandExecution cmd = getReplicaCommandExecution(commandKey);

    // The transition is validated before anything is written. A rejected change throws before the
    // DAO update.
    ReplicaCommandStateTransitionHandlerFactory.handle(cmd, state, result);

    replicaCommandDAO.update(cmd, state, result);
    
    // Change Replica repository association to initialized when done
    if (ReplicaCommandExecution.CommandExecutionResult.SUCCEEDED.equals(result)
        && (ReplicaCommand.REPO_ADD.equals(cmd.getCommand()) || 
            ReplicaCommand.REPO_SYNC.equals(cmd.getCommand()))) {
      // An association counts as initialized only after a REPO_ADD or REPO_SYNC succeeds. Failed
      // or other commands leave it as it was.
      repoDAO.setReplicaRepositoryAsInitialized(cmd.getReplicaServer().getId(),
          cmd.getRepositoryId());
    }
  }

  /**
   * Removes a command entirely from the database. NOTE that this may leave the
   * replica server in an inconsistent state if it has started processing this
   * command. As an alternative use {@code updateCommand()} to mark the command
   * state as "acknowledged" and result as "failed" to give the replica server a
   * chance to detect the problem.
   * 
   * @param commandKey
   *          the command ID; must not be null
   * @throws NoSuchObjectException
   *           if no commands with the specified ID exist
   */
  public void deleteCommand(ReplicaCommandExecutionKey commandKey)
      throws NoSuchObjectException {
    ReplicaCommandExecution cmd = getReplicaCommandExecution(commandKey);
    replicaCommandDAO.delete(cmd);
  }

  public RepositoryWithReplicasDO getRepositoryReplicaMap(
      Collection<RepositoryKey> repositories) {
    Map<RepositoryKey, RepositoryReplicaServerList> map = new HashMap<RepositoryKey, RepositoryReplicaServerList>();
    // Null or empty input yields an empty map, never null. Repositories without associations are
    // absent from the map.
    if (null != repositories && !repositories.isEmpty()) {
      String[] repositoryIds = new String[repositories.size()];
      int i = 0;
      for (RepositoryKey repoKey : repositories) {
        // Keys are passed via toString(). This must match the form in which associations store
        // repository IDs.
        repositoryIds[i++] = repoKey.toString();
      }
      Collection<ReplicaRepository> repoReplicas = repoDAO
          .findByRepositoryIds(repositoryIds);
      updateRepoMappedForReplica(map, repoReplicas);
    }
    RepositoryWithReplicasDO rwrDO = new RepositoryWithReplicasDO();
    rwrDO.setRepositoryReplicaMap(map);
    return rwrDO;
  }

  private void updateRepoMappedForReplica(
      Map<RepositoryKey, RepositoryReplicaServerList> map,
      Collection<ReplicaRepository> repoReplicas) {
    for (ReplicaRepository replicaRepo : repoReplicas) {
      RepositoryKey repoId = new RepositoryKey(replicaRepo.getRepositoryId());
      RepositoryReplicaServerList replicas = map.get(repoId);
      // The map entry is created before the replica lookup, so a repository whose only replica is
      // missing still appears with an empty list.
      if (null == replicas) {
        replicas = ReplicationHelperBeanFactory.newRepositoryReplicaServerList();
        map.put(repoId, replicas);
      }
      try {
        ReplicaServerKey replicaId = new ReplicaServerKey(
            replicaRepo.getReplicaId());
        ReplicaServerDO replicaServerDO = getReplicaServerDO(replicaId);
        RepositoryReplicaServerRow repoReplicaRow = createRowFromReplicaServerDO(
            replicaServerDO, replicaRepo.getInitialized());

        updateRepositoryReplicaRowStatus(replicaRepo, repoReplicaRow);
        replicas.add(repoReplicaRow);
      } catch (NoSuchObjectException e) {
        // A dangling association is logged and skipped. The rest of the map is still built.
        smLogger
            .warn(
                "scm_replica_repository contains association with non-existent replica "
                    + replicaRepo.getReplicaId(), e);
      }
    }
  }

  private void updateRepositoryReplicaRowStatus(ReplicaRepository replicaRepo,
      RepositoryReplicaServerRow repoReplicaRow) throws NoSuchObjectException {
    // A PENDING association shows preparing until initialized and pending afterwards. Unlike
    // listRepositoryReplicas, a READY association is judged by the queue even if uninitialized.
    if (ReplicaRepository.Status.PENDING.equals(replicaRepo.getStatus())) {
      if (repoReplicaRow.getInitialized()) {
        repoReplicaRow.setStatus("STATUS_PENDING");
      } else {
        repoReplicaRow.setStatus("STATUS_PREPARING_REPO");
      }
    } else if (ReplicaRepository.Status.READY.equals(replicaRepo.getStatus())) {
      repoReplicaRow.setStatus(getStatusBasedOnQueue(new ReplicaServerKey(
          replicaRepo.getReplicaId()), replicaRepo.getRepositoryId()));
    } else if (ReplicaRepository.Status.PENDING_REMOVAL.equals(replicaRepo
        .getStatus())) {
      repoReplicaRow.setStatus("STATUS_PENDING_REMOVAL");
    }
  }

  private String getStatusBasedOnQueue(ReplicaServerKey replicaServerKey, String repoId)
      throws NoSuchObjectException {
    ReplicaServer replicaServer = getReplica(replicaServerKey);
    int queuedCmds = replicaCommandDAO.findQueuedCommands(replicaServer, repoId)
        .size();
    int transCmds = replicaCommandDAO.findCommands(replicaServer, repoId,
        ReplicaCommandExecution.CommandExecutionState.TRANSMITTED).size();
    return getStatusBasedOnCommandCount(queuedCmds, transCmds);
  }

  private String getStatusBasedOnQueueWithDefault(ReplicaServerKey replicaServerKey, String repoId) {
    try {
      return getStatusBasedOnQueue(replicaServerKey, repoId);
    } catch (NoSuchObjectException e) {
      // An unknown replica is reported as ready rather than failing the listing.
      return "STATUS_READY";
    }
  }

  private String getStatusBasedOnCommandCount(int queuedCmds, int transCmds) {
    if (queuedCmds == 0 && transCmds == 0) {
      return "STATUS_READY";
    }
    // Queued commands take precedence. Example: 2 queued and 1 transmitted give STATUS_PENDING,
    // and 0 queued and 1 transmitted give STATUS_UPDATING.
    if (queuedCmds > 0) {
      return "STATUS_PENDING";
    }
    if (transCmds > 0) {
      return "STATUS_UPDATING";
    }
    throw new IllegalArgumentException("Queued Commands count: " + queuedCmds
        + " Transmitted commands count" + transCmds);
  }
  
  public RepositoryReplicaServerList listRepositoryReplicas(RepositoryKey repositoryKey) {
    ReplicationHelperBeanVerificationUtil.verifyRepositoryKey(repositoryKey);
    RepositoryDO repositoryData;
    try {
      repositoryData = scmHelperBean.getRepositoryData(repositoryKey);
    } catch (NoSuchObjectException e) {
      throw new IllegalArgumentException("No repository with key=" + repositoryKey);
    }
    ExternalSystemKey systemKey = repositoryData.getSystemId();
    // Only approved replicas of the repository's master system are listed. Unapproved ones never
    // appear, even with an association row.
    Collection<ReplicaServerDO> allReplicas = listReplicas(systemKey, true);
    RepositoryReplicaServerList replicas = ReplicationHelperBeanFactory.newRepositoryReplicaServerList();
    // This returns before any association lookup when the master system has no approved replicas.
    if (allReplicas.isEmpty()) {
      return replicas;
    }
    String[] repoIds = {repositoryKey.getGuid()};
    Collection<ReplicaRepository> repoReplicas = repoDAO.findByRepositoryIds(repoIds);
    Set<String> enabledIds = new HashSet<String>();
    Set<String> pendingIds = new HashSet<String>();
    Set<String> pendingRemovalIds = new HashSet<String>();
    Map<String, Boolean> initializedIds = new HashMap<String, Boolean>(repoReplicas.size());
    // Replica IDs are unique per repository here. A second row for the same replica would
    // overwrite its initialized flag.
    for (ReplicaRepository replica : repoReplicas) {
      initializedIds.put(replica.getReplicaId(), replica.getInitialized());
      if (ReplicaRepository.Status.READY.equals(replica.getStatus())) {
        enabledIds.add(replica.getReplicaId());
      } else if (ReplicaRepository.Status.PENDING.equals(replica.getStatus())) {
        pendingIds.add(replica.getReplicaId());
      } else if (ReplicaRepository.Status.PENDING_REMOVAL.equals(replica.getStatus())) {
        pendingRemovalIds.add(replica.getReplicaId());
      }
    }
    for (ReplicaServerDO replicaServerDO : allReplicas) {
      ReplicaServerKey replicaServerKey = replicaServerDO.getId();
      String replicaId = replicaServerKey.getGuid();
      RepositoryReplicaServerRow replica = createRowFromReplicaServerDO(replicaServerDO,
          initializedIds.get(replicaId));
      // An uninitialized association shows as preparing whatever its status. Replicas with no
      // association are listed without a status.
      if (initializedIds.containsKey(replicaId) && !initializedIds.get(replicaId)) {
        replica.setStatus("STATUS_PREPARING_REPO");
      } else if (enabledIds.contains(replicaId)) {
        // For READY associations the status comes from the command queue. A replica that vanished
        // meanwhile defaults to STATUS_READY.
        replica.setStatus(getStatusBasedOnQueueWithDefault(replicaServerKey, repositoryKey.getGuid()));
      } else if (pendingIds.contains(replicaId)) {
        replica.setStatus("STATUS_PENDING");
      } else if (pendingRemovalIds.contains(replicaId)) {
        replica.setStatus("STATUS_PENDING_REMOVAL");
      }
      replicas.add(replica);
    }
    return replicas;
  }
    
  public void replicateRepository(RepositoryKey repositoryKey,
      Collection<ReplicaServerKey> replicaKeys) throws
      NoSuchObjectException, CouldNotCreateReplicaCommandException {
    ReplicationHelperBeanVerificationUtil.verifyRepositoryKey(repositoryKey);
    ReplicationHelperBeanVerificationUtil.verifyReplicaKeys(replicaKeys);
    String repositoryId = repositoryKey.getGuid();
    RepositoryDO repositoryDO = scmHelperBean.getRepositoryData(repositoryKey);
    ReplicationStrategy replicationStrategy = getReplicationStrategyForRepo(repositoryDO);
    for (ReplicaServerKey replicaKey : replicaKeys) {
      // The command is created before the association row. If the replica is unauthorized or
      // belongs to another master, the call throws and no row is created for it. Replicas earlier
      // in the loop stay processed.
      if (replicationStrategy.supportsCommandQueue()) {
        // one command per repository
        createReplicaCommand(ReplicaCommand.REPO_ADD, replicaKey, repositoryKey);
      }
      // store the repository reference in the local replica repository list
      // as well
      repoDAO.create(replicaKey.getGuid(), repositoryId, ReplicaRepository.Status.PENDING);
      // Adapter notification failures are only logged. The association and command remain.
      try {
        ScmAdapter scmAdapter = (ScmAdapter)integrationService.getConnection(
            repositoryDO.getSystemId(), new UserSessionKey[]{});
        scmAdapter.addReplicaRepository(replicaKey.getGuid(), repositoryId);
      } catch (ExternalSystemInvalidException e) {
        smLogger.error("Unable ot get ScmAdapter for a master ExternalSystem", e);
      }
    }
  }

  public void removeRepositoryFromReplicas(RepositoryKey repositoryKey,
      Collection<ReplicaServerKey> replicaKeys) throws
      NoSuchObjectException, CouldNotCreateReplicaCommandException {
    ReplicationHelperBeanVerificationUtil.verifyRepositoryKey(repositoryKey);
    ReplicationHelperBeanVerificationUtil.verifyReplicaKeys(replicaKeys);
    RepositoryDO repositoryDO = scmHelperBean.getRepositoryData(repositoryKey);
    ReplicationStrategy replicationStrategy = getReplicationStrategyForRepo(repositoryDO);
    // All remove commands are queued before any association is marked, so an unauthorized replica
    // aborts the call with no status change.
    if (replicationStrategy.supportsCommandQueue()) {
      for (ReplicaServerKey replicaKey : replicaKeys) {
        createReplicaCommand(ReplicaCommand.REPO_REMOVE, replicaKey, repositoryKey);
      }
    }
    
    String repositoryId = repositoryKey.getGuid();
    Collection<ReplicaRepository> entities = repoDAO
        .findByRepositoryIds(new String[] { repositoryId });
    // mark these as PENDING_REMOVAL
    for (ReplicaRepository rr : entities) {
      for (ReplicaServerKey replicaKey : replicaKeys) {
        // Only replicas that already have an association are marked and reported to the adapter.
        // Other keys in the list are ignored here.
        if (rr.getReplicaId().equals(replicaKey.getGuid())) {
          rr.setStatus(ReplicaRepository.Status.PENDING_REMOVAL);
          repoDAO.update(rr);
          try {
            ScmAdapter scmAdapter = (ScmAdapter)integrationService.getConnection(
                repositoryDO.getSystemId(), new UserSessionKey[]{});
            scmAdapter.removeReplicaRepository(
                replicaKey.getGuid(), repositoryId);
          } catch (ExternalSystemInvalidException e) {
            smLogger.error("Unable ot get ScmAdapter for a master ExternalSystem", e);
          }          
        }
      }
    }
  }
  

  /**
   * For a given replica server it returns the repositories that are cloned for there. If it
   * cannot find the replica server it throws a {@code NoSuchObjectException}.
   * 
   * @param replicaKey the {@code ReplicaServerKey} instance identifying the replica server
   * @return list of replica repositories
   * @throws NoSuchObjectException if no replica server is found for the given replica key
   */
  public ReplicaRepositoryList<ReplicaRepositoryRow> listReplicaRepositories(
      ReplicaServerKey replicaKey) throws NoSuchObjectException {
    // this first call already would throw the NoSuchObjectException
    getReplica(replicaKey);
    ReplicaRepositoryList<ReplicaRepositoryRow> repositoryList = 
      ReplicationHelperBeanFactory.newReplicaRepositoryList();
    Collection<ReplicaRepository> repos = repoDAO.findByReplicaIds(
        new String[]{replicaKey.getGuid()});
    // Null or empty results give an empty list, never null.
    if (repos == null || repos.isEmpty()) {
      return repositoryList;
    } else {
      for (ReplicaRepository repo : repos) {
        ReplicaRepositoryRow row = ReplicationHelperBeanFactory.newReplicaRepositoryRow(repo);
        repositoryList.add(row);
      }
      return repositoryList;
    }    
  }

  /**
   * Finds all 'old' commands that have been in QUEUED or TRANSMITTED status for too long.
   * Those that have been waiting for too long will be transitioned through the pipeline:
   * QUEUED to TRANSMITTED to ACKNOWLEDGED with a FAILED status
   * 
   * @param staleThreshold
   *          The number of seconds to use as the threshold to flag commands as "old"
   */
  public void purgeStaleReplicaCommands(int staleThreshold) {
    long now = System.currentTimeMillis();
    // Example: staleThreshold 3600 moves the cut-off one hour back. The DAO only pre-selects
    // candidates and the per-replica check below decides.
    long timestamp = now - staleThreshold * 1000;
    Date tsDate = new Date(timestamp);
    Collection<ReplicaCommandExecution> commands =
        replicaCommandDAO.findOldQueuedCommands(tsDate);
    smLogger.debug("Looking for replica commands older than " + tsDate);
    for (ReplicaCommandExecution cmd : commands) {
      // A command is failed only if it is older than both the global staleThreshold and its own
      // replica's window. Example: poll period 60 s gives 2.1 * 60 * 1000 = 126000 ms. A command
      // last touched 200 s ago fails, while one touched 100 s ago is kept even if the query
      // returned it.
      ReplicaServer replica = cmd.getReplicaServer();
      // fail the command if it has not been touched within the minimum fetch
      // factor times the replica's poll period
      timestamp = now - (long) (MINIMUM_FETCH_PERIODS
          * replica.getCommandPollPeriod() * 1000);
      // The last update time counts as the last touch. The creation time is used only for commands
      // never updated.
      long cmdContact = null != cmd.getUpdatedAt() ? cmd.getUpdatedAt()
          .getTime() : cmd.getCreatedAt().getTime();
      if (timestamp > cmdContact) {
        // first pass in transitioning the command
        ReplicaCommandStateTransitionHandlerFactory.handle(cmd,
            ReplicaCommandExecution.CommandExecutionState.TRANSMITTED, null);
        // The transitions are applied in memory in pipeline order, first to TRANSMITTED and then
        // to ACKNOWLEDGED/FAILED. That way the handler sees a legal path even for commands still
        // queued.
        ReplicaCommandStateTransitionHandlerFactory.handle(cmd,
            ReplicaCommandExecution.CommandExecutionState.ACKNOWLEDGED,
            ReplicaCommandExecution.CommandExecutionResult.FAILED);
        // second pass
        replicaCommandDAO
            .updateWithNewTransaction(
                cmd,
                ReplicaCommandExecution.CommandExecutionState.ACKNOWLEDGED,
                ReplicaCommandExecution.CommandExecutionResult.FAILED);
        // Each failed command is written in its own transaction. A later failure in this loop does
        // not roll back commands already marked.
        smLogger.warn("Replica command " + cmd.getId() + " for replica "
            + replica.getId()
            + " is being marked as failed due to failure of replica"
            + " to make contact.");
      }
    }
  }

  /**
   * SCM Update event handler that converts a non-synchronous repo event 
   * to repository sync commands
   * 
   * @param event a commit event representing an SVN Commit
   */
  public void handleCommitEvent(CommitEvent event) {
    // Find the replicas of the committed repository
    Collection<ReplicaRepository> entities = repoDAO
        .findByRepositoryIds(new String[] { event.getRepositoryKey().getGuid() });
    // Repositories with no replica associations return here before the commit is loaded.
    if (entities == null || entities.size() == 0) {
      return;
    }
    // At this point, we have at least 1 replica that cares about the fact 
    // that this commit changed the repository in some way.  
    // Construct replica commands for these replicas
    Map<String,String> params = new HashMap<String,String>();
    
    // The cast assumes commit events always carry a CommitDO.
    CommitDO commit = (CommitDO)event.getUpdateDO();
    params.put("commitId", commit.getId().getGuid());
    ScmFileList commitFileList = commit.getFiles();
    // The revision comes from the first file of the commit. A commit without files sends only the
    // commit ID.
    if (commitFileList != null && commitFileList.size() > 0) {
      params.put("revision", ((ScmFileRow)commitFileList.get(0)).getVersion());
    } 
    
    try {
      // Operation "update" means revision properties changed, so only those are copied. Every
      // other operation triggers a full sync.
      ReplicaCommand replicaCommand = "update".equals(event.getEventOperation())
        ? ReplicaCommand.REPO_COPY_REVPROPS
        : ReplicaCommand.REPO_SYNC;

      RepositoryDO repo = scmHelperBean.getRepositoryData(event
          .getRepositoryKey());
      ReplicationStrategy replicationStrategy = getReplicationStrategyForRepo(repo);
      if (replicationStrategy.supportsCommandQueue()) {
          // one command per repository
          for (ReplicaRepository rr : entities) {        
            // Commands go to every associated replica, whatever its association status. One
            // failure ends the loop, so later replicas get no command for this commit.
            addCommand(replicaCommand, new ReplicaServerKey(rr.getReplicaId()), repo.getId().getGuid(), repo.getRepositoryPath(), params);
          }
      }
    } catch (NoSuchObjectException e) {
      // Errors are logged, not thrown, so the commit event itself never fails because of
      // replication.
      smLogger.error("Unable to create repo sync replication command", e);
    } catch (CouldNotCreateReplicaCommandException e) {
      smLogger.error("Unable to create replica sync command", e);
    }
  }

  /**
   * Determines the URL of the replica viewer which displays the contents of the
   * specified file or the repository itself.
   * 
   * @param repository
   * @param file
   * @param revision
   * @param replicaId
   * @return String
   */
  public String getScmReplicaViewerUrl(FolderPath repository, String file,
      String revision, ReplicaServerKey replicaId) {
    // build the replica URL based on the details already available and
    // append the replica ID as a request parameter
    String href = scmHelperBean.getScmViewerUrl(repository, null, null, false);
    // The separator depends on whether the viewer URL already has a query string. Example:
    // ".../viewvc?system=x" gets "&replicaId=…", while ".../viewvc" gets "?replicaId=…". A '?' at
    // index 0 is not treated as a query.
    return href + (href.indexOf('?') > 0 ? '&' : '?') + "replicaId=" + replicaId.getGuid();
  }

  /**
   * Determines the URL of the API endpoint for the specified replica.
   * 
   * @param repository
   * @param replicaId
   * @return String
   * @throws NoSuchObjectException
   */
  public String getScmApiUrl(FolderPath repository, String replicaId)
      throws NoSuchObjectException {
    StringBuilder url = new StringBuilder(128);
    ReplicaServer replica = getReplica(new ReplicaServerKey(replicaId));
    boolean isSsl = replica.isSsl();
    url.append(isSsl ? "https://" : "http://");
    url.append(replica.getHostname());
    ReplicationStrategy replicationStrategy = getReplicationStrategyForReplica(replica);
    int port = replicationStrategy.getScmReplicaViewerPort(replica);
    // the port is only added to the URL if it's not HTTP/80 and HTTPS/443
    if ((isSsl && port != 443) || (!isSsl && port != 80)) {
      url.append(':').append(port);
    }
    replicationStrategy.appendApiContext(url);
    return url.toString();
  }

  /**
   * Creates a replication command and notifies that it has been successfully
   * transmitted to the corresponding replica server.
   * 
   * @param replicaServerKey
   * @param repositoryKey
   * @return String
   * @throws NoSuchObjectException
   * @throws CouldNotCreateReplicaCommandException
   * @throws IllegalCommandExecutionChangeException
   */
  public String notifyReplicationStarted(ReplicaServerKey replicaServerKey,
      RepositoryKey repositoryKey) throws NoSuchObjectException,
      CouldNotCreateReplicaCommandException,
      IllegalCommandExecutionChangeException {
    ReplicationHelperBeanVerificationUtil.verifyReplicaKey(replicaServerKey);
    ReplicationHelperBeanVerificationUtil.verifyRepositoryKey(repositoryKey);
    // Called only for its check: it throws NoSuchObjectException for an unknown repository. The
    // result is not used.
    scmHelperBean.getRepositoryData(repositoryKey);
    // This throws NoSuchObjectException when the replica has no association with the repository.
    ReplicaRepository replicaRepository = repoDAO.findByReplicaIdAndRepositoryId(
        replicaServerKey.getGuid(), repositoryKey.getGuid());
    // The association's status picks the command: PENDING gives REPO_ADD, READY gives REPO_SYNC,
    // PENDING_REMOVAL gives REPO_REMOVE. Any other status is refused.
    ReplicaCommand command = replicationRepoStatusToCommand.get(replicaRepository.getStatus());
    if (command == null) {
      throw new CouldNotCreateReplicaCommandException("Unable to determine command for status " + replicaRepository.getStatus());  
    }
      
    logReplicaContact(replicaServerKey);
    ReplicaCommandExecutionDO commandExecution = createReplicaCommand(
        command, replicaServerKey, repositoryKey);
    ReplicaCommandExecutionKey commandKey = commandExecution.getId();
    // The command is created and immediately marked TRANSMITTED, because the replica reporting
    // this is already working on it.
    updateCommand(commandKey, ReplicaCommandExecution.CommandExecutionState.TRANSMITTED, null);
    return commandKey.getGuid();
  }


  /**
   * This is read only by notifyReplicationStarted. A status added to ReplicaRepository.Status
   * without an entry here makes that call fail.
   */
  private static final ImmutableMap<ReplicaRepository.Status, ReplicaCommand> replicationRepoStatusToCommand =
      ImmutableMap.of(ReplicaRepository.Status.PENDING, ReplicaCommand.REPO_ADD,
          ReplicaRepository.Status.READY, ReplicaCommand.REPO_SYNC,
          ReplicaRepository.Status.PENDING_REMOVAL, ReplicaCommand.REPO_REMOVE);

  /**
   * Updates the status of a pending replication command by recording the
   * success or the failure.
   * 
   * @param replicaServerKey
   * @param commandKey
   * @param result
   * @throws NoSuchObjectException
   * @throws IllegalCommandExecutionChangeException
   */
  public void notifyReplicationCompleted(ReplicaServerKey replicaServerKey,
      ReplicaCommandExecutionKey commandKey, 
      ReplicaCommandExecution.CommandExecutionResult result)
      throws NoSuchObjectException, IllegalCommandExecutionChangeException {
    ReplicationHelperBeanVerificationUtil.verifyReplicaKey(replicaServerKey);
    ReplicationHelperBeanVerificationUtil.verifyCommandKey(commandKey);
    // Contact is logged before the result is stored, so a rejected state change still counts as
    // contact.
    logReplicaContact(replicaServerKey);
    updateCommand(commandKey, ReplicaCommandExecution.CommandExecutionState.ACKNOWLEDGED, result);
  }

  public void notifyReplicationReset(ReplicaServerKey replicaServerKey) 
      throws NoSuchObjectException, IllegalCommandExecutionChangeException {
    ReplicationHelperBeanVerificationUtil.verifyReplicaKey(replicaServerKey);
    logReplicaContact(replicaServerKey);
    ReplicaServer replica = getReplica(replicaServerKey);
    // getting all the TRANSMITTED and INITIATED commands
    Collection<ReplicaCommandExecution> commands = replicaCommandDAO.findCommands(replica,
        ReplicaCommandExecution.CommandExecutionState.TRANSMITTED);
    // Queued commands are added to the transmitted ones and every one is failed. The replica
    // re-requests work after a reset.
    commands.addAll(replicaCommandDAO.findQueuedCommands(replica));
    Iterator<ReplicaCommandExecution> it = commands.iterator();
    while (it.hasNext()) {
      ReplicaCommandExecution cmd = it.next();
      ReplicaCommandExecutionKey cmdKey = new ReplicaCommandExecutionKey(
          cmd.getId());
      // queued commands pass through TRANSMITTED first, as the pipeline requires
      if (!ReplicaCommandExecution.CommandExecutionState.TRANSMITTED.equals(cmd.getState())) {
        updateCommand(cmdKey,
            ReplicaCommandExecution.CommandExecutionState.TRANSMITTED, null);
      }
      updateCommand(cmdKey,
          ReplicaCommandExecution.CommandExecutionState.ACKNOWLEDGED,
          ReplicaCommandExecution.CommandExecutionResult.FAILED);
    }
  }

  /**
   * Creates a replica repository row based on a replica server data object.
   * 
   * @param replicaServerDO
   * @param initialized
   *          indicates whether the replica has been initialized
   * @return a repository replica server row, never null
   */
  private RepositoryReplicaServerRow createRowFromReplicaServerDO(
      ReplicaServerDO replicaServerDO, Boolean initialized) {
    RepositoryReplicaServerRow replica = new RepositoryReplicaServerRow();
    replica.setId(new ReplicaServerKey(replicaServerDO.getId()));
    replica.setName(replicaServerDO.getName());
    replica.setDescription(replicaServerDO.getDescription());
    replica.setHostname(replicaServerDO.getHostname());
    replica.setSsl(replicaServerDO.getSsl());
    replica.setPort(replicaServerDO.getPort());
    replica.setContextPath(replicaServerDO.getContextPath());
    replica.setManagedByUsername(replicaServerDO.getManagedByUsername());
    replica.setManagedByFullName(replicaServerDO.getManagedByFullName());
    replica.setHealth(createReplicaHealthMessageKey(replica.getId()));
    replica.setInitialized(initialized);
    replica.setAdapterName(replicaServerDO.getMasterSystemAdapterName());
    return replica;
  }

  /**
   * Creates a replica server in the database. If the external system does not
   * support replication a type of {@code CouldNotCreateReplicaException} is
   * raised.
   * 
   * @param name
   * @param host
   * @param consolePort
   * @param port
   * @param ssl
   * @param viewerPath
   * @param description
   * @param managedBy
   *          the ID of the user managing the replica server
   * @param systemId
   *          the ID of the external system to which the replica server belongs
   *          to
   * @return the created replica server
   * @throws CouldNotCreateReplicaException
   */
  private ReplicaServer doCreateReplica(String name, String host, int consolePort, int port,
      boolean ssl, String viewerPath, String description, String managedBy,
      ExternalSystemKey systemId) throws CouldNotCreateReplicaException {
    ExternalSystemDO systemDO = getExternalSystem(systemId, false);
    ReplicationStrategy replicationStrategy = ReplicationStrategyProvider.get(systemDO);
    if (!replicationStrategy.isReplicationSupported()) {
      throw new CouldNotCreateReplicaException("Unable to create replica. " +
          "Replication not supported for " + systemDO.getAdapterName() + " adapter.");
    }
    String contextPath;
    try {
      // A strategy that cannot build a context path fails the registration before any row is
      // written.
      contextPath = replicationStrategy.buildContextPath();
    } catch (ContextPathException e) {
      throw new CouldNotCreateReplicaException(e.getMessage());
    }
    // The create event fires only after the row exists, and before the approval request is made.
    ReplicaServer replicaServer = dao.create(name, description, host, consolePort, port, 
        ssl, contextPath, viewerPath, managedBy, systemId.getGuid());
    // notify on the creation event
    IReplicaServer replica = ReplicaUtil.toReplica(replicaServer);
    eventService.notifyReplicaEvent(replica, replica, "create");
    return replicaServer;
  }

  /**
   * Persists a command for a replica server, optionally bound to a repository
   * and carrying extra parameters.
   * 
   * @param command
   * @param replicaServer
   * @param repositoryId
   * @param repositoryName
   * @param params
   * @return ReplicaCommandExecution
   */
  private ReplicaCommandExecution doCreateCommand(
      ReplicaCommand command, ReplicaServer replicaServer, String repositoryId,
      String repositoryName, Map<String, String> params) {
    ReplicaCommandExecution newCommand = null;
    // An empty map is treated like null. A null repositoryName selects the server-level overloads
    // even if a repositoryId is given.
    if (params == null || params.size() == 0){
      newCommand = repositoryName == null ? 
        replicaCommandDAO.create(command, replicaServer) : 
        replicaCommandDAO.create(command, replicaServer, repositoryId, repositoryName);
    } else {
      newCommand = repositoryName == null ? 
        replicaCommandDAO.create(command, replicaServer, params) : 
        replicaCommandDAO.create(command, replicaServer, repositoryId, repositoryName, params);
    }
    return newCommand;
  }

  /**
   * Retrieves an external system DO.
   * 
   * @param systemId
   *          the external system ID; must not be null
   * @param isReturnNull
   *          if {@code false}, a type of {@code NoSuchObjectException} is
   *          wrapped in {@code SfSystemException} and rethrown
   * @return an external system DO instance, or {@code null}
   */
  private ExternalSystemDO getExternalSystem(String systemId,
      boolean isReturnNull) {
    return getExternalSystem(new ExternalSystemKey(systemId), isReturnNull);
  }

  /**
   * Retrieves an external system DO.
   * 
   * @param systemId
   *          the external system ID; must not be null
   * @param isReturnNull
   *          if {@code false}, a type of {@code NoSuchObjectException} is
   *          wrapped in {@code SfSystemException} and rethrown
   * @return an external system DO instance, or {@code null}
   */
  private ExternalSystemDO getExternalSystem(ExternalSystemKey systemId,
      boolean isReturnNull) {
    ExternalSystemDO systemDO = null;
    try {
      systemDO = integrationService.getExternalSystemData(systemId,
          new UserSessionKey[] {});
    } catch (NoSuchObjectException e) {
      // With isReturnNull true, an unknown system yields null and the caller must check it.
      if (!isReturnNull) {
        throw new SfSystemException(e);
      }
    }
    return systemDO;
  }

  /**
   * Retrieves a user DO.
   * 
   * @param username
   *          the username; must not be null
   * @param isReturnNull
   *          if {@code false}, a type of {@code InvalidUsernameException} is
   *          wrapped into a {@code SfSystemException} and rethrown
   * @return a user DO instance, or {@code null}
   */
  private UserDO getUser(String username, boolean isReturnNull) {
    UserDO userData = null;
    try {
      userData = userService.getUserData(username, false, false,
          new UserSessionKey[] {});
    } catch (InvalidUsernameException e) {
      // With isReturnNull true, an unknown username yields null instead of an exception.
      if (!isReturnNull) {
        throw new SfSystemException(e);
      }
    }
    return userData;
  }

  /**
   * Retrieves a user DO. A type of {@code NoSuchObjectException} is wrapped
   * into a {@code SfSystemException} and rethrown.
   * 
   * @param userId
   *          the user ID; must not be null
   * @return a user DO instance
   */
  private UserDO getUser(UserKey userId) {
    UserDO userData = null;
    try {
      userData = userService.getUserDataByUserKey(userId, false, false,
          new UserSessionKey[] {});
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    }
    return userData;
  }

  /**
   * Checks whether a replica server with 'name' already has a pending request
   * for replication on 'hostname'.
   * 
   * @param name
   * @param hostname
   * @throws ObjectAlreadyExistsException
   */
  private void assertUniqueRequest(String name, String hostname)
      throws ObjectAlreadyExistsException {
    // Listing requests also deletes requests whose creator or external system no longer exists, so
    // this check can remove stale requests as a side effect.
    ReplicaRequestList requestList = listReplicaRequests();
    for (Iterator iterator = requestList.iterator(); iterator.hasNext();) {
      ReplicaRequestRow requestRow = (ReplicaRequestRow) iterator.next();
      if (requestRow.getName().equals(name)
          && requestRow.getHost().equals(hostname)) {
        throw new ObjectAlreadyExistsException("There is already a pending "
            + "request for " + name + " :: " + hostname);
      }
    }
    // Only APPROVED replicas block a new registration here. Pending ones are covered by the
    // request check above, and denied ones never block.
    Collection<ReplicaServer> replicas = dao.findAll();
    for (ReplicaServer replica : replicas) {
      if (ReplicaServer.ApprovalState.APPROVED == replica.getApprovalState()
          && replica.getName().equals(name)
          && replica.getHostname().equals(hostname)) {
        throw new ObjectAlreadyExistsException("Replica " + replica.getId()
            + " has name=" + name + " and hostname=" + hostname);
      }
    }
  }

  /**
   * Deletes a request for '*' (any) reason.
   * 
   * @param requestKey
   * @param reason
   */
  private void deleteRequest(RequestKey requestKey, String reason) {
    // A request that disappears between listing and deletion surfaces as SfSystemException.
    smLogger.warn("Removing a repository Request because: " + reason);
    try {
      requestApprovalService
          .deleteRequest(requestKey, new UserSessionKey[] {});
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    }
  }

  /**
   * Iterates over a list of replication commands corresponding to a particular
   * replica to generate their DO representations.
   * 
   * @param replicaId
   *          the replica server key; must not be null
   * @param commands
   *          a set of persistent commands; must not be null
   * @return a list of replica commands; never null
   */
  private ReplicaCommandExecutionList<ReplicaCommandExecutionRow> makeCommandExecutionList(
      ReplicaServerKey replicaId, Collection<ReplicaCommandExecution> commands) {
    ReplicationHelperBeanVerificationUtil.verifyReplicaKey(replicaId);
    if (commands == null) {
      throw new IllegalArgumentException(
          "The list of commands must be provided.");
    }
    ReplicaCommandExecutionList<ReplicaCommandExecutionRow> cmds = ReplicationHelperBeanFactory.newReplicaCommandExecutionList();
    for (ReplicaCommandExecution cmd : commands) {
    	ReplicaCommandExecutionRow cmdRow = new ReplicaCommandExecutionRow();
      cmdRow.setId(new ReplicaCommandExecutionKey(cmd.getId()));
      cmdRow.setCommand(cmd.getCommand().toString());
      cmdRow.setRespositoryName(cmd.getRepositoryName());
      cmdRow.setRepositoryId(cmd.getRepositoryId());
      // The title falls back to the raw repository ID when the repository no longer exists, so
      // history of deleted repositories still lists.
      if (null != cmd.getRepositoryId()) {
        try {
          RepositoryDO repo = scmHelperBean.getRepositoryData(new RepositoryKey(cmd.getRepositoryId()));
          cmdRow.setRepositoryTitle(repo.getTitle());
        } catch (NoSuchObjectException e) {
          cmdRow.setRepositoryTitle(cmd.getRepositoryId());
          smLogger.warn("Could not locate Repository record for "
              + cmd.getRepositoryId());
        }
      }
      cmdRow.setReplicaServerId(replicaId);
      cmdRow.setCreatedAt(cmd.getCreatedAt());
      cmdRow.setUpdatedAt(cmd.getUpdatedAt());
      cmdRow.setState(createCommandStateMessageKey(cmd));
      ReplicaCommandExecution.CommandExecutionResult result = cmd.getResult();
      cmdRow.setResult(result != null ? result.toString() : null);
      NamedValues params = new NamedValues();
      for (ReplicaCommandParameter param : cmd.getParameters()) {
        params.put(param.getName(), param.getValue());
        // The revision also stays in the generic parameter map, since the put above runs first.
        if ("revision".equals(param.getName())) {
          Integer revision = null;
          try {
            // A non-numeric revision is shown as -1 instead of failing the whole list.
            revision = Integer.parseInt(param.getValue());
          } catch (NumberFormatException nfe) {
            revision = new Integer(-1);
          }
          cmdRow.setRevision(revision);
          continue;
        }
        if ("commitId".equals(param.getName())) {
          cmdRow.setCommitId(param.getValue());
        }
      }
      cmdRow.setParameters(params);
      cmds.add(cmdRow);
    }
    return cmds;
  }

  /**
   * Creates the external message key based on the state of a replica command.
   * 
   * @param cmd
   * @return String
   */
  private String createCommandStateMessageKey(ReplicaCommandExecution cmd) {
    // TRANSMITTED shows as "pending". ACKNOWLEDGED shows as success only with a SUCCEEDED result
    // and as failure otherwise. Every other state, such as INITIATED, shows as "unacknowledged".
    if (cmd.getState() == ReplicaCommandExecution.CommandExecutionState.TRANSMITTED) {
      return "replica.command.state.pending";
    } else if (cmd.getState() == ReplicaCommandExecution.CommandExecutionState.ACKNOWLEDGED) {
      return (cmd.getResult() == ReplicaCommandExecution.CommandExecutionResult.SUCCEEDED) ? "replica.command.state.success"
          : "replica.command.state.failure";
    } else {
      return "replica.command.state.unacknowledged";
    }
  }

  /**
   * Creates the external message key corresponding to the health of a replica
   * server.
   * 
   * @param replicaServerKey
   * @return String
   */
  private String createReplicaHealthMessageKey(ReplicaServerKey replicaServerKey) {
    ReplicaServer replicaServer = dao.findById(replicaServerKey.getGuid());
    Date dateLastContact = replicaServer.getDateLastContact();
    Integer pollPeriod = replicaServer.getCommandPollPeriod();
    String healthString = REPLICA_HEALTH_GOOD;

    String systemId = replicaServer.getMasterExternalSystemId();
    ExternalSystemDO systemDO = getExternalSystem(systemId, true);
    boolean useLastContactDate = 
        systemDO == null || ReplicationStrategyProvider.get(systemDO).supportsCommandQueue();
    // Health from contact time applies only when the master system supports a command queue, or
    // when the system can no longer be found. Worked example with a poll period of 60 s: "recent"
    // is 180 s and "long" is 1800 s. Last contact 100 s ago is good, 600 s ago is caution, and
    // 2000 s ago is bad. No recorded contact at all is bad.
    if (useLastContactDate) {
      if (dateLastContact == null) {
        return REPLICA_HEALTH_BAD;
      }
      // Compute elapsed time since last contact between master and replica
      long recentPollingPeriod = 3 * pollPeriod; // in seconds.
      // Times are in seconds here and compared in milliseconds below. The 1000L multiplier makes
      // the comparison use long arithmetic.
      long longPollingPeriod = 10 * recentPollingPeriod; // in seconds.
      long now = new Date().getTime(); // in millisecs.
      long lastContact = dateLastContact.getTime(); // in millisecs.
      if (now - lastContact <= recentPollingPeriod * 1000L) {
        healthString = REPLICA_HEALTH_GOOD;
      } else if (now - lastContact <= longPollingPeriod * 1000L) {
        healthString = REPLICA_HEALTH_CAUTION;
      } else {
        return REPLICA_HEALTH_BAD;
      }
    }
    
    // Try and fetch the 30 most recent command executions.
    Collection<ReplicaCommandExecution> commands = replicaCommandDAO
        .findMostRecentCommands(replicaServer, 0, 30);
    // The rows come most recent first, so index 0 is the latest command. Commands without a result
    // are skipped when looking for the first acknowledged one.
    ReplicaCommandExecution[] commandArray = commands.toArray(new ReplicaCommandExecution[commands.size()]);

    // Only the first FAILED command among the 30 counts. If the newest acknowledged command
    // failed, health is bad. If an older one failed, health is caution. Example: results [none,
    // SUCCEEDED, FAILED] give caution. Results [none, FAILED] give bad.
    int firstAcknowledgedCommandIndex = -1;
    for (int i = 0; i < commandArray.length; i++) {
      ReplicaCommandExecution commandExecution = commandArray[i];
      if (commandExecution.getResult() != null) {
        if (firstAcknowledgedCommandIndex == -1) {
          firstAcknowledgedCommandIndex = i;
        }
        if (commandExecution.getResult() == ReplicaCommandExecution.CommandExecutionResult.FAILED) {
          healthString = (firstAcknowledgedCommandIndex == i ? REPLICA_HEALTH_BAD
              : REPLICA_HEALTH_CAUTION);
          return healthString;
        }
      }
    }

    // A caution from the contact check survives here when no command failed. The command check can
    // only keep or worsen the health, never improve it.
    return healthString;
  }

  /**
   * Retrieves a replication command based on its ID.
   * 
   * @param commandKey
   *          the replica command ID from ReplicaCommand
   * @return a persistent replica command; never null
   * @throws NoSuchObjectException
   */
  private ReplicaCommandExecution getReplicaCommandExecution(
      ReplicaCommandExecutionKey commandKey) throws NoSuchObjectException {
    ReplicationHelperBeanVerificationUtil.verifyCommandKey(commandKey);
    ReplicaCommandExecution cmd = replicaCommandDAO
        .findById(commandKey.getGuid());
    if (cmd == null) {
      throw new NoSuchObjectException(commandKey.getGuid());
    }
    return cmd;
  }

  /**
   * Sends a notification of an SCM replica event using a specified template.
   * 
   * @param userData
   * @param template
   * @param context
   */
  private void sendTemplatedSystemEmail(UserDO userData, String template,
      Map<String, Object> context) {
    try {
      messagingService.sendTemplatedSystemEmail(userData, template, context,
          new UserSessionKey[] {});
    } catch (TemplateDisabledException e) {
      // do nothing
    }
  }

  /**
   * Sends a notification of an SCM replica event using a specified template to
   * all integration SCM Admins.
   * 
   * @param template
   * @param context
   */
  private void sendSystemEmailToAdmins(String template,
      Map<String, Object> context) {
    // A disabled template suppresses the email silently.
    UserDO[] admins = getScmAdmins();
    try {
      messagingService.sendSystemEmail(admins, template, context,
          new UserSessionKey[] {});
    } catch (TemplateDisabledException e) {
    }
  }

  /**
   * Retrieves a list of users with permission to manage SCM (integration
   * users).
   * 
   * @return UserDO[]
   */
  private UserDO[] getScmAdmins() {
    try {
      UserDO[] admins = scmService
          .getIntegrationScmAdmins(new UserSessionKey[] {});
      // With no SCM admins configured, the notification goes to the site admins instead.
      if (null == admins || admins.length == 0) {
        admins = ServiceUtil.getUserService().getSiteAdmins();
      }
      return admins;
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    }
  }

  /**
   * Determines the replication strategy based on the details of an SCM repo.
   * 
   */
  private ReplicationStrategy getReplicationStrategyForRepo(RepositoryDO repositoryDO) {
    ExternalSystemKey systemKey = repositoryDO.getSystemId();
    ExternalSystemDO systemDO = getExternalSystem(systemKey, false);
    return ReplicationStrategyProvider.get(systemDO);
  }

  /**
   * Determines the replication strategy based on the details of an SCM replica.
   */
  private ReplicationStrategy getReplicationStrategyForReplica(ReplicaServer replica) {
    ExternalSystemDO systemDO = getExternalSystem(
        replica.getMasterExternalSystemId(), false);
    return ReplicationStrategyProvider.get(systemDO);
  }
}
