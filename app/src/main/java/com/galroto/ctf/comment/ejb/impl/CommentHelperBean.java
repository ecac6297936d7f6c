package com.galroto.ctf.comment.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.comment.model.Comment;
import com.galroto.ctf.comment.repository.CommentRepository;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.comment.CommentData;
import com.jalvinex.sf.server.apps.sfmain.comment.ListCommentsQuery;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This bean is for CRUD operation of comments table
 */
@Dependent
public class CommentHelperBean {

  @Inject
  private CommentRepository commentRepository;
  
  @EJB
  private CoreService coreService;
  @EJB
  private AuthenticationService authService;

  /**
   * Creates a comment and stores in database
   * 
   * @param objectId
   *          - artifact id to which comment needs to be added
   * @param description
   *          - comment
   */
  public void createComment(ObjectKey objectId, String description) {
    User user = authService.getCreatedByUserPOJO();
    // If no creating user is found, the comment is still stored, with a null creator id.
    String userId = user == null ? null : user.getId();
    TransactionKey tKey = coreService.getTransactionKey();
    // Outside a transaction the comment is stored with a null transaction id rather than failing.
    String tKeyStr = tKey == null ? null : tKey.getGuid();
    commentRepository.create(objectId, description, tKeyStr, userId);
  }

  /**
   * Returns comment as string for the given comment id from database
   * 
   * @param commentId
   *          - comment id
   * @return comment
   * @throws NoSuchObjectException
   *           - if the comment id is invalid
   */
  public String getComment(String commentId) throws NoSuchObjectException {
    Comment comment = commentRepository.findById(commentId);
    return comment.getDescription();
  }

  /**
   * @return list of comments against an artifact
   * @param artifactId
   * @param txnIds
   */
  public List<CommentData> findComments(String artifactId, Set<String> txnIds) {
    // The transaction id set is handed to the repository as is; nothing here checks it for null or
    // empty.
    return commentRepository.findComments(artifactId, txnIds);
  }
  
  
  @Deprecated
  public CommentList listComments(ObjectKey objectId) {
      // Reads comments through ListCommentsQuery instead of the repository used by the other
      // methods here.
      return ListCommentsQuery.execute(objectId);
  }

}
