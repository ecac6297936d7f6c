/*
 * Comment persistence contract built on the generic base repository, adding creation from an
 * object key plus creator data and a lookup of comment data by artifact and transaction ids.
 */
package com.galroto.ctf.comment.repository;

import com.galroto.ctf.comment.model.Comment;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.comment.CommentData;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.List;
import java.util.Set;

public interface CommentRepository extends BaseRepository<Comment> {
  Comment create(ObjectKey objectId, String description, String transactionId, String userId);

  @Override
  void remove(Comment comment);

  List<CommentData> findComments(String artifactId, Set<String> transactionIds);
}
