/*
 * Reacts to the outcome of a replica repository removal command, using an SCM service looked up on
 * each call. On success it deletes the repository record for that replica server. On failure it
 * logs a warning and marks the replica ready again.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.scm.service.ScmService;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;
import com.jalvinex.sf.server.services.ServiceUtil;

import org.apache.log4j.Logger;

/**
 * Handles state transitions of replica repository removal commands.
 */
public class RepoRemoveReplicaCommandStateTransitionHandler extends ReplicaCommandStateTransitionHandler {
  private static Logger smLogger = Logger.getLogger(RepoRemoveReplicaCommandStateTransitionHandler.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void succeeded(ReplicaCommandExecution command) {
    removeReplicaRepository(command);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void failed(ReplicaCommandExecution command) {
    smLogger.warn("repoRemove command " + command.getId() + "failed for " + command.getRepositoryId() + " on " + command.getReplicaServer().getId());
    ScmService scmService = ServiceUtil.getScmService();
    scmService.markReplicaReady(command.getReplicaServer().getId(), command.getRepositoryId());
  }

  private void removeReplicaRepository(ReplicaCommandExecution command) {
    ScmService scmService = ServiceUtil.getScmService();
    // Uses the same server id and repository id pair as the failure path, so success and failure
    // act on one replica record.
    scmService.deleteReplicaRepository(command.getReplicaServer().getId(), command.getRepositoryId());
  }
}
