/*
 * Manages typed links between platform objects. Each endpoint is resolved to an ObjectKey and
 * checked against the registered metadata for the link type. Rows are then created, updated,
 * listed or deleted through the relationship repository. All create and update calls go through
 * createOrUpdateRelationship or the integrated-app variant, which either update an existing row,
 * collapse rows to honour cardinality, or insert through realCreateRelationship. Stored rows are
 * converted to RelationshipDO objects, and changes are announced with RelationshipEvent
 * notifications as each method describes. Read paths either call repository finders or build Query
 * objects that filter on origin, target, type name and the deleted flag, and generic listings drop
 * rows the current user may not view (see hasAccess).
 */
package com.galroto.ctf.relationship.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.relationship.repository.RelationshipRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.PostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.relationship.Cardinality;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.relationships.GenericRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.relationships.RelationshipFactory;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManagerIF;
import com.jalvinex.sf.server.services.application.RelationshipTypeDO;
import com.jalvinex.sf.server.services.authentication.NoActiveSessionException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.event.RelationshipEvent;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.relationship.Relatable;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.services.relationship.RelationshipList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RelationshipKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserName;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;
import com.jalvinex.sf.server.types.VersionedObject;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent-scope CDI bean, so each injection point gets its own instance. Its fields are only
 * injected services and constants, so methods share data only through the repository and those
 * services, never through per-call state.
 */
@Dependent
public class RelationshipHelperBean {
    
    /**
     * Persistence for relationship rows, used by the create, update, delete and direct-lookup
     * paths. The Query-based listings further down read rows without going through it.
     */
    @Inject
    private RelationshipRepository relationshipReposiotry;

    /**
     * Resolves paths, keys, versioned objects, folder and project data, and item titles for
     * relationship endpoints.
     */
    @EJB
    private CoreService coreService;
    /**
     * Supplies the created-by user for audit columns and the current user recorded on deletes.
     */
    @EJB
    private AuthenticationService authenticationService;
    /**
     * Used only by hasAccess, for license checks and view-permission checks.
     */
    @EJB
    AccessControlService accessControlService;
    /**
     * Forum data, read to decide whether a post needs the private-post view operation.
     */
    @EJB
    private DiscussionService discussionService;
    /**
     * Maps UserName members to user keys through its cached user lookup.
     */
    @EJB
    private UserService userService;
    /**
     * Serves relationship type metadata and application managers for license checks, and maps
     * stored id strings back to typed keys.
     */
    @EJB
    private ApplicationRegistryService appRegistryService;
    /**
     * Finds the project owning a GlobalPlug link and supplies titles for integrated-app objects.
     */
    @EJB
    private PluggableService pluggableService;
    /**
     * Reads document review and document data, for titles and for scoping review permissions to
     * the reviewed document.
     */
    @EJB
    private DocumentService documentService;

    /**
     * Serves as the query member alias for the origin column, the field name looked up in the base
     * list query, and the parameter map key in the generic and history listings. Its value matches
     * the literal bind variable names in generateGenericQuery and
     * generateRelationshipHistoryQuery, which is how the map values reach those placeholders.
     */
    private static final String ORIGIN_ID = "originId";
    /**
     * Target-side counterpart of ORIGIN_ID, used in the same three ways.
     */
    private static final String TARGET_ID = "targetId";
    /**
     * Prefix tested against a target's string form in deleteRelationship. Targets that match are
     * cast and used as keys directly instead of being resolved through getRelatableObjectKey.
     */
    private static final String GLOBALPLUG_COMPONENT_PREFIX = "glpl";

    @Inject
    private Logger smLogger;

    /**
     * Creates or updates a link with no back description. It delegates so the same type checks,
     * cardinality handling and existing-row rules apply.
     */
    public RelationshipDO createRelationship(Relatable originMember,
            Relatable targetMember, Relationship type, String description)
            throws NoSuchObjectException, InvalidRelationshipException {

        return createRelationship(originMember, targetMember, type, description,
                (String) null);
    }

    /**
     * Records the current created-by user as both creator and last modifier and uses one
     * second-truncated timestamp for both dates. It then calls createOrUpdateRelationship with
     * replace false, so a matching existing row is updated in place rather than recreated.
     */
    public RelationshipDO createRelationship(Relatable originMember,
            Relatable targetMember,Relationship type, String description,
            String backDescription) throws NoSuchObjectException,
            InvalidRelationshipException {
        String username = createdByUserName();
        Date currentDate = getCurrentDate();

        return createOrUpdateRelationship(originMember, targetMember, type,
                description, backDescription, username, username, currentDate,
                currentDate, false);
    }

    /**
     * Central create path. With replace false, found rows are updated in place and a modify event
     * fires; with replace true, the found row is removed and a fresh one inserted.
     * NoSuchObjectException comes from members that do not resolve. InvalidRelationshipException
     * comes from a pluggable origin or from endpoint types the metadata does not allow.
     */
    public RelationshipDO createOrUpdateRelationship(Relatable originMember,
            Relatable targetMember, Relationship type,
            String forwardDescription, String backDescription,
            String createdByUsername, String lastModByUsername,
            Date dateCreated, Date dateLastMod, boolean replace)
            throws NoSuchObjectException, InvalidRelationshipException {

        ObjectKey originKey = getRelatableObjectKey(originMember, type);
        // An origin whose guid contains an underscore counts as pluggable and is rejected before
        // any lookup. The target is not subject to this check, which lets integrated-app objects
        // sit at the target end.
        if (isPluggableObject(originKey)) {
            throw new InvalidRelationshipException("Only CTF objects can be passed as origin id",
                    null);
        }
        ObjectKey targetKey = getRelatableObjectKey(targetMember, type);
        // The type metadata drives two later decisions: which endpoint types are allowed, and
        // which cardinality rule selects rows to reuse or replace. It is dereferenced without a
        // null check, so the type must be registered.
        RelationshipTypeDO relationshipTypeData = getRelationshipTypeData(type);
        Cardinality cardinality = relationshipTypeData.getCardinality();

        // A null allowed type marks an open end. Instead of an exact type match, the key must pass
        // isValidObjectForGenericRelationship: item, folder, project and document review keys, or
        // a version whose base object is an item.
        ObjectType allowedOriginType = relationshipTypeData.getOriginType();
        if (allowedOriginType != null) {
            if (!allowedOriginType.equals(originKey.getObjectType())) {
                // Both the received and the allowed type are logged, because the exception thrown
                // next carries only the relationship type.
                smLogger.error("Origin ObjectType got: "
                        + originKey.getObjectType().toString()
                        + " Origin ObjectType allowed "
                        + allowedOriginType.toString());
                throw new InvalidRelationshipException(type);
            }
        } else {
            if (!isValidObjectForGenericRelationship(originKey)) {
                throw new InvalidRelationshipException(type);
            }
        }

        ObjectType allowedTargetType = relationshipTypeData.getTargetType();
        if (allowedTargetType != null) {
            if (!allowedTargetType.equals(targetKey.getObjectType())) {
                smLogger.error("Target ObjectType got: "
                        + targetKey.getObjectType().toString()
                        + " Target ObjectType allowed "
                        + allowedTargetType.toString());
                throw new InvalidRelationshipException(type);
            }
        } else {
            if (!isValidObjectForGenericRelationship(targetKey)) {
                throw new InvalidRelationshipException(type);
            }
        }

        com.galroto.ctf.relationship.model.Relationship relationship = null;
        Collection relationships = null;

        try {
            // First looks for a row with exactly this origin, target and type name; a hit is
            // updated or replaced and no cardinality lookup follows. The repository reports
            // absence with NoSuchObjectException, handled below. A null result instead falls
            // through to the cardinality branches.
            relationship = relationshipReposiotry.findRelationship(originKey.getGuid(),
                    targetKey.getGuid(), type.getName());
            if (relationship != null) {
                return replaceOrUpdateRelationships(Arrays.asList(relationship), originKey,
                        targetKey, type, forwardDescription, backDescription,
                        createdByUsername, lastModByUsername, dateCreated,
                        dateLastMod, replace);
            }
        } catch (NoSuchObjectException e) {
            //If there is no such relationship object then we pass through.

            try {
                // lifted check of relationship type backwards. Only generic
                // relationships allowed a backward relationship check.
                if (allowedOriginType == null && allowedTargetType == null) {
                    // Only when both ends are open does a row stored in the reverse direction
                    // count as the same link, so asking for A→B finds an existing B→A. The keys
                    // are passed swapped, so the update writes B back as origin and the stored
                    // direction is kept.
                    relationship = relationshipReposiotry.findRelationship(targetKey.getGuid(),
                            originKey.getGuid(), type.getName());
                    if (relationship != null) {
                        return replaceOrUpdateRelationships(Arrays.asList(relationship), targetKey,
                                originKey, type, forwardDescription, backDescription,
                                createdByUsername, lastModByUsername, dateCreated, dateLastMod,
                                replace);
                    }
                }
            } catch (NoSuchObjectException e1) {
                //If there is no such relationship object then we pass through.

            }
        }
        // ONE_TO_MANY allows one origin per target, so every row of this type already pointing at
        // the target is collected. For example, if O1→T exists and O2→T is requested with replace
        // false, that row is rewritten to O2→T instead of a second row being added.
        if (cardinality.equals(Cardinality.ONE_TO_MANY)) {
            relationships = relationshipReposiotry.findRelationshipsByTargetAndType(targetKey.getGuid(), type.getName());
            // An empty but non-null collection also takes this branch;
            // replaceOrUpdateRelationships then finds no row and creates one.
            if (null != relationships) {
                return replaceOrUpdateRelationships(relationships, originKey,
                        targetKey, type, forwardDescription, backDescription,
                        createdByUsername, lastModByUsername, dateCreated,
                        dateLastMod, replace);

            } else {
                return realCreateRelationship(originKey, targetKey, type,
                        forwardDescription, backDescription, createdByUsername,
                        lastModByUsername, dateCreated, dateLastMod);
            }
        } else if (cardinality.equals(Cardinality.MANY_TO_ONE)) {
            // MANY_TO_ONE is the mirror case: an origin may point at only one target of this type,
            // so rows already leaving this origin are reused or replaced.
            relationships = relationshipReposiotry.findRelationshipsByOriginAndType(originKey.getGuid(), type.getName());
                    
            if (null != relationships) {
                return replaceOrUpdateRelationships(relationships, originKey,
                        targetKey, type, forwardDescription, backDescription,
                        createdByUsername, lastModByUsername, dateCreated,
                        dateLastMod, replace);
            } else {
                return realCreateRelationship(originKey, targetKey, type,
                        forwardDescription, backDescription, createdByUsername,
                        lastModByUsername, dateCreated, dateLastMod);
            }
        } else if (cardinality.equals(Cardinality.ONE_TO_ONE)) {
            // ONE_TO_ONE and any other cardinality insert directly. The only duplicate protection
            // is the exact-match lookup above.
            return realCreateRelationship(originKey, targetKey, type,
                    forwardDescription, backDescription, createdByUsername,
                    lastModByUsername, dateCreated, dateLastMod);
        } else {
            return realCreateRelationship(originKey, targetKey, type,
                    forwardDescription, backDescription, createdByUsername,
                    lastModByUsername, dateCreated, dateLastMod);
        }
    }

    /**
     * Updates the targetTitle field of all the Relationship Objects related to
     * the object
     * 
     * @param objectKey
     * @param title
     */
    public void updateObjectTitleForIARelationship(ObjectKey objectKey, String title) throws NoSuchObjectException {
        // Fetches every relationship touching the object at either end, then sets the title only
        // on rows where the object is the target. Rows where it is the origin keep their title.
        // The title is written through setters on the returned model objects, and a null result
        // from the repository leaves everything unchanged.
        Collection relationships = null;
        relationships = relationshipReposiotry.findAllRelationships(objectKey.getGuid());
        com.galroto.ctf.relationship.model.Relationship relationship = null;
        if (relationships != null) {
            Iterator iterator = relationships.iterator();
            while (iterator.hasNext()) {
                relationship = (com.galroto.ctf.relationship.model.Relationship) iterator.next();
                // The stored target id string is first mapped through the app registry to a key,
                // so guids are compared rather than raw stored strings.
                if ((getTargetKey(relationship.getTargetId())).getGuid().equals(objectKey.getGuid())) {
                    relationship.setTargetTitle(title);
                }
            }
        }
    }

    /**
     * Decides whether an endpoint may appear at an open end of a relationship type. The four
     * structural key types pass without a lookup. Anything else must resolve as a versioned
     * object, and only versions of items qualify. A key the core service does not know returns
     * false instead of throwing.
     */
    private boolean isValidObjectForGenericRelationship(ObjectKey objectKey) {
        // Relationships for Items, folders, projects and document reviews are
        // easy
        if (objectKey instanceof ItemKey || objectKey instanceof FolderKey
                || objectKey instanceof ProjectKey
                || objectKey instanceof DocumentReviewKey) {
            return true;
        }

        // Try to find an Item associated with this object
        VersionedObject versionedObject = null;
        try {
            versionedObject = coreService.getVersionedObject(objectKey);
        } catch (NoSuchObjectException e) {
            return false;
        }

        // Otherwise only versions of CTF items qualify.
        ObjectKey baseObjectKey = versionedObject.getObjectKey();
        return baseObjectKey instanceof ItemKey;
    }

    /**
     * Inserts a new row and returns its data object. The created-by user id is taken from the
     * session when there is one. With no active session the exception is swallowed and the id is
     * stored as null, so calls made without a user session still create the row.
     */
    private RelationshipDO realCreateRelationship(ObjectKey originKey,
            ObjectKey targetKey, Relationship type,
            String forwardDescription, String backDescription,
            String createdByUsername, String lastModByUsername,
            Date dateCreated, Date dateLastModified) {

        User createdByUser = null;
        try {
            createdByUser = authenticationService.getCreatedByUserPOJO();
        } catch (NoActiveSessionException e) {
            //System session do not need check
        }

        // Origin title, target title and link id are passed as null here; only
        // createIntegratedAppRelationshipWithTitles fills those columns.
        com.galroto.ctf.relationship.model.Relationship relationship = relationshipReposiotry.create(originKey, null, targetKey,
                null, type, forwardDescription, backDescription, createdByUsername,
                lastModByUsername, dateCreated, dateLastModified, null,
                createdByUser == null ? null : createdByUser.getId());

        // Built from the row the repository returned, so the caller and the event both see that
        // row's id.
        RelationshipDO relationshipData = getRelationshipData(relationship);

        String relationshipName = relationshipData.getRelationType()
                .getName();
        // Creation events fire only for the generic and artifact-dependency types; rows of every
        // other type are created without a notification from this method.
        if (relationshipName.equals(GenericRelationship.getRelationship()
                .getName())
                || relationshipName.equals(ArtifactDependencyRelationship
                        .getRelationship().getName())) {

            // Notify any interested parties the relationship was created
            RelationshipEvent.notifyCreate(relationshipData);
        }

        return relationshipData;
    }

    /**
     * Collapses existing rows to one and then either updates or replaces it. Every row that has a
     * successor in iteration order is deleted through deleteRelationship, which sends a delete
     * event, so only the last row survives; with R1, R2, R3, rows R1 and R2 are deleted and R3 is
     * kept. With an empty collection the row stays null and a new one is created.
     */
    private RelationshipDO replaceOrUpdateRelationships(Collection relationships, ObjectKey originKey,
            ObjectKey targetKey, Relationship type, String forwardDescription, String backDescription,
            String createdByUsername, String lastModByUsername, Date dateCreated, Date dateLastModified,
            boolean replace) {
        com.galroto.ctf.relationship.model.Relationship relationship = null;

        if (relationships.size() != 0) {
            Iterator iterator = relationships.iterator();
            while (iterator.hasNext()) {
                relationship = (com.galroto.ctf.relationship.model.Relationship) iterator.next();
                if (iterator.hasNext()) {
                    // This should never happen, but does once a while lets
                    // fix the cardinality.
                    smLogger.error("Multiple relationships of type ("
                            + type.getName()
                            + ") exist violating the cardinality rule."
                            + " Restoring cardinality by replacing them with "
                            + "single new relationship.");
                    deleteRelationship(relationship);
                }
            }
        }

        // In-place update. A data snapshot is taken before and after the setters, so modify
        // listeners receive both states. Creator and creation date stay as stored; only the two
        // ends, both descriptions and the last-modified date change.
        if (relationship != null && !replace) {
            RelationshipDO originalRelationshipData = getRelationshipData(relationship);

            // The relationship already exists, so lets just update it.
            relationship.setOriginId(originKey.getGuid());
            relationship.setTargetId(targetKey.getGuid());
            relationship.setForwardDescription(forwardDescription);
            relationship.setBackDescription(backDescription);
            relationship.setDateLastModified(dateLastModified);

            RelationshipDO updatedRelationshipData = getRelationshipData(relationship);
            // Notify any interested parties the relationship was updated
            RelationshipEvent.notifyModify(originalRelationshipData,
                    updatedRelationshipData);

            return updatedRelationshipData;
        } else {
            // Replace path. The old row is removed through the repository directly rather than
            // deleteRelationship, so this method sends no RelationshipEvent delete for it. The new
            // row then follows realCreateRelationship's own event rule.
            if (relationship != null) {
                relationshipReposiotry.remove(relationship);
            }
            return realCreateRelationship(originKey, targetKey, type,
                    forwardDescription, backDescription, createdByUsername,
                    lastModByUsername, dateCreated, dateLastModified);
        }
    }

    /**
     * Metadata is looked up by the relationship type's name alone.
     */
    private RelationshipTypeDO getRelationshipTypeData(Relationship type) {
        // Get meta data for the relationship type
        return appRegistryService.getRelationshipTypeData(type.getName());
    }

    /**
     * Turns each supported Relatable form into an ObjectKey; the first matching instanceof wins.
     * ObjectKey members are returned as given and checked for existence only when the type is
     * generic, so a null type, as passed by the delete-all and link-check methods, skips that
     * check. Paths must exist, user names map through the user cache to user keys, and versioned
     * objects resolve to their version key. Any other class is logged and rejected with
     * SfSystemException.
     */
    private ObjectKey getRelatableObjectKey(Relatable relatable,
            Relationship type) throws NoSuchObjectException {

        if (relatable instanceof ObjectKey) {
            if (type instanceof GenericRelationship) {
                coreService.validateObject((ObjectKey) relatable);
            }
            return (ObjectKey) relatable;
        } else if (relatable instanceof Path) {
            if (coreService.doesObjectExist((Path) relatable)) {
                return coreService.getObjectKey((Path) relatable);
            }
            throw new NoSuchObjectException(relatable.toString());
        } else if (relatable instanceof UserName) {
            try {
                return new UserKey(userService
                        .getUserPOJOUsingCache(((UserName) relatable)
                                .getUserName()).getId());
            } catch (InvalidUsernameException e) {
                throw new NoSuchObjectException(relatable.toString());
            }
        } else if (relatable instanceof VersionedObject) {
            return coreService
                    .getVersionedObjectKey((VersionedObject) relatable);
        }

        smLogger.warn("Unsupported Relatable class: "
                + relatable.getClass().getName());

        throw new SfSystemException();
    }

    /**
     * Delete a relationship.
     */
    public void deleteRelationship(Relatable originMember,
            Relatable targetMember, Relationship type)
            throws NoSuchObjectException, NoSuchRelationshipException {
        // Deletes one link in its exact stored direction; a row stored the other way round is not
        // found and yields NoSuchRelationshipException.
        ObjectKey targetKey = null;
        ObjectKey originKey = getRelatableObjectKey(originMember, type);

        // A target whose string form starts with the GlobalPlug prefix is cast and used without
        // resolution or validation, so such a member must already be an ObjectKey or the cast
        // fails.
        if (!targetMember.toString().startsWith(GLOBALPLUG_COMPONENT_PREFIX)) {
            targetKey = getRelatableObjectKey(targetMember, type);
        } else {
            targetKey = (ObjectKey) targetMember;
        }

        try {
            com.galroto.ctf.relationship.model.Relationship relationship = relationshipReposiotry.findRelationship(originKey.getGuid(), targetKey.getGuid(),
                    type.getName());
            deleteRelationship(relationship);
        } catch (NoSuchObjectException e) {
            // Absence reported by the repository becomes a relationship-level exception naming the
            // type.
            throw new NoSuchRelationshipException(type);
        }
    }

    /**
     * Single-row delete outside a project deletion; the event receives false for the
     * project-delete flag.
     */
    private void deleteRelationship(com.galroto.ctf.relationship.model.Relationship relationship) {
        deleteRelationship(relationship, false);
    }

    private void deleteRelationship(com.galroto.ctf.relationship.model.Relationship relationship,
            boolean isProjectDeleteContext) {

        // The data object is built before the delete, so it reflects the row as it was stored.
        RelationshipDO relationshipData = getRelationshipData(relationship);
        // Delete it in the ctf repository
        relationshipReposiotry.delete(authenticationService.getCurrentUser(),
                relationship);
        // The current user's name is set as last modifier on the event copy only. The delete event
        // then carries the project-delete flag through to listeners.
        relationshipData.setLastModifiedBy(authenticationService.getCurrentUser().getUsername());
        // Notify any interested parties the relationship was deleted
        RelationshipEvent.notifyDelete(relationshipData,
                isProjectDeleteContext);
    }
    /**
     * Lists generic links where the member is at either end, oriented so the member always ends up
     * as the origin of each returned row. The limit applies only when positive; null, zero or a
     * negative value means no limit. Rows whose other end the current user cannot view are
     * removed. The remaining rows get versioned base keys, version numbers and any missing titles,
     * and a NoSuchObjectException from those lookups propagates to the caller.
     */
    public GenericRelationshipList listGenericRelationships(Relatable member,
            Integer limit) throws NoSuchObjectException {

        Query query = generateGenericQuery();
        if (null != limit && limit > 0) {
            query.setLimit(limit);
        }
        ObjectKey memberKey = getRelatableObjectKey(member,
                GenericRelationship.getRelationship());

        Map paramMap = new HashMap();
        // Both bind parameters receive the member's guid, so the OR clause in generateGenericQuery
        // matches rows with the member as origin or as target.
        paramMap.put(TARGET_ID, memberKey.getGuid());
        paramMap.put(ORIGIN_ID, memberKey.getGuid());

        GenericRelationshipList relationshipList = (GenericRelationshipList) query.execute(
                new GenericRelationshipList(), paramMap);

        // The version columns are not selected by the query; they are added to the list here and
        // filled for each row below.
        relationshipList.addColumn("originVersion");
        relationshipList.addColumn("targetVersion");
        Iterator iterator = relationshipList.iterator();
        while (iterator.hasNext()) {
            GenericRelationshipRow relationshipRow = (GenericRelationshipRow) iterator.next();
            ObjectKey targetKey;
            // When the member is stored as target, the other end is the stored origin and the two
            // titles are swapped, so originTitle describes the member. The ids are rewritten
            // below, which completes the swap. For example, a stored X→M read for member M comes
            // out as M→X with M's title first.
            if (relationshipRow.getOriginId().equals(memberKey)) {
                targetKey = relationshipRow.getTargetId();
            } else {
                targetKey = relationshipRow.getOriginId();
                String targetTile = relationshipRow.getTargetTitle();
                relationshipRow.setTargetTitle(relationshipRow.getOriginTitle());
                relationshipRow.setOriginTitle(targetTile);
            }

            // Inaccessible rows are pruned in place through the iterator. hasAccess also returns
            // false for objects that no longer resolve, so links to vanished objects disappear
            // from the listing.
            if (!hasAccess(targetKey)) {
                iterator.remove();
            } else {
                // Both ends are replaced by their versioned object's base key, and the version
                // numbers go into the separate version columns.
                VersionedObject versionedOrigin = getVersionedObject(memberKey);
                VersionedObject versionedTarget = getVersionedObject(targetKey);
                relationshipRow.setOriginId(versionedOrigin.getObjectKey());
                relationshipRow.setTargetId(versionedTarget.getObjectKey());
                relationshipRow.setOriginVersion(versionedOrigin.getVersionNumber());
                relationshipRow.setTargetVersion(versionedTarget.getVersionNumber());
                // Titles are looked up from the live objects only when the stored title is empty.
                if (StringUtil.isEmpty(relationshipRow.getOriginTitle())) {
                    relationshipRow.setOriginTitle(getObjectTitle(versionedOrigin.getObjectKey()));
                }
                if (StringUtil.isEmpty(relationshipRow.getTargetTitle())) {
                    relationshipRow.setTargetTitle(getObjectTitle(versionedTarget.getObjectKey()));
                }
            }
        }

        return relationshipList;
    }

    /**
     * Same orientation and access pruning as listGenericRelationships, but over the history query.
     * That query has no deleted filter, so removed generic links are included. It takes no limit.
     * Titles are not selected and are always recomputed from the current objects.
     */
    public GenericRelationshipList getRelationshipsHistory(Relatable member) throws NoSuchObjectException {
        Query query = generateRelationshipHistoryQuery();
        ObjectKey memberKey = getRelatableObjectKey(member,
                GenericRelationship.getRelationship());

        Map paramMap = new HashMap();
        paramMap.put(TARGET_ID, memberKey.getGuid());
        paramMap.put(ORIGIN_ID, memberKey.getGuid());

        GenericRelationshipList relationshipList = (GenericRelationshipList) query.execute(
                new GenericRelationshipList(), paramMap);

        // These four columns are not part of the history query and are filled for each row in the
        // loop below.
        relationshipList.addColumn("originTitle");
        relationshipList.addColumn("originVersion");
        relationshipList.addColumn("targetTitle");
        relationshipList.addColumn("targetVersion");

        Iterator iterator = relationshipList.iterator();
        while (iterator.hasNext()) {
            GenericRelationshipRow relationshipRow = (GenericRelationshipRow) iterator.next();
            ObjectKey targetKey;
            // Only the other end's key is chosen here. Unlike the live listing, the titles need no
            // swap, because both are rewritten below with the member as origin.
            if (relationshipRow.getOriginId().equals(memberKey)) {
                targetKey = relationshipRow.getTargetId();
            } else {
                targetKey = relationshipRow.getOriginId();
            }

            if (!hasAccess(targetKey)) {
                iterator.remove();
            } else {
                VersionedObject versionedTarget = getVersionedObject(targetKey);
                VersionedObject versionedMember = getVersionedObject(memberKey);

                relationshipRow.setOriginTitle(getObjectTitle(versionedMember.getObjectKey()));
                relationshipRow.setOriginId(versionedMember.getObjectKey());
                relationshipRow.setOriginVersion(versionedMember.getVersionNumber());
                relationshipRow.setTargetTitle(getObjectTitle(versionedTarget.getObjectKey()));
                relationshipRow.setTargetId(versionedTarget.getObjectKey());
                relationshipRow.setTargetVersion(versionedTarget.getVersionNumber());
            }
        }

        return relationshipList;
    }

    /**
     * Checks to see if the current user has access to the object.
     * 
     * @param objectKey
     *            object to check
     * @return true if the current user has access, false if they do not or the
     *         object no longer exists
     */
    private boolean hasAccess(ObjectKey objectKey) {
        // A null key is treated as no access rather than as an error.
        if (objectKey == null) {
            return false;
        }

        // License gate first. If the object's application registers a manager, the user must hold
        // that manager's required licenses. Applications without a manager skip this check.
        ObjectType objectType = objectKey.getObjectType();
        ApplicationManagerIF appMgr = appRegistryService.getApplicationManager(objectType.getApplicationName());
        if (null != appMgr) {
            Set<LicenseType> appLicenseTypes = appMgr.getRequiredLicenseSet();
            if (!accessControlService.hasLicense(appLicenseTypes)) {
                return false;
            }
        }

        // For GlobalPlug components check the permission for generic view on
        // projects. All GlobalPlug components belong to projects.
        if (objectKey instanceof GlobalPlugComponentKey) {
            // A GlobalPlug component guid is split on underscores and its second part is used as
            // the link id to find the owning project. The user then needs the general project view
            // permission. A missing object, a denied permission or an invalid user name each
            // return false.
            String[] splitObjectId = objectKey.getGuid().split("_");
            if (null != splitObjectId) {
                try {
                    String projectId = pluggableService.getProjectIdByLinkId(
                        splitObjectId[1]);
                    ObjectKey projectKey = coreService.getObjectKey(projectId);
                    ProjectPath projectPath = (ProjectPath) coreService.getObjectPath(projectKey);
                    accessControlService.checkGeneralPermission(projectPath,
                            ProjectType.CATEGORY_VIEW.VIEW);
                } catch (NoSuchObjectException e) {
                    smLogger.fatal("Bad object type ("
                            + objectKey.getObjectType().getObjectTypeName()
                            + ") in generic relationship???");
                    return false;
                } catch (RBACPermissionDeniedException e) {
                    return false;
                } catch (InvalidUsernameException e) {
                    return false;
                }
            }
            return true;
        }

        // for now assume the general case
        ObjectKey permissionObjectKey = objectKey;

        // What is the object's context?
        Path objectPath = null;
        // Finds the project path that scopes the permission. Objects the core service can resolve
        // directly use their own path.
        ProjectPath projectPath = null;
        try {
            objectPath = coreService.getObjectPath(objectKey);
            projectPath = PathHelper.getProjectPath(objectPath);
        } catch (NoSuchObjectException e) {

            // No Object in Core, check if it's a versioned object.
            try {
                // Fallback for objects known only as versions: the permission is checked against
                // the base object. A document review is scoped by the reviewed document's project
                // and checked on the document with the document's type. If either of those lookups
                // fails, the review key is kept and projectPath may stay null. Other base objects
                // use their own path.
                VersionedObject versionedObject = coreService.getVersionedObject(objectKey);
                permissionObjectKey = versionedObject.getObjectKey();

                if (permissionObjectKey instanceof DocumentReviewKey) {
                    try {
                        DocumentReviewDO docRev = documentService.getDocumentReviewData((DocumentReviewKey) objectKey);
                        DocumentDO documentDO = documentService.getDocumentData(docRev.getDocumentVersionKey());
                        projectPath = documentDO.getPath().getProjectPath();
                        permissionObjectKey = documentDO.key();
                        objectType = permissionObjectKey.getObjectType();

                    } catch (NoSuchObjectException e1) {
                        // If this happens we still use the object key
                    } catch (PermissionDeniedException e1) {
                        // If this happens we still use the object key
                    }
                } else {
                    objectPath = coreService.getObjectPath(permissionObjectKey);
                    projectPath = PathHelper.getProjectPath(objectPath);
                }

            } catch (NoSuchObjectException e1) {
                // An object that resolves neither directly nor as a version is logged and denied.
                smLogger.fatal("Bad object type ("
                        + objectKey.getObjectType().getObjectTypeName()
                        + ") in generic relationship???");
                return false;
            }
        }

        // A planning folder is checked as its project's tracker application folder, using the
        // operations of that folder type.
        if (permissionObjectKey instanceof PlanningFolderKey) {
            objectType = TrackerAppFolderType.getType();

            FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(projectPath);
            permissionObjectKey = coreService.getObjectKey(trackerAppFolderPath);

        }

        // get a view permission for this object
        Operation operation = null;
        // For posts, the view operation depends on the forum. The post's folder comes from its
        // path, that folder's parent is the forum folder, and a private forum requires
        // view.viewPrivatePost instead of view.view. A NoSuchObjectException here is logged and
        // leaves folderPath null.
        if (permissionObjectKey instanceof PostKey) {
            FolderPath folderPath = null;
            try {
                VersionedObject versionedObject = coreService.getVersionedObject(objectKey);
                permissionObjectKey = versionedObject.getObjectKey();
                objectPath = coreService.getObjectPath(permissionObjectKey);

                FolderKey folderId = coreService.getFolderKey(
                        PathHelper.getFolderPath(objectPath),
                        new UserSessionKey[0]);
                FolderDO folderDO = coreService.getFolderData(folderId,
                        new UserSessionKey[0]);
                FolderDO forumFolderDO = coreService.getFolderData(folderDO.getParentFolderId(),
                        new UserSessionKey[0]);
                folderPath = forumFolderDO.getPath();
            } catch (NoSuchObjectException e) {
                smLogger.error(e.getMessage(), e);
            }

            try {
                ForumDO forumDO = discussionService.getForumData(folderPath);

                operation = forumDO.getPrivateForum() ? objectType.findOperationByName("view.viewPrivatePost")
                        : objectType.findOperationByName("view.view");

            } catch (PermissionDeniedException e) {
                // A PermissionDeniedException from the forum lookup is logged and leaves operation
                // null, so the check below returns false.
                smLogger.error(e.getMessage(), e);
            }
        } else if (permissionObjectKey instanceof PlanningFolderKey) {
            objectType = TrackerAppFolderType.getType();

            // Generate a folder path based on the object type
            FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(projectPath);

            permissionObjectKey = coreService.getObjectKey(trackerAppFolderPath);

            // Get the view operation for this object type
            operation = objectType.findOperationByName("view.view");
        } else {

            // Get the view operation for this object type
            operation = objectType.findOperationByName("view.view");
        }

        // An object type that defines no matching view operation denies access instead of being
        // checked.
        if (operation == null) {
            smLogger.error("Object type ("
                    + objectType.getObjectTypeName()
                    + ") has no view permission???");
            return false;
        }

        // Does the user have permission to the object?
        return accessControlService.hasPermission(projectPath,
                operation /* view */, permissionObjectKey);
    }

    /**
     * GlobalPlug component keys are rewrapped as integrated-app keys with the same guid before the
     * core lookup; other keys are looked up as given. A missing object raises
     * NoSuchObjectException to the caller.
     */
    private VersionedObject getVersionedObject(ObjectKey objectKey)
            throws NoSuchObjectException {
        if (objectKey instanceof GlobalPlugComponentKey) {
            objectKey = new IntegratedAppObjectKey(objectKey.getGuid());
        }
        return coreService.getVersionedObject(objectKey);
    }

    /**
     * Chooses the title source by key type: core data for projects, folders and items, the
     * document service for reviews, and the pluggable service for integrated-app objects. A denied
     * review read and any unlisted key type both surface as NoSuchObjectException carrying the
     * guid.
     */
    private String getObjectTitle(ObjectKey objectKey)
            throws NoSuchObjectException {
        if (objectKey instanceof ProjectKey) {
            ProjectDO projectData = coreService.getProjectData((ProjectKey) objectKey);
            return projectData.getTitle();
        } else if (objectKey instanceof FolderKey) {
            FolderDO folderData = coreService.getFolderData((FolderKey) objectKey);
            return folderData.getTitle();
        } else if (objectKey instanceof ItemKey) {
            ItemDO itemData = coreService.getItemData((ItemKey) objectKey);
            return itemData.getTitle();
        } else if (objectKey instanceof DocumentReviewKey) {
            try {
                DocumentReviewDO docRev = documentService.getDocumentReviewData((DocumentReviewKey) objectKey);
                return docRev.getTitle();
            } catch (PermissionDeniedException e) {
                // Realize this should never happen
                throw new NoSuchObjectException(objectKey.getGuid());
            }
        } else if (objectKey instanceof IntegratedAppObjectKey) {
            return pluggableService.getIntegratedAppObjectTitle(
                    objectKey.getGuid());
        }
        throw new NoSuchObjectException(objectKey.getGuid());
    }

    /**
     * Returns the user names at the far end of a member's links of one type. Role ORIGIN means the
     * member is the origin, so the far end is the type's target type; any other role reads the
     * origin type. Types whose far end is not the user type are rejected with
     * InvalidRelationshipException before any query runs.
     */
    public List getRelatedUsers(Relatable member, RelationshipRole role,
            Relationship type) throws NoSuchObjectException,
            InvalidRelationshipException {
        ObjectKey memberKey = getRelatableObjectKey(member, type);

        RelationshipTypeDO relationshipTypeData = getRelationshipTypeData(type);
        ObjectType resultType;
        if (role.equals(RelationshipRole.ORIGIN)) {
            resultType = relationshipTypeData.getTargetType();
        } else {
            resultType = relationshipTypeData.getOriginType();
        }

        if (!resultType.equals(UserType.getType())) {
            throw new InvalidRelationshipException(type);
        }

        // The resolved key is handed on and resolved again inside generateUserQuery, which returns
        // it unchanged apart from the generic-type existence check.
        Query query = generateUserQuery(memberKey, role, type);
        return query.selectSingle(null);

    }

    /**
     * Lists the far-end objects of a member's links of one type. For item results the list can be
     * limited to a folder or project context. The query's first four columns are origin id, target
     * id, date created and creator name, and the type-specific columns from generateSelectElement
     * come after them.
     */
    public DataList listRelationships(Relatable member, RelationshipRole roles,
            Relationship type, Path context) throws NoSuchObjectException {

        ObjectKey memberKey = getRelatableObjectKey(member, type);

        RelationshipTypeDO relationshipTypeData = getRelationshipTypeData(type);
        ObjectType resultType;
        // As in getRelatedUsers, only ORIGIN selects the target type; TARGET and ALL both read the
        // origin type.
        if (roles.equals(RelationshipRole.ORIGIN)) {
            resultType = relationshipTypeData.getTargetType();
        } else {
            resultType = relationshipTypeData.getOriginType();
        }

        Query query = generateQuery(resultType, memberKey, roles, type, context);

        FieldElement[] selectField = generateSelectElement(resultType, query);
        for (int i = 0; i < selectField.length; i++) {
            query.addSelect(selectField[i]);
        }

        return query.execute();
    }

    /**
     * Looks up one link in its exact stored direction. Absence reported by the repository becomes
     * NoSuchRelationshipException.
     */
    public RelationshipDO getRelationshipData(Relatable originMember,
            Relatable targetMember, Relationship type)
            throws NoSuchObjectException, NoSuchRelationshipException {

        ObjectKey originKey = getRelatableObjectKey(originMember, type);
        ObjectKey targetKey = getRelatableObjectKey(targetMember, type);

        try {
            com.galroto.ctf.relationship.model.Relationship relationship = relationshipReposiotry.findRelationship(originKey.getGuid(),
                    targetKey.getGuid(), type.getName());
            return getRelationshipData(relationship);
        } catch (NoSuchObjectException e) {
            throw new NoSuchRelationshipException(type);
        }
    }

    /**
     * Returns the keys at the other end of the member's links, following the
     * Collection.toArray(T[]) convention. The caller's array is filled from index 0 if it is large
     * enough; otherwise a new array of the same component type and exact size is created. For
     * example, a zero-length array and three links give a new three-element array, while a
     * ten-element array keeps its entries from index 3 on. Role TARGET returns origins and any
     * other role returns targets.
     */
    public ObjectKey[] getRelatedObjects(Relatable member,
            RelationshipRole memberRole, Relationship type,
            ObjectKey[] array) throws NoSuchObjectException {

        ObjectKey memberKey = getRelatableObjectKey(member, type);

        Collection relationships = null;
        if (memberRole.equals(RelationshipRole.TARGET)) {
            relationships = relationshipReposiotry.findRelationshipsByTargetAndType(memberKey.getGuid(), type.getName());
        } else {
            relationships = relationshipReposiotry.findRelationshipsByOriginAndType(memberKey.getGuid(), type.getName());
        }

        if (array.length < relationships.size()) {
            // Reflection keeps the caller's component type, so a subtype array given in comes back
            // as the same subtype.
            array = (ObjectKey[]) Array.newInstance(array.getClass().getComponentType(), relationships.size());
        }

        int i = 0;
        Iterator iterator = relationships.iterator();
        while (iterator.hasNext()) {
            com.galroto.ctf.relationship.model.Relationship relationship = (com.galroto.ctf.relationship.model.Relationship) iterator.next();

            if (memberRole.equals(RelationshipRole.TARGET)) {
                array[i++] = getOriginKey(relationship.getOriginId());
            } else {
                array[i++] = getTargetKey(relationship.getTargetId());
            }
        }

        return array;
    }

    /**
     * Map-returning variant that dispatches on role and on whether a type is given, across six
     * repository finders. A role other than ALL, TARGET or ORIGIN matches no branch and returns
     * the initial empty map; otherwise the map is whatever the chosen finder returns.
     */
    public Map<String ,String> getRelationshipList(Relatable member, RelationshipRole memberRole,
            Relationship type) throws NoSuchObjectException {
        Map<String ,String> collection = new HashMap<String,String>();
        ObjectKey memberKey = getRelatableObjectKey(member, type);
        if (RelationshipRole.ALL.equals(memberRole) && type == null) {
            // For ALL the guid is passed twice, once for each end.
            collection = relationshipReposiotry.findByOriginOrTarget(
                    memberKey.getGuid(), memberKey.getGuid());

        } else if (RelationshipRole.TARGET.equals(memberRole) && type == null) {
            collection = relationshipReposiotry.findByTarget(memberKey.getGuid());

        } else if (RelationshipRole.ORIGIN.equals(memberRole) && type == null) {
            collection = relationshipReposiotry.findByOrigin(memberKey.getGuid());

        } else if (RelationshipRole.ALL.equals(memberRole) && type != null) {
            collection = relationshipReposiotry.findByOriginOrTargetWithTypeName(
                    memberKey.getGuid(), memberKey.getGuid(), type.getName());

        } else if (RelationshipRole.TARGET.equals(memberRole) && type != null) {
            collection = relationshipReposiotry.findByTargetWithTypeName(
                    memberKey.getGuid(), type.getName());

        } else if (RelationshipRole.ORIGIN.equals(memberRole) && type != null) {
            collection = relationshipReposiotry.findByOriginWithTypeName(
                    memberKey.getGuid(), type.getName());
        }
        return collection;
    }

    /**
     * Builds a relationship list query without running it. ALL matches either end through an OR,
     * TARGET or ORIGIN matches one end, and any other role adds no member filter. A non-null type
     * adds a type-name filter, and deleted rows are always excluded.
     */
    public Query getRelationshipListQuery(Relatable member,
            RelationshipRole memberRole, Relationship type)
                    throws NoSuchObjectException {

        ObjectKey memberKey = getRelatableObjectKey(member, type);

        RelationshipFields fields = new RelationshipFields();
        Query relationshipQuery = RelationshipList.getBaseQuery(fields);

        FieldElement targetField = relationshipQuery.getFieldElement(TARGET_ID);
        FieldElement originField = relationshipQuery.getFieldElement(ORIGIN_ID);

        // Each clause gets its own named bind variable with the same value, so both placeholders
        // stay distinct when they are combined under ALL.
        BindVariable targetBindVariable = new BindVariable(
                "targetBind", memberKey.getGuid());
        BindVariable originBindVariable = new BindVariable(
                "originBind", memberKey.getGuid());

        EqualityClause targetWhere = new EqualityClause(
                targetField, EqualityClause.EQUALS,
                targetBindVariable);
        EqualityClause originWhere = new EqualityClause(
                originField, EqualityClause.EQUALS,
                originBindVariable);

        if (RelationshipRole.ALL.equals(memberRole)) {
            relationshipQuery.addWhere(new OrCombiner(
                    new WhereElement[] { targetWhere, originWhere }));
        } else if (RelationshipRole.TARGET.equals(memberRole)) {
            relationshipQuery.addWhere(targetWhere);
        } else if (RelationshipRole.ORIGIN.equals(memberRole)) {
            relationshipQuery.addWhere(originWhere);
        }

        if (type != null) {
            FieldElement relationshipTypeNameField = relationshipQuery.getFieldElement(
                    "relationshipTypeName");
            BindVariable typeBindVariable = new BindVariable(
                    "relationshipType", type.getName());
            relationshipQuery.addWhere(new EqualityClause(
                    relationshipTypeNameField,
                    EqualityClause.EQUALS, typeBindVariable));
        }

        FieldElement deletedField = relationshipQuery.getFieldElement(
                "deleted");
        relationshipQuery.addWhere(new EqualityClause(deletedField,
                EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        return relationshipQuery;
    }

    /**
     * Runs the query from getRelationshipListQuery into the given list, creating a new list when
     * null is passed. An optional post processor is attached before execution.
     */
    public RelationshipList getRelationshipList(Relatable member,
            RelationshipRole memberRole, Relationship type, RelationshipList list,
            PostProcessor processor) throws NoSuchObjectException {

        if (list == null) {
            list = new RelationshipList();
        }

        Query relationshipQuery = getRelationshipListQuery(member,
                memberRole, type);

        if (processor != null) {
            relationshipQuery.addPostProcessor(processor);
        }

        return (RelationshipList) relationshipQuery.execute(list);
    }

    /**
     * Deletes every link of one type on one side of the member. TARGET selects rows where the
     * member is the target; any other role, ALL included, selects rows where it is the origin. The
     * type's name is read, so the type must be non-null. Each row goes through deleteRelationship,
     * so one delete event is sent per row.
     */
    public void deleteAllRelationships(Relatable member,
            RelationshipRole memberRole, Relationship type)
            throws NoSuchObjectException {

        ObjectKey memberKey = getRelatableObjectKey(member, type);

        Collection relationships = null;
        if (memberRole.equals(RelationshipRole.TARGET)) {
            relationships = relationshipReposiotry.findRelationshipsByTargetAndType(memberKey.getGuid(), type.getName());
        } else {
            relationships = relationshipReposiotry.findRelationshipsByOriginAndType(memberKey.getGuid(), type.getName());
        }

        Iterator iterator = relationships.iterator();
        while (iterator.hasNext()) {
            com.galroto.ctf.relationship.model.Relationship relationship = (com.galroto.ctf.relationship.model.Relationship) iterator.next();
            deleteRelationship(relationship);
        }
    }

    /**
     * Removes the member's links at both ends as an ordinary delete, with the project-delete flag
     * false.
     */
    public void deleteAllRelationships(Relatable member) throws NoSuchObjectException {
        deleteAllRelationships(member, false);
    }

    /**
     * A null type skips the existence check for ObjectKey members in getRelatableObjectKey. Every
     * row with the member at either end is deleted, and each delete event carries the given flag.
     */
    public void deleteAllRelationships(Relatable member, boolean isProjectDeleteContext) throws NoSuchObjectException {
        ObjectKey memberKey = getRelatableObjectKey(member, (Relationship) null);

        Collection relationships = null;
        // all origin and target relationships will be deleted
        relationships = relationshipReposiotry.findAllRelationships(memberKey.getGuid());

        Iterator iterator = relationships.iterator();
        while (iterator.hasNext()) {
            com.galroto.ctf.relationship.model.Relationship relationship = (com.galroto.ctf.relationship.model.Relationship) iterator.next();
            deleteRelationship(relationship, isProjectDeleteContext);
        }
    }

    /**
     * Deletes every link the repository associates with one integrated-app link id, sending one
     * delete event per row.
     */
    public void deleteRelationshipsForIAProjectLink(String integratedAppLinkId)
            throws NoSuchObjectException {
        Collection relationships = null;
        // all project relationships with IA target will be deleted
        relationships = relationshipReposiotry.findRelationshipForTargetType(integratedAppLinkId);

        Iterator  itr = relationships.iterator();
        while (itr.hasNext()) {
            com.galroto.ctf.relationship.model.Relationship relationship = (com.galroto.ctf.relationship.model.Relationship) itr.next();
            deleteRelationship(relationship);
        }

    }
    /**
     * Returns true only when a row with this exact origin, target and type exists; reverse rows do
     * not count. Members are resolved with a null type, so ObjectKey members are not checked for
     * existence. Absence returns false, whether the repository reports it by exception or by null.
     */
    public boolean checkDirectLink(Relatable origin, Relatable target, Relationship type) throws NoSuchObjectException {
        com.galroto.ctf.relationship.model.Relationship relationship = null;
        ObjectKey originKey = getRelatableObjectKey(origin, (Relationship) null);
        ObjectKey targetKey = getRelatableObjectKey(target, (Relationship) null);
        try {
            relationship = relationshipReposiotry.findRelationship(originKey.getGuid(), targetKey.getGuid(), type.getName());
        } catch (NoSuchObjectException e) {
            // No direct link exists
        }
        return relationship != null;
    }
    /**
     * Tests reachability over links of one type, followed from origin to target only. The search
     * is depth-first, and one visited set is shared across the whole recursion, so each
     * intermediate object is expanded at most once and cycles end.
     */
    public boolean checkTransitiveLink(Relatable origin, Relatable target, Relationship type) throws NoSuchObjectException {
        ObjectKey originKey = getRelatableObjectKey(origin, (Relationship) null);
        ObjectKey targetKey = getRelatableObjectKey(target, (Relationship) null);
        Collection visited = new HashSet<String>();
        return checkTransitiveLinkInternal(originKey.getGuid(), targetKey.getGuid(), type.getName(),
                visited);
    }

    /**
     * For each link leaving originId, returns true if its target is the wanted id; otherwise it
     * marks and recurses into each unvisited target. For example, with rows A→B, B→A and B→C in
     * that order, checking A to C expands B, then A, whose only child B is already visited, and
     * then matches C. Recursion depth grows with the length of the path explored.
     */
    private boolean checkTransitiveLinkInternal(String originId, String targetId, String typeName,
            Collection visited) throws NoSuchObjectException {
        Collection relationships = null;
        relationships = relationshipReposiotry.findRelationshipsByOriginAndType(originId, typeName);

        Iterator iterator = relationships.iterator();
        while (iterator.hasNext()) {
            com.galroto.ctf.relationship.model.Relationship relationship = (com.galroto.ctf.relationship.model.Relationship) iterator.next();
            String childId = getTargetKey(relationship.getTargetId()).getGuid();
            if (targetId.equals(childId)) {
                return true;
            } else {
                if (!visited.contains(childId)) {
                    visited.add(childId);
                    if (checkTransitiveLinkInternal(childId, targetId, typeName, visited)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Builds the join query used by listRelationships. resultType picks the table the far end
     * joins to: projects, items or users. A null resultType means no join and no type-name filter,
     * only non-deleted rows touching the member at either end. Any other type raises
     * SfSystemException. For items with a context, an extra column ties the item's folder, or that
     * folder's project, to the context key.
     */
    private Query generateQuery(ObjectType resultType, Relatable member,
            RelationshipRole roles, Relationship type, Path context)
            throws QueryException, NoSuchObjectException {

        // A folder path context yields a folder key and any other path a project key; isProject
        // decides which item column is compared below.
        ObjectKey contextKey = getContextObjectKey(context);

        boolean isProject = contextKey instanceof ProjectKey;

        RelationshipFields relnFields = new RelationshipFields();
        Query query = new Query();

        FieldElement originIdElement = query.addMember(relnFields.originId(),
                "originId");
        FieldElement targetIdElement = query.addMember(
                relnFields.targetId(), "targetId");
        FieldElement createdByElement = query.addMember(
                relnFields.createdBy().username(), "createdByUserName");
        FieldElement dateCreatedElement = query.addMember(
                relnFields.dateCreated(), "dateCreated");
        FieldElement relationshipTypeElement = query.addMember(
                relnFields.relationshipTypeName(), "relationshipTypeName");
        FieldElement deletedElement = query.addMember(
                relnFields.deleted(), "deleted");

        // These four selections fix the leading result columns; columns from generateSelectElement
        // are appended after them.
        query.addSelect(originIdElement); // 0th element
        query.addSelect(targetIdElement); // 1st element
        query.addSelect(dateCreatedElement); // 2nd element
        query.addSelect(createdByElement); // 3rd element

        FieldElement joinElement;
        FieldElement combinerElement;
        if (resultType == null) {
            joinElement = null;
            combinerElement = null;
        } else if (resultType instanceof ProjectType) {
            ProjectFields project = new ProjectFields();
            joinElement = query.addMember(project.id(), "projectId");
            combinerElement = null;
        } else if (resultType instanceof ItemType) {
            ItemFields item = new ItemFields();
            joinElement = query.addMember(item.id(), "itemId");
            // With no context there is nothing to compare, so the item join stands alone. Project
            // and user results never use a context column.
            if (context == null) {
                combinerElement = null;
            } else if (isProject) {
                // First case we are asking for relationships within a project
                // context.
                combinerElement = query.addMember(item.folder().project().id(),
                        "contextKey");
            } else {
                // Second case we are asking for relationships within a folder
                // context.
                combinerElement = query.addMember(item.folder().id(),
                        "contextKey");
            }
        } else if (resultType instanceof UserType) {
            UserFields user = new UserFields();
            joinElement = query.addMember(user.id(), "userId");
            combinerElement = null;
        } else {
            throw new SfSystemException();
        }

        ObjectKey memberKey = getRelatableObjectKey(member, type);
        String relationTypeName = type.getName();

        if (resultType == null) {
            // We need a list of origin and target relationships. No join is
            // needed.
            OrCombiner orCombiner = new OrCombiner(new WhereElement[]{
                new EqualityClause(originIdElement,
                        EqualityClause.EQUALS,
                        memberKey.getGuid()),
                new EqualityClause(targetIdElement,
                        EqualityClause.EQUALS,
                        memberKey.getGuid())});
            AndCombiner andCombiner = new AndCombiner(new WhereElement[]{
                orCombiner,
                new EqualityClause(deletedElement,
                        EqualityClause.EQUALS,
                        QueryConstants.BOOLEAN_FALSE)});
            query.addWhere(andCombiner);
        } else if (roles.equals(RelationshipRole.ORIGIN)) {
            JoinClause joinClause = new JoinClause(targetIdElement,
                    joinElement);
            AndCombiner combiner = getCombinerForContext(
                    contextKey, combinerElement, joinClause);
            AndCombiner andCombiner = new AndCombiner(new WhereElement[]{
                new EqualityClause(originIdElement,
                        EqualityClause.EQUALS,
                        memberKey.getGuid()),
                new EqualityClause(relationshipTypeElement,
                        EqualityClause.EQUALS,
                        relationTypeName),
                new EqualityClause(deletedElement,
                        EqualityClause.EQUALS,
                        QueryConstants.BOOLEAN_FALSE), combiner});
            query.addWhere(andCombiner);
        } else {
            JoinClause joinClause = new JoinClause(originIdElement,
                    joinElement);
            AndCombiner combiner = getCombinerForContext(
                    contextKey, combinerElement, joinClause);

            AndCombiner andCombiner = new AndCombiner(new WhereElement[]{
                new EqualityClause(targetIdElement,
                        EqualityClause.EQUALS,
                        memberKey.getGuid()),
                new EqualityClause(relationshipTypeElement,
                        EqualityClause.EQUALS,
                        relationTypeName),
                new EqualityClause(deletedElement,
                        EqualityClause.EQUALS,
                        QueryConstants.BOOLEAN_FALSE), combiner});
            query.addWhere(andCombiner);
        }

        return query;
    }

    /**
     * Same shape as generateQuery's role branches but fixed to the user table, selecting only the
     * user name. Role ORIGIN joins target ids to user ids; every other role joins origin ids.
     */
    private Query generateUserQuery(Relatable member, RelationshipRole role, Relationship type)
            throws QueryException, NoSuchObjectException {

        RelationshipFields relnFields = new RelationshipFields();
        Query query = new Query();

        FieldElement originIdElement = query.addMember(relnFields.originId(), "originId");
        FieldElement targetIdElement = query.addMember(relnFields.targetId(), "targetId");
        FieldElement relationshipTypeElement = query.addMember(relnFields.relationshipTypeName(),
                "relationshipTypeName");
        FieldElement deletedElement = query.addMember(relnFields.deleted(), "deleted");

        UserFields user = new UserFields();
        FieldElement userIdElement = query.addMember(user.id(), "userId");
        FieldElement userNameElement = query.addMember(user.username(), "userName");
        query.addSelect(userNameElement); // 0th element

        ObjectKey memberKey = getRelatableObjectKey(member, type);
        String relationTypeName = type.getName();

        AndCombiner andCombiner;
        if (role.equals(RelationshipRole.ORIGIN)) {
            JoinClause joinClause = new JoinClause(targetIdElement, userIdElement);
            andCombiner = new AndCombiner(new WhereElement[]{
                new EqualityClause(originIdElement, EqualityClause.EQUALS,
                        memberKey.getGuid()),
                new EqualityClause(relationshipTypeElement, EqualityClause.EQUALS,
                        relationTypeName),
                new EqualityClause(deletedElement, EqualityClause.EQUALS,
                        QueryConstants.BOOLEAN_FALSE), joinClause});

        } else {
            JoinClause joinClause = new JoinClause(originIdElement, userIdElement);
            andCombiner = new AndCombiner(new WhereElement[]{
                new EqualityClause(targetIdElement, EqualityClause.EQUALS,
                        memberKey.getGuid()),
                new EqualityClause(relationshipTypeElement, EqualityClause.EQUALS,
                        relationTypeName),
                new EqualityClause(deletedElement, EqualityClause.EQUALS,
                        QueryConstants.BOOLEAN_FALSE), joinClause});
        }

        query.addWhere(andCombiner);

        return query;
    }

    /**
     * Query for live generic links that touch a member at either end. Origin and target ids are
     * compared with named bind variables whose values come from the parameter map in
     * listGenericRelationships. Only rows with the generic type name and a false deleted flag
     * match, ordered by creation date.
     */
    private Query generateGenericQuery() throws QueryException {

        Query query = new Query();

        RelationshipFields relnFields = new RelationshipFields();

        FieldElement idElement = query.addMember(relnFields.id(), "id");
        FieldElement originIdElement = query.addMember(relnFields.originId(), "originId");
        FieldElement originTitleElement = query.addMember(relnFields.originTitle(), "originTitle");
        FieldElement targetIdElement = query.addMember(relnFields.targetId(), "targetId");
        FieldElement targetTitleElement = query.addMember(relnFields.targetTitle(), "targetTitle");
        FieldElement descriptionElement = query.addMember(relnFields.forwardDescription(),
                "forwardDescription");
        FieldElement targetTypeIdElement = query.addMember(relnFields.targetTypeId(), "targetTypeId");
        FieldElement createdByElement = query.addMember(relnFields.createdBy().username(), "createdBy");
        FieldElement createdByFullNameElement = query.addMember(relnFields.createdBy()
                .fullName(),
                "creatorFullName");
        FieldElement dateCreatedElement = query.addMember(relnFields.dateCreated(), "dateCreated");
        FieldElement dateLastModifiedElement = query.addMember(relnFields.dateLastModified(),
                "dateLastModified");
        FieldElement relationshipTypeElement = query.addMember(relnFields.relationshipTypeName(),
                "relationshipName");
        FieldElement deletedElement = query.addMember(relnFields.deleted(), "deleted");

        EqualityClause originMemberClause = new EqualityClause(originIdElement,
                EqualityClause.EQUALS,
                new BindVariable("originId"));
        EqualityClause targetMemberClause = new EqualityClause(targetIdElement,
                EqualityClause.EQUALS,
                new BindVariable("targetId"));
        OrCombiner memberMatch = new OrCombiner(new WhereElement[]{
            originMemberClause, targetMemberClause });

        EqualityClause relationshipTypeClause = new EqualityClause(relationshipTypeElement,
                EqualityClause.EQUALS,
                GenericRelationship.getRelationship()
                .getName());

        EqualityClause notDeletedClause = new EqualityClause(deletedElement,
                EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE);

        // Eleven columns are selected in this order; titles and the target type id come from the
        // stored row and can be empty, which the listing fills in later.
        query.addSelect(idElement);
        query.addSelect(originIdElement);
        query.addSelect(originTitleElement);
        query.addSelect(targetIdElement);
        query.addSelect(targetTitleElement);
        query.addSelect(descriptionElement);
        query.addSelect(targetTypeIdElement);
        query.addSelect(dateCreatedElement);
        query.addSelect(createdByElement);
        query.addSelect(createdByFullNameElement);
        query.addSelect(dateLastModifiedElement);
        query.addWhere(new AndCombiner(new WhereElement[] { memberMatch,
                relationshipTypeClause, notDeletedClause }));
        query.addOrderByColumn(dateCreatedElement, 1);
        return query;
    }

    /**
     * History counterpart of generateGenericQuery. It has no deleted filter, so deleted rows are
     * included, and it has no title columns, which getRelationshipsHistory computes itself. Nine
     * columns are selected, ordered by creation date.
     */
    private Query generateRelationshipHistoryQuery() throws QueryException {

        Query query = new Query();

        RelationshipFields relnFields = new RelationshipFields();

        FieldElement idElement = query.addMember(relnFields.id(), "id");
        FieldElement originIdElement = query.addMember(relnFields.originId(), "originId");
        FieldElement targetIdElement = query.addMember(relnFields.targetId(), "targetId");
        FieldElement descriptionElement = query.addMember(relnFields.forwardDescription(),
                "forwardDescription");
        FieldElement targetTypeIdElement = query.addMember(relnFields.targetTypeId(), "targetTypeId");
        FieldElement createdByElement = query.addMember(relnFields.createdBy()
                .username(),
                "createdBy");
        FieldElement createdByFullNameElement = query.addMember(relnFields.createdBy().fullName(),
                "creatorFullName");
        FieldElement dateCreatedElement = query.addMember(relnFields.dateCreated(), "dateCreated");
        FieldElement dateLastModifiedElement = query.addMember(relnFields.dateLastModified(),
                "dateLastModified");
        FieldElement relationshipTypeElement = query.addMember(relnFields.relationshipTypeName(),
                "relationshipName");

        EqualityClause originMemberClause = new EqualityClause(originIdElement,
                EqualityClause.EQUALS,
                new BindVariable("originId"));
        EqualityClause targetMemberClause = new EqualityClause(targetIdElement,
                EqualityClause.EQUALS,
                new BindVariable("targetId"));
        OrCombiner memberMatch = new OrCombiner(new WhereElement[]{
            originMemberClause, targetMemberClause });

        EqualityClause relationshipTypeClause = new EqualityClause(relationshipTypeElement,
                EqualityClause.EQUALS,
                GenericRelationship.getRelationship()
                .getName());

        query.addSelect(idElement);
        query.addSelect(originIdElement);
        query.addSelect(targetIdElement);
        query.addSelect(descriptionElement);
        query.addSelect(targetTypeIdElement);
        query.addSelect(dateCreatedElement);
        query.addSelect(createdByElement);
        query.addSelect(createdByFullNameElement);
        query.addSelect(dateLastModifiedElement);
        query.addWhere(new AndCombiner(new WhereElement[] { memberMatch,
                relationshipTypeClause }));
        query.addOrderByColumn(dateCreatedElement, 1);
        return query;
    }

    /**
     * A null context returns null, which generateQuery treats as unscoped. A folder path is
     * resolved through its folder handle. Any other path is cast to ProjectPath, so only folder
     * and project paths are accepted.
     */
    private ObjectKey getContextObjectKey(Path context) {

        ObjectKey contextKey = null;
        if (context != null) {
            if (context instanceof FolderPath) {
                Folder folder = (Folder) coreService.getFolderHandle((FolderPath) context);
                contextKey = coreService.getFolderKey(folder);
            } else {
                contextKey = coreService.getProjectKey((ProjectPath) context);
            }
        }
        return contextKey;
    }

    /**
     * Adds the display columns for the far-end type: project path for projects; project path,
     * folder path and item name for items; user name for users. Any other type, null included,
     * raises SfSystemException. The debug lines are built only when debug logging is on.
     */
    private FieldElement[] generateSelectElement(ObjectType refType, Query query) throws QueryException {
        FieldElement projectPath;
        FieldElement folderPath;
        FieldElement itemName;
        if (refType instanceof ProjectType) {
            ProjectFields project = new ProjectFields();
            projectPath = query.addMember(project.path(), "projectPath");
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("SELECT projectPath");
            }
            return new FieldElement[]{projectPath };
        } else if (refType instanceof ItemType) {
            ItemFields item = new ItemFields();
            projectPath = query.addMember(item.folder().project().path(), "projectPath");
            folderPath = query.addMember(item.folder().path(), "folderPath");
            itemName = query.addMember(item.name(), "itemName");
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("SELECT projectPath, folderPath, itemName");
            }
            return new FieldElement[]{projectPath, folderPath, itemName };
        } else if (refType instanceof UserType) {
            UserFields user = new UserFields();
            FieldElement username = query.addMember(user.username(), "username");
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("SELECT username");
            }
            return new FieldElement[]{username};
        } else {
            throw new SfSystemException();
        }
    }

    /**
     * Wraps the join in an AND and, when a context column is given, also requires that column to
     * equal the context key's guid. generateQuery sets the column only when a context was passed,
     * so contextKey is then non-null.
     */
    public AndCombiner getCombinerForContext(
            ObjectKey contextKey, FieldElement combinerElement,
            JoinClause joinClause) throws QueryException {
        AndCombiner combiner;
        if (combinerElement != null) {
            combiner = new AndCombiner(new WhereElement[]{
                new EqualityClause(combinerElement,
                        EqualityClause.EQUALS,
                        contextKey.getGuid()), joinClause});
        } else {
            combiner = new AndCombiner(new WhereElement[]{joinClause});
        }
        return combiner;
    }

    /**
     * Converts a stored row to a data object. The stored origin and target id strings are mapped
     * back to typed keys through the app registry, and the type object is rebuilt from its stored
     * name. The remaining metadata is copied by CoreUtil.
     */
    private RelationshipDO getRelationshipData(com.galroto.ctf.relationship.model.Relationship relationship) {
        RelationshipDO relationshipDO = new RelationshipDO();
        relationshipDO.setId(new RelationshipKey(relationship.getId()));
        relationshipDO.setOriginKey(getOriginKey(relationship.getOriginId()));
        relationshipDO.setTargetKey(getTargetKey(relationship.getTargetId()));
        relationshipDO.setRelationType(getRelationshipType(relationship));
        relationshipDO.setForwardDescription(relationship.getForwardDescription());
        relationshipDO.setBackDescription(relationship.getBackDescription());

        CoreUtil.copyMetaDataFromCTFObject(relationshipDO, relationship);

        return relationshipDO;
    }

    /**
     * Integrated-app link without titles; delegates, so existing titles are kept on update and
     * left null on create.
     */
    public RelationshipDO createIntegratedAppRelationship(Relatable originMember,
            ObjectKey targetKey, Relationship type,
            String forwardDescription,
            String backDescription, String linkId)
            throws NoSuchObjectException, InvalidRelationshipException {
        return createIntegratedAppRelationshipWithTitles(originMember, null, targetKey, null, type,
                forwardDescription, backDescription, linkId);
    }

    /**
     * Creates or updates a link from a platform object to an integrated-app object. The origin
     * must not be pluggable. An existing row is matched by origin, target, type and link id and
     * updated in place; otherwise a new row is stored. Exactly one event is sent, modify for an
     * update or create for a new row, whatever the relationship type.
     */
    public RelationshipDO createIntegratedAppRelationshipWithTitles(Relatable originMember ,
            String originTitle, ObjectKey targetKey,
            String targetTitle, Relationship type,
            String forwardDescription,
            String backDescription, String linkId)
            throws NoSuchObjectException, InvalidRelationshipException {
        ObjectKey originKey = getRelatableObjectKey(originMember, type);
        if (isPluggableObject(originKey)) {
            throw new InvalidRelationshipException("Only CTF objects can be passed as origin id",
                    null);
        }
        String username = createdByUserName();
        Date dateCreated = getCurrentDate();

        com.galroto.ctf.relationship.model.Relationship relationship = null;
        boolean notifyCreate = false;

        String useLinkId = linkId;
        // The link id comes from the argument when given, otherwise from an
        // IntegratedAppObjectKey's app id. As a last resort, if the target's string form splits on
        // underscores into exactly four parts, the second part is used: "p_q_r_s" gives "q", while
        // three or five parts leave it empty.
        if (StringUtil.isEmpty(useLinkId)) {
            if (targetKey instanceof IntegratedAppObjectKey) {
                useLinkId = ((IntegratedAppObjectKey) targetKey).getIntegratedAppId();
            }

            if (StringUtil.isEmpty(useLinkId)) {
                String[] prefixArr = targetKey.toString().split("_");
                if (null != prefixArr && prefixArr.length == 4) {
                    useLinkId = prefixArr[1];
                }
            }
        }

        // The origin is passed by its toString form and the target by guid. Among the candidates,
        // the first row whose stored target id equals the guid exactly is taken.
        Collection<com.galroto.ctf.relationship.model.Relationship> relationships = relationshipReposiotry.findRelationshipForIntegratedApp(
                originKey.toString(), targetKey.getGuid(), type.getName(), useLinkId);
        for (com.galroto.ctf.relationship.model.Relationship r : relationships) {
            if (StringUtil.isEqual(r.getTargetId(), targetKey.getGuid())) {
                relationship = r;
                break;
            }
        }

        if (relationship != null) {
            RelationshipDO originalRelationshipData = getRelationshipData(relationship);

            // The relationship already exists, so lets just update it.

            if (originTitle != null) {
                relationship.setOriginTitle(originTitle);
            }
            if (targetTitle != null) {
                relationship.setTargetTitle(targetTitle);
            }
            relationship.setForwardDescription(forwardDescription);
            relationship.setBackDescription(backDescription);
            relationship.setDateLastModified(dateCreated);

            RelationshipDO updatedRelationshipData = getRelationshipData(relationship);
            // Notify any interested parties the relationship was updated
            RelationshipEvent.notifyModify(originalRelationshipData,
                    updatedRelationshipData);

            return updatedRelationshipData;
        } else {
            // The created-by id comes from the session's user object and is null when there is
            // none.
            relationship = relationshipReposiotry.create(originKey, originTitle, targetKey,
                    targetTitle, type, forwardDescription, null, username, username, dateCreated,
                    dateCreated, useLinkId,
                    authenticationService.getCreatedByUserPOJO() == null
                            ? null : authenticationService.getCreatedByUserPOJO().getId());

            notifyCreate = true;
        }

        RelationshipDO relationshipData = getRelationshipData(relationship);

        if (notifyCreate) {
            RelationshipEvent.notifyCreate(relationshipData);
        }

        return relationshipData;
    }

    /**
     * A key counts as pluggable when its guid contains an underscore: "abc" gives false and "a_b"
     * gives true. A null key gives false.
     */
    private boolean isPluggableObject(ObjectKey object) {
        return (object != null && object.getGuid().indexOf('_') != -1);
    }
    private UserDO createdByUserDO() {
        // Find an existing user for the created by user
        return authenticationService.getCreatedByUser();
    }

    /**
     * Returns the user name of the current creating user
     */
    private String createdByUserName() {
        // Name of the session's created-by user. The result is not null-checked, so the session
        // must provide a user.
        UserDO userData = createdByUserDO();
        return userData.getUsername();
    }

    /**
     * Return the current date. The date is the default system date but is
     * normalized down to the nearest second.
     *
     * @return Current date
     */
    private Date getCurrentDate() {
        // Return the current date stripping out the milliseconds
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    /**
     * Origin and target ids resolve through the same registry lookup; the two methods differ only
     * in which end they name.
     */
    private ObjectKey getTargetKey(String targetId) {
        return appRegistryService.getObjectKey(targetId);
    }

    private ObjectKey getOriginKey(String originId) {
        return appRegistryService.getObjectKey(originId);
    }

    /**
     * Rebuilds the relationship type from its stored name through the factory; getRelationshipData
     * uses it to fill the type of each data object.
     */
    public Relationship getRelationshipType(com.galroto.ctf.relationship.model.Relationship relation) {
        return RelationshipFactory.getRelationship(relation.getRelationshipTypeName());
    }
}
