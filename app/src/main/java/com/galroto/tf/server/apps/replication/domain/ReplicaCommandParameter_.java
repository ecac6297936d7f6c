/*
 * JPA static metamodel for ReplicaCommandParameter, filled by the provider at startup so Criteria
 * API queries can refer to its name, value, id and execution link with type checks.
 */
package com.galroto.tf.server.apps.replication.domain;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ReplicaCommandParameter.class)
public abstract class ReplicaCommandParameter_ {

	public static volatile SingularAttribute<ReplicaCommandParameter, String> name;
	public static volatile SingularAttribute<ReplicaCommandParameter, ReplicaCommandExecution> commandExecution;
	public static volatile SingularAttribute<ReplicaCommandParameter, String> id;
	public static volatile SingularAttribute<ReplicaCommandParameter, String> value;

}
