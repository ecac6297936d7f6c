/*
 * JPA static metamodel for the Comment entity: each public static field stands for one persistent
 * attribute, with its owning type and Java type, so criteria queries can name Comment columns with
 * compile-time type checking.
 */
package com.galroto.ctf.comment.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Comment.class)
public abstract class Comment_ {

  public static volatile SingularAttribute<Comment, Date> dateCreated;
  public static volatile SingularAttribute<Comment, String> description;
  public static volatile SingularAttribute<Comment, String> id;
  public static volatile SingularAttribute<Comment, String> objectId;
  public static volatile SingularAttribute<Comment, String> transactionId;
  public static volatile SingularAttribute<Comment, String> createdById;
}
