/*
 * Persists one issued replication command for a replica server, optionally tied to a repository,
 * together with its parameters and its progress. A new instance is stamped with its creation time.
 * State goes from null, which the named queries treat as queued, to TRANSMITTED and ACKNOWLEDGED,
 * while result stays null until SUCCEEDED or FAILED is recorded; the query criteria class treats a
 * null result as pending. Parameters are saved and deleted along with the execution through the
 * cascade.
 */
package com.galroto.tf.server.apps.replication.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.domain.Base;

import java.util.Collection;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Class that represents replica command execution
 */
@Entity
@Table(name = "replica_command_exec")
@NamedQueries( {
//List of all commands that are not processed yet
        @NamedQuery(name = "findQueuedCommands", query = "SELECT c FROM ReplicaCommandExecution c WHERE c.state = NULL AND c.replicaServer = :replicaServer"),
        @NamedQuery(name = "findQueuedCommandsForRepository", query = "SELECT c FROM ReplicaCommandExecution c WHERE c.state = NULL AND c.replicaServer = :replicaServer AND c.repositoryId = :repositoryId"),
        @NamedQuery(name = "findOldQueuedCommands", query = "SELECT c FROM ReplicaCommandExecution c WHERE c.state = NULL AND c.createdAt < :timestamp"),
        @NamedQuery(name = "findCommandsByStateAndReplica", query = "SELECT c FROM ReplicaCommandExecution c WHERE c.state = :state AND c.replicaServer = :replicaServer"),
        @NamedQuery(name = "findCommandsByResultAndReplica", query = "SELECT c FROM ReplicaCommandExecution c WHERE c.result = :result AND c.replicaServer = :replicaServer"),
        @NamedQuery(name = "findCommandsByReplicaRepositoryState", query = "SELECT c FROM ReplicaCommandExecution c WHERE c.state = :state AND c.replicaServer = :replicaServer AND c.repositoryId = :repositoryId"),
        @NamedQuery(name = "findMostRecentCommandsByReplica", query = "SELECT c FROM ReplicaCommandExecution c WHERE "
                + "c.replicaServer = :replicaServer ORDER BY c.createdAt DESC"),
        @NamedQuery(name = "findMostRecentCommandsByRepository", query = "SELECT c FROM ReplicaCommandExecution c WHERE "
                + "c.replicaServer = :replicaServer AND c.repositoryId = :repositoryId ORDER BY c.createdAt DESC"),
        @NamedQuery(name = "deleteCommandsByReplica", query = "DELETE FROM ReplicaCommandExecution c WHERE "
            + "c.replicaServer = :replicaServer")})
public class ReplicaCommandExecution extends Base {

    // Delivery progress; a null state, not a constant, marks a command the named queries count as
    // still queued.
    public static enum CommandExecutionState {
        TRANSMITTED,
        ACKNOWLEDGED,
    }

    // Outcome; null means no outcome has been recorded yet.
    public static enum CommandExecutionResult {
        SUCCEEDED,
        FAILED
    }

    @Transient
    protected Logger mLogger = Logger.getLogger(getClass().getName());

    // The string key comes from a database sequence through a custom Hibernate generator, so it is
    // null until the entity is persisted.
    @Id
    @GenericGenerator(name="REPLICA_COMMAND_SEQ", strategy="com.galroto.ctf.idgeneration.StringSequenceGenerator",
            parameters={@Parameter(name="sequence", value="replica_command_exec_key_seq")})
    @GeneratedValue(generator = "REPLICA_COMMAND_SEQ")
    private String id;

    // Command, server, repository fields and creation time are insert-only: changes made after the
    // first save are not written to the row.
    @Column(name = "COMMAND", nullable = false, updatable = false)
    @Enumerated(EnumType.STRING)
    private ReplicaCommand command;

    // Required, so the row cannot be inserted without a server.
    @ManyToOne
    @JoinColumn(name = "REPLICA_SERVER_ID", nullable = false, updatable = false)
    private ReplicaServer replicaServer;

    // Null for replica-wide commands; set by the four-argument constructor or setRepositoryId.
    @Column(name = "REPOSITORY_ID", updatable = false)
    private String repositoryId;

    @Column(name = "REPOSITORY_NAME", updatable = false)
    private String repositoryName;

    // Inverse side of the link: each parameter's own commandExecution field writes the foreign
    // key, so adding to this collection alone does not link a parameter. Loaded eagerly with the
    // execution, and every persistence operation cascades to the parameters.
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "commandExecution")
    @Cascade({CascadeType.ALL})
    private Collection<ReplicaCommandParameter> parameters;

    // Set by the no-argument constructor, which the other constructors call first, so a new
    // command carries the time it was built, not the time it was saved.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_CREATION", nullable = false, updatable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_UPDATE")
    private Date updatedAt;

    @Column(name = "STATE")
    @Enumerated(EnumType.STRING)
    private CommandExecutionState state;

    @Column(name = "RESULT")
    @Enumerated(EnumType.STRING)
    private CommandExecutionResult result;

    // Starts at 0 and changes only through incrementRetransmissionCounter.
    @Column(name = "RETRANSMIT_COUNTER", nullable = false)
    private Integer retransmitCounter = 0;

    public ReplicaCommandExecution() {
        createdAt = new Date();
    }

    // Chains to the no-argument constructor first so createdAt is set.
    public ReplicaCommandExecution(ReplicaCommand command, ReplicaServer replicaServer) {
        this();
        this.command = command;
        this.replicaServer = replicaServer;
    }

    public ReplicaCommandExecution(ReplicaCommand command, ReplicaServer replica,
                                   String repositoryId, String repositoryName) {
        this(command, replica);
        this.repositoryId = repositoryId;
        this.repositoryName = repositoryName;
    }

    // Hash and equality both use command, server, repository name and creation time, leaving out
    // id, state and result, so the two agree with each other.
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((command == null) ? 0 : command.hashCode());
		result = prime * result
				+ ((replicaServer == null) ? 0 : replicaServer.hashCode());
		result = prime * result
				+ ((repositoryName == null) ? 0 : repositoryName.hashCode());
		result = prime * result
				+ ((createdAt == null) ? 0 : createdAt.hashCode());
		return result;
	}

	// Requires the exact same runtime class, so a subclass instance never equals a plain instance.
	@Override
	public boolean equals(Object otherCmdExec) {
		if (this == otherCmdExec) {
			return true;
		}
		if (otherCmdExec == null) {
			return false;
		}
		if (getClass() != otherCmdExec.getClass()) {
			return false;
		}
		ReplicaCommandExecution other = (ReplicaCommandExecution) otherCmdExec;
		if (command == null) {
			if (other.command != null) {
				return false;
			}
		} else if (!command.equals(other.command)) {
			return false;
		}
		if (replicaServer == null) {
			if (other.replicaServer != null) {
				return false;
			}
		} else if (!replicaServer.equals(other.replicaServer)) {
			return false;
		}
		if (repositoryName == null) {
			if (other.repositoryName != null) {
				return false;
			}
		} else if (!repositoryName.equals(other.repositoryName)) {
			return false;
		}
		if (createdAt == null) {
			if (other.createdAt != null) {
				return false;
			}
		} else if (!createdAt.equals(other.createdAt)) {
			return false;
		}
		return true;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public ReplicaCommand getCommand() {
		return command;
	}

	public void setCommand(ReplicaCommand command) {
		this.command = command;
	}

	public ReplicaCommandExecution.CommandExecutionResult getResult() {
		return result;
	}

	public void setResult(ReplicaCommandExecution.CommandExecutionResult result) {
		this.result = result;
	}

	public ReplicaCommandExecution.CommandExecutionState getState() {
		return state;
	}

	public void setState(ReplicaCommandExecution.CommandExecutionState state) {
		this.state = state;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	// No setter exists; the name comes from the four-argument constructor or from loading the row.
	public String getRepositoryName() {
		return repositoryName;
	}

	public Collection<ReplicaCommandParameter> getParameters() {
		return parameters;
	}

	public void setParameters(Collection<ReplicaCommandParameter> parameters) {
		this.parameters = parameters;
	}

	public ReplicaServer getReplicaServer() {
		return replicaServer;
	}

	public void setReplicaServer(ReplicaServer replicaServer) {
		this.replicaServer = replicaServer;
	}

	public Integer getRetransmitCounter() {
		return retransmitCounter;
	}

	// Throws IllegalStateException unless the state is exactly TRANSMITTED, including when it is
	// null; the constant is the receiver of equals so a null state gives false rather than a
	// NullPointerException.
	public void incrementRetransmissionCounter() {
		if (!CommandExecutionState.TRANSMITTED.equals(state)) {
			throw new IllegalStateException("The command must be in the TRANSMITTED state to increment the counter");
		}
		retransmitCounter++;
	}

	public String getPrefix() {
		return "cmdexec";
	}
}
