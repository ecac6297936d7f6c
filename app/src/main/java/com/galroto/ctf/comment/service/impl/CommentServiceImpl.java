package com.galroto.ctf.comment.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.comment.ejb.impl.CommentHelperBean;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.dataobject.comment.CommentData;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * Singleton with bean-managed concurrency: the container adds no locking, so calls may run at the
 * same time. This class keeps no mutable state of its own beyond the injected helper.
 */
@Profiled
@Singleton
@Local(CommentService.class)
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CommentServiceImpl extends Service implements CommentService {

  @Inject
  private CommentHelperBean mCommentHelper;

  /**
   * The class-level SessionInterceptor is not applied to this method.
   */
  @ExcludeClassInterceptors
  public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
    return ("Service running normally.");
  }

  /**
   * Add a comment to an object.
   * 
   * @param objectId
   *          The object id to add the comment to
   * @param description
   *          The comment string to add to the object
   */
  @Override
  public void createComment(ObjectKey objectId, String description, UserSessionKey... sessionKey) {
    // Null, empty or whitespace-only descriptions are dropped silently: no comment is created and
    // no error is raised. Text that passes is stored untrimmed.
    if (description != null && description.trim().length() != 0)
      mCommentHelper.createComment(objectId, description);
  }

  /**
   * List all comments for an object
   * 
   * @param objectId
   *          The object id to list comments for
   * @return CommentList - The list of comments associated with the object
   */
  public CommentList listComments(ObjectKey objectId, UserSessionKey... sessionKey) {
    // Goes through the deprecated helper path.
    return mCommentHelper.listComments(objectId);
  }

  /**
   * Get a single comment
   * 
   * @param commentId
   *          The comment id
   * @return String - The comment description string
   */
  public String getComment(String commentId, UserSessionKey... sessionKey) throws NoSuchObjectException {
    return mCommentHelper.getComment(commentId);
  }

  @Override
  public List<CommentData> findComments(String artifactId, Set<String> transactionIds,
      UserSessionKey... sessionKey) {
    return mCommentHelper.findComments(artifactId, transactionIds);
  }
}
