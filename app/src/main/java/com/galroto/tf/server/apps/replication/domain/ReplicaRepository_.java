/*
 * JPA static metamodel for ReplicaRepository. The persistence provider fills these static
 * attributes at startup, and Criteria queries use them to name the entity's fields with type
 * checking. Each attribute's name and type must match the entity field.
 */
package com.galroto.tf.server.apps.replication.domain;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ReplicaRepository.class)
public abstract class ReplicaRepository_ {
    public static volatile SingularAttribute<ReplicaRepository, String> replicaId;
    public static volatile SingularAttribute<ReplicaRepository, String> repositoryId;
    public static volatile SingularAttribute<ReplicaRepository, Boolean> initialized;
    public static volatile SingularAttribute<ReplicaRepository, String> id;
    public static volatile SingularAttribute<ReplicaRepository, ReplicaRepository.Status> status;
}
