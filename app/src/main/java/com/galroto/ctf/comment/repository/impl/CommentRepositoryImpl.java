/*
 * Builds and stores Comment entities, and runs the named comment lookup through the entity manager
 * inherited from the base repository. Creation sets the id, owning object, text, transaction,
 * creation time and creator before the base create persists the entity.
 */
package com.galroto.ctf.comment.repository.impl;

import com.galroto.ctf.comment.model.Comment;
import com.galroto.ctf.comment.repository.CommentRepository;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.comment.CommentData;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.CommentKey;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;

@Dependent
public class CommentRepositoryImpl extends BaseRepositoryImpl<Comment> implements CommentRepository {
  public CommentRepositoryImpl() {
    super(Comment.class);
  }

  @Override
  public Comment create(ObjectKey objectId, String description, String transactionId, String userId) {
    Comment comment = new Comment();
    // The id comes from a newly generated CommentKey's guid, not from a JPA generator; objectId
    // must be non-null because its guid is read directly.
    CommentKey commentKey = TfKeyGenerator.generateOldWay(CommentKey.class);
    comment.setId(commentKey.getGuid());
    comment.setObjectId(objectId.getGuid());
    comment.setDescription(description);
    comment.setTransactionId(transactionId);

    // Creation date truncated to whole seconds
    comment.setDateCreated(new Date((System.currentTimeMillis()/1000)*1000));
    
    comment.setCreatedById(userId);
    // Persists through the base repository and returns this same instance, so callers see the
    // values set above.
    super.create(comment);
    return comment;
  }

  @Override
  public List<CommentData> findComments(String artifactId, Set<String> transactionIds) {
    // The txnIds set is bound as a collection parameter, and the raw result list is returned as
    // CommentData, so the named query must select that type.
    Query query = getEntityManager().createNamedQuery("Comment.findCommentsByArtifactIdAndTxnIds");
    query.setParameter("txnIds", transactionIds);
    query.setParameter("objectId", artifactId);
    return query.getResultList();
  }
}
