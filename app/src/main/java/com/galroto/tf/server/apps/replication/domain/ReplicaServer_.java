/*
 * JPA static metamodel for ReplicaServer, with one attribute for each persistent field. The
 * persistence provider assigns these static references at startup, and Criteria queries use them
 * to name the entity's fields with type checking. Each attribute's name and type must therefore
 * stay in step with the entity.
 */
package com.galroto.tf.server.apps.replication.domain;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ReplicaServer.class)
public abstract class ReplicaServer_ {
    public static volatile SingularAttribute<ReplicaServer, Integer> commandConcurrencyShort;
    public static volatile SingularAttribute<ReplicaServer, String> masterExternalSystemId;
    /**
     * Criteria queries that select pending servers must test this attribute for null, since no
     * enum constant stands for pending.
     */
    public static volatile SingularAttribute<ReplicaServer, ReplicaServer.ApprovalState> approvalState;
    public static volatile SingularAttribute<ReplicaServer, String> contextPath;
    public static volatile SingularAttribute<ReplicaServer, Integer> commandPollPeriod;
    public static volatile SingularAttribute<ReplicaServer, String> description;
    public static volatile SingularAttribute<ReplicaServer, Integer> commandConcurrencyLong;
    /**
     * Typed as Boolean even though the entity field is a primitive boolean, because metamodel
     * attributes use the wrapper type for primitive fields.
     */
    public static volatile SingularAttribute<ReplicaServer, Boolean> ssl;
    public static volatile SingularAttribute<ReplicaServer, String> hostname;
    public static volatile SingularAttribute<ReplicaServer, Integer> consolePort;
    public static volatile SingularAttribute<ReplicaServer, Integer> port;
    public static volatile SingularAttribute<ReplicaServer, String> name;
    public static volatile SingularAttribute<ReplicaServer, String> managedById;
    public static volatile SingularAttribute<ReplicaServer, String> viewerPath;
    public static volatile SingularAttribute<ReplicaServer, String> id;
    public static volatile SingularAttribute<ReplicaServer, Date> dateLastContact;
}
