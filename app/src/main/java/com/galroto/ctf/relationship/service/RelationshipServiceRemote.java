package com.galroto.ctf.relationship.service;

/**
 * Remote business interface of the RelationshipServiceImpl session bean; it offers the same methods as the
 * local view {@link RelationshipService}.
 */
public interface RelationshipServiceRemote extends RelationshipService {
}
