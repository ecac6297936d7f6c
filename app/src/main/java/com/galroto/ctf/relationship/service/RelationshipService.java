/*
 * Declares the local operations of a relationship session bean that links Relatable members,
 * either with a typed Relationship or as a generic link. It covers creating, updating, deleting,
 * listing and checking those links, and also links to objects named by ObjectKey and a link id
 * string. Every method except start and status ends with a UserSessionKey varargs parameter, so
 * callers can pass a session or leave it out.
 */
package com.galroto.ctf.relationship.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.common.querygenerator.PostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.relationship.Relatable;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.services.relationship.RelationshipList;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of the RelationshipServiceImpl session bean.
 */
public interface RelationshipService {

    /**
     * The single-description form creates the relationship with a null back description.
     */
    RelationshipDO createRelationship(Relatable originMember, Relatable targetMember, Relationship type,
            String description, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidRelationshipException;

    /**
     * This overload takes the forward and back descriptions separately and declares the same
     * exceptions as the single-description form.
     */
    RelationshipDO createRelationship(Relatable originMember, Relatable targetMember, Relationship type,
            String forwardDescription, String backDescription, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidRelationshipException;

    /**
     * Takes the creator and modifier usernames and both dates from the caller, plus a replace
     * flag, so one call carries the relationship's full audit data.
     */
    RelationshipDO createOrUpdateRelationship(Relatable originMember, Relatable targetMember, Relationship type,
            String forwardDescription, String backDescription, String createdByUsername, String lastModifiedByUsername,
            Date dateCreated, Date dateLastModified, boolean replace, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidRelationshipException;

    /**
     * Generic links take no Relationship type; the matching delete below declares
     * NoSuchRelationshipException.
     */
    RelationshipDO createGenericRelationship(Relatable originMember, Relatable targetMember, String description,
            UserSessionKey... userSessionKey) throws NoSuchObjectException, InvalidRelationshipException;

    void deleteGenericRelationship(Relatable originMember, Relatable targetMember, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, NoSuchRelationshipException;

    void deleteRelationship(Relatable originMember, Relatable targetMember, Relationship type,
            UserSessionKey... userSessionKey) throws NoSuchObjectException, NoSuchRelationshipException;

    /**
     * The narrowest of three deleteAllRelationships overloads, limited by the member's role and a
     * type; the two below take only the member, and one of them adds a projectDeleteContext flag.
     */
    void deleteAllRelationships(Relatable member, RelationshipRole role, Relationship type,
            UserSessionKey... userSessionKey) throws NoSuchObjectException, InvalidRelationshipException;

    void deleteAllRelationships(Relatable member, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidRelationshipException;

    void deleteAllRelationships(Relatable member, boolean projectDeleteContext, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidRelationshipException;

    /**
     * Works from a link id string instead of Relatable members; it takes the same kind of linkId
     * that the integrated-app create methods receive.
     */
    void deleteRelationshipsForIAProjectLink(String linkId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    RelationshipDO getRelationshipData(Relatable originMember, Relatable targetMember, Relationship type,
            UserSessionKey... userSessionKey) throws NoSuchRelationshipException, NoSuchObjectException;

    ObjectKey[] getRelatedObjects(Relatable relatable, RelationshipRole memberRole, Relationship type, ObjectKey[] keys,
            UserSessionKey... userSessionKey) throws NoSuchObjectException;

    /**
     * getRelationshipList has two overloads: this one returns a Map of strings, and the other
     * takes a caller's RelationshipList and PostProcessor and returns a RelationshipList;
     * getRelationshipListQuery returns the Query itself.
     */
    Map<String, String> getRelationshipList(Relatable member, RelationshipRole memberRole, Relationship type,
            UserSessionKey... userSessionKey) throws NoSuchObjectException;

    Query getRelationshipListQuery(Relatable member, RelationshipRole memberRole, Relationship type,
            UserSessionKey... userSessionKey) throws NoSuchObjectException;

    RelationshipList getRelationshipList(Relatable member, RelationshipRole memberRole, Relationship type,
            RelationshipList relationshipList, PostProcessor postProcessor, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    DataList listRelationships(Relatable member, RelationshipRole role, Relationship type,
            UserSessionKey... userSessionKey) throws NoSuchObjectException;

    /**
     * Returns a raw List, and it is the only get or list method here that also declares
     * InvalidRelationshipException.
     */
    List getRelatedUsers(Relatable relatable, RelationshipRole memberRole, Relationship type,
            UserSessionKey... userSessionKey) throws NoSuchObjectException, InvalidRelationshipException;

    GenericRelationshipList listGenericRelationships(Relatable member, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    /**
     * Same as the overload above but with an Integer limit, which, being boxed, can be passed as
     * null.
     */
    GenericRelationshipList listGenericRelationships(Relatable member, Integer limit, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    GenericRelationshipList getRelationshipsHistory(Relatable member, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    /**
     * An overload of listRelationships that adds a Path context.
     */
    DataList listRelationships(Relatable member, RelationshipRole role, Relationship type, Path context,
            UserSessionKey... userSessionKey) throws NoSuchObjectException;

    /**
     * checkDirectLink and checkTransitiveLink share one signature and differ only in name; both
     * return a boolean and declare only NoSuchObjectException.
     */
    boolean checkDirectLink(Relatable origin, Relatable target, Relationship type, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    boolean checkTransitiveLink(Relatable origin, Relatable target, Relationship type, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    /**
     * Like status below, start declares SfApplicationException and takes no session key.
     */
    void start(ServiceMetaData info) throws SfApplicationException;

    /**
     * The result does not depend on info or on the listener's state.
     */
    String status(ServiceMetaData info) throws SfApplicationException;

    RelationshipDO createIntegratedAppRelationship(Relatable origin, ObjectKey target, String description,
            String linkId, UserSessionKey... userSessionKey) throws NoSuchObjectException, InvalidRelationshipException;

    /**
     * A variant of createIntegratedAppRelationship that also takes a title for each end of the
     * link.
     */
    RelationshipDO createIntegratedAppRelationshipWithTitles(Relatable origin, String originTitle, ObjectKey target,
            String targetTitle, String description, String linkId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidRelationshipException;

    /**
     * Updates by ObjectKey alone, the same key type that the integrated-app create methods take as
     * target.
     */
    void updateObjectTitleForIARelationship(ObjectKey objectKey, String title, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    /**
     * Takes the relationship type as a String rather than a Relationship, and unlike every other
     * method in this interface it declares no checked exceptions.
     */
    int getRelationshipCount(ObjectKey id, String relationshipType, UserSessionKey... userSessionKey);
}
