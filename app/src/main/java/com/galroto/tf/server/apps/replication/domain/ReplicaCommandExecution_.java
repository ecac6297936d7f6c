/*
 * JPA static metamodel for ReplicaCommandExecution: the persistence provider fills each static
 * field at startup with the matching attribute, letting Criteria API queries name fields with type
 * checks instead of by string.
 */
package com.galroto.tf.server.apps.replication.domain;

import java.util.Date;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ReplicaCommandExecution.class)
public abstract class ReplicaCommandExecution_ {

	/**
	 * Each field's name and type must match the entity field of the same name; parameters use
	 * CollectionAttribute because the entity declares a Collection.
	 */
	public static volatile SingularAttribute<ReplicaCommandExecution, ReplicaCommandExecution.CommandExecutionResult> result;
	public static volatile SingularAttribute<ReplicaCommandExecution, Date> createdAt;
	public static volatile SingularAttribute<ReplicaCommandExecution, String> repositoryId;
	public static volatile SingularAttribute<ReplicaCommandExecution, ReplicaServer> replicaServer;
	public static volatile SingularAttribute<ReplicaCommandExecution, String> id;
	public static volatile SingularAttribute<ReplicaCommandExecution, ReplicaCommandExecution.CommandExecutionState> state;
	public static volatile SingularAttribute<ReplicaCommandExecution, String> repositoryName;
	public static volatile CollectionAttribute<ReplicaCommandExecution, ReplicaCommandParameter> parameters;
	public static volatile SingularAttribute<ReplicaCommandExecution, ReplicaCommand> command;
	public static volatile SingularAttribute<ReplicaCommandExecution, Integer> retransmitCounter;
	public static volatile SingularAttribute<ReplicaCommandExecution, Date> updatedAt;

}
