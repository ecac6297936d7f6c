/*
 * Static builders for replication transfer objects. Each new*List method returns an empty list
 * whose column names are set in a fixed order, and rows are added to it elsewhere. Two methods
 * copy domain entities into a transfer object or a row, and createEmailTemplateContext gathers
 * email template variables into a map. The private constructor means the class is used only
 * through its static methods.
 */
package com.galroto.ctf.scm.ejb.impl;

import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;
import com.galroto.tf.server.apps.replication.domain.ReplicaRepository;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionDO;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionList;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionRow;
import com.jalvinex.sf.server.services.scm.ReplicaRepositoryList;
import com.jalvinex.sf.server.services.scm.ReplicaRepositoryRow;
import com.jalvinex.sf.server.services.scm.ReplicaRequestList;
import com.jalvinex.sf.server.services.scm.ReplicaServerList;
import com.jalvinex.sf.server.services.scm.ReplicaServerRow;
import com.jalvinex.sf.server.services.scm.ReplicableScmExternalSystemList;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerList;
import com.jalvinex.sf.server.types.ReplicaCommandExecutionKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for data transfer objects (DTO)
 */
public class ReplicationHelperBeanFactory {

    private ReplicationHelperBeanFactory(){

    }

    /**
     * Returns an initialized <code>ReplicableScmExternalSystemList</code> instance
     */
    public static ReplicableScmExternalSystemList newReplicableScmExternalSystemList() {
        // The returned list holds twelve column names and no rows.
        ReplicableScmExternalSystemList list = new ReplicableScmExternalSystemList();

        list.setColumnNames(new String[] {
                "id",
                "title",
                "description",
                "adapterName",
                "requiresApproval",
                "dateCreated",
                "createdBy",
                "lastModifiedBy",
                "dateLastModified",
                "isSvnEdge",
                "scmUrl",
                "scmViewerUrl"
        });

        return list;
    }

    /**
     * Returns a new <code>ReplicaRequestList</code>
     */
    public static ReplicaRequestList newReplicaRequestList() {
        // Nine columns describe a replica request, including both the creator's username and full
        // name and the target system's id and title.
        ReplicaRequestList result = new ReplicaRequestList();
        result.setColumnNames(new String[] {
                "id",
                "createdByUsername",
                "createdByFullName",
                "name",
                "host",
                "description",
                "system",
                "systemTitle",
                "comment"
        });
        return result;
    }

    /**
     * Returns an initialized <code>RepositoryReplicaServerList</code> instance
     * 
     * @return <code>RepositoryReplicaServerList</code>
     */
    public static RepositoryReplicaServerList newRepositoryReplicaServerList() {
        RepositoryReplicaServerList replicas = new RepositoryReplicaServerList();

        // Ten columns; ssl, port and contextPath are listed alongside the server identity and
        // status.
        replicas.setColumnNames(new String[] {
                "id",
                "name",
                "hostname",
                "description",
                "managedByUsername",
                "managedByFullName",
                "status",
                "ssl",
                "port",
                "contextPath"
        });

        return replicas;
    }

 
    public static ReplicaCommandExecutionList<ReplicaCommandExecutionRow> newReplicaCommandExecutionList() {
        // Built from the raw type and assigned to a parameterized variable, so the assignment is
        // unchecked; the trailing comma after "commitId" is legal Java and adds no thirteenth
        // element.
        ReplicaCommandExecutionList<ReplicaCommandExecutionRow> cmds = new ReplicaCommandExecutionList();

        cmds.setColumnNames(new String[] { 
                "id",
                "command",
                "replicaServerId",
                "respositoryName",
                "repositoryId",
                "parameters",
                "createdAt",
                "updatedAt",
                "state",
                "result",
                "revision",
                "commitId",
        });

        return cmds;
    }

    /**
     * Copies id, command, replica server id, repository name, timestamps, state and result from
     * the entity; a null cmd is rejected up front, but a null command or replica server on the
     * entity throws NullPointerException.
     */
    public static ReplicaCommandExecutionDO newReplicaCommandExecutionDO(ReplicaCommandExecution cmd) {

        if (cmd == null) {
            throw new IllegalArgumentException("The given instance of command must be provided.");
        }

        ReplicaCommandExecutionDO cmdDO = new ReplicaCommandExecutionDO();
        cmdDO.setId(new ReplicaCommandExecutionKey(cmd.getId()));
        cmdDO.setCommand(cmd.getCommand().toString());
        cmdDO.setReplicaServerId(cmd.getReplicaServer().getId());
        String repoId = cmd.getRepositoryName();
        cmdDO.setRepositoryName(repoId);
        cmdDO.setCreatedAt(cmd.getCreatedAt());
        cmdDO.setUpdatedAt(cmd.getUpdatedAt());
        ReplicaCommandExecution.CommandExecutionState state = cmd.getState();
        // State and result may be null; they are then stored as null instead of calling toString
        // on them.
        cmdDO.setState(state != null ? state.toString() : null);
        ReplicaCommandExecution.CommandExecutionResult result = cmd.getResult();
        cmdDO.setResult(result != null ? result.toString() : null);
        return cmdDO;

    }

    /**
     * Provides an initialized <code>ReplicaServerList</code> domain object
     * @return new domain instance 
     */
    public static ReplicaServerList<ReplicaServerRow> newReplicaServerList() {
        
        // The raw constructor again makes this assignment unchecked; seven columns are set, with
        // approvalState second.
        ReplicaServerList<ReplicaServerRow> replicaServers = new ReplicaServerList();
        
        replicaServers.setColumnNames(new String[] {
                "id",
                "approvalState",
                "name",
                "description",
                "host",
                "masterExternalSystemId",
                "managedByUserId"
        });
 
        return replicaServers;
    }

    /**
     * Provides an initialized <code>ReplicaRepositoryList</code> domain object
     * 
     * @return new domain instance
     */
    public static ReplicaRepositoryList<ReplicaRepositoryRow> newReplicaRepositoryList() {
        
        ReplicaRepositoryList<ReplicaRepositoryRow> repos = new ReplicaRepositoryList();
        
        // Three columns, matching the three fields that newReplicaRepositoryRow fills.
        repos.setColumnNames(new String[] {
                "replicaId",
                "repositoryId",
                "status"
        });

        return repos;
    }

    /**
     * Creates a <code>ReplicaRepositoryRow</code> from the
     * {@link com.galroto.tf.server.apps.replication.domain.ReplicaRepository}
     * entity instance.
     * 
     * @param repo
     *            the repository replica object
     */
    public static ReplicaRepositoryRow newReplicaRepositoryRow(ReplicaRepository repo) {
        // A null repo throws NullPointerException at the first getter call.
        ReplicaRepositoryRow row = new ReplicaRepositoryRow();

        row.setReplicaId(new ReplicaServerKey(repo.getReplicaId()));
        row.setRepositoryId(new RepositoryKey(repo.getRepositoryId()));

        // Initialized is a Boolean: null or FALSE gives "PREPARING" without calling getStatus, and
        // TRUE gives the status enum's name(), so getStatus must be non-null whenever initialized
        // is TRUE.
        String status = repo.getInitialized() != null && repo.getInitialized() ? repo.getStatus().name() : "PREPARING";
        row.setStatus(status);

        return row;
    }

    /**
     * Returns a new mutable HashMap on each call with exactly three keys; null arguments are
     * stored as null values, which HashMap allows.
     */
    public static Map<String, Object> createEmailTemplateContext(String replicaName, String description, String comment) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("replicaName", replicaName);
        context.put("replicaDescription", description);
        context.put("comment", comment);
        return context;
    }
}
