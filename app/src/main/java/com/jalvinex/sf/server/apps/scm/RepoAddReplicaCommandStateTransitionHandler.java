/*
 * Handles state changes of repo-add replica commands. On success it marks the replica repository
 * ready, and on failure it deletes it; both use the replica server id and the repository id.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.scm.service.ScmService;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;
import com.jalvinex.sf.server.services.ServiceUtil;

public class RepoAddReplicaCommandStateTransitionHandler extends ReplicaCommandStateTransitionHandler {
    
    @Override
    public void succeeded(ReplicaCommandExecution command) {
        ScmService scmService = ServiceUtil.getScmService();
        scmService.markReplicaReady(command.getReplicaServer().getId(), command.getRepositoryId());
    }
    
    /**
     * Transmission keeps the base class's empty behaviour; only success and failure are handled.
     */
    @Override
    public void failed(ReplicaCommandExecution command) {
        ScmService scmService = ServiceUtil.getScmService();
        scmService.deleteReplicaRepository(command.getReplicaServer().getId(), command.getRepositoryId());
    }
}
