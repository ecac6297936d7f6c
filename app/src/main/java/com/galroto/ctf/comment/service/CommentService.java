package com.galroto.ctf.comment.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.comment.CommentData;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Set;

/**
 * Local business interface of the CommentServiceImpl session bean.
 */
public interface CommentService {

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Add a comment to an object.
     *
     * @param objectId
     *          The object id to add the comment to
     * @param description
     *          The comment string to add to the object
     */
    void createComment(ObjectKey objectId, String description, UserSessionKey... sessionKey);

    /**
     * List all comments for an object
     *
     * @param objectId
     *          The object id to list comments for
     * @return CommentList - The list of comments associated with the object
     */
    CommentList listComments(ObjectKey objectId, UserSessionKey... sessionKey);

    /**
     * Get a single comment
     *
     * @param commentId
     *          The comment id
     * @return String - The comment description string
     */
    String getComment(String commentId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    List<CommentData> findComments(String artifactId, Set<String> transactionIds, UserSessionKey... sessionKey);
}
