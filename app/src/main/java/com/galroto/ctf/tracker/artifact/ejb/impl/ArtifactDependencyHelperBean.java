/*
 * Validates, creates, removes and queries parent/child dependency relationships between artifacts,
 * building its reads as queries over the relationship, item, artifact and field-value tables.
 * Creation locks both ends first, then runs one validation path that checks edit permission, the
 * single-parent rule, cycles, the open/closed status pairing and planning-folder rules before the
 * relationship service writes the row. Listing starts from a relationship query supplied by the
 * relationship service, adds joins for titles, statuses and trackers, and then blanks rows the
 * current user may not view. A separate family of queries finds dependency pairs that a
 * reclassification of status values would leave as a closed parent over an open child. Further
 * queries group origin-to-target links for a set of artifacts or a planning folder, and find
 * parents with autosumming switched on whose children sit in a given tracker.
 */
package com.galroto.ctf.tracker.artifact.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockException;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.fields.tracker.TrackerFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.DependencyMetastatusErrorViolationException;
import com.jalvinex.sf.server.services.tracker.DependencyParentAlreadyExistViolationException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ExtendedArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This class groups all pieces of logic that are specific to Dependencies.
 *
 */
@Dependent
public class ArtifactDependencyHelperBean extends AbstractArtifactHelperBean {
    
    /**
     * Supplies full artifact data objects through getArtifactData, used for the status-class check
     * during validation and by getArtifactParent; injected by CDI into this dependent-scoped bean.
     */
    @Inject
    ArtifactHelperBean mArtifactHelper;
    
   /**
    * Enterprise bean that enforces the planning-folder rule as the final step of dependency
    * validation, after all checks done in this class have passed.
    */
   @EJB
   PlanningFolderService planningService;
    
    /**
     * Resolves each artifact's item path, so the permission check can test edit rights in the
     * project that owns that artifact.
     */
    @EJB
    CoreService coreService;
    
    /**
     * Provides the configuration whose one-edit-permission setting decides whether edit rights on
     * a single end of the dependency are enough.
     */
    @Inject
    ConfigurationHelperBean configurationHelperBean;
    
    /**
     * Checks that a new dependency between two artifacts can be created or edited.
     * 
     * @param  parentId                          Parent artifact
     * @param  childId                           Child artifact
     * @param  checkPermission                   Whether to check the user's edit permission
     * @throws NoSuchObjectException 
     * @throws RBACPermissionDeniedException     If a security error occurs
     * @throws DependencyViolationException      If a dependency violation occurs (i.e. cycle/metastatus error)
     * @throws PlanningFolderRuleViolationException 
     * 
     */
    public void validateCreateOrEditDependency(ArtifactKey parentId,
                                         ArtifactKey childId,
                                         boolean checkPermission)
            throws NoSuchObjectException, DependencyViolationException,
            RBACPermissionDeniedException, PlanningFolderRuleViolationException {
        // Permission is checked before anything else, so a user without rights gets
        // RBACPermissionDeniedException before any parent lookups, data loads or planning-folder
        // checks run.
        if(checkPermission){
            validateCreateOrEditDependencyPermission(parentId, childId);
        }

        // A child may only have one parent
        ArtifactKey existedParentId = getArtifactParentKey(childId);
        // Re-saving the same pair passes, because the existing parent equals parentId; only a
        // different existing parent is rejected. Example: child C already under P1 and asked to go
        // under P2 throws, while C asked to go under P1 again continues to the next checks.
        if(existedParentId !=  null && !existedParentId.equals(parentId)){
            throw new DependencyParentAlreadyExistViolationException(parentId, childId);
        }
        //Iterate up the hierarchy to the eldest parent
        ArtifactKey artifactId = parentId;
        // Walks parent links upward from parentId; each pass moves artifactId one level up, and
        // the loop ends when getArtifactParentKey returns null, leaving artifactId at the top of
        // the chain. Because the check above rejects a child that has another parent, a parentless
        // child can only lie above parentId by being this top node. Example: chain A over B over
        // C, asking for C as parent of A: the walk goes C, B, A and stops at A, which is the
        // child, so a cycle is reported. A request with parentId equal to a parentless childId is
        // reported the same way.
        for (ArtifactKey artifactParentId = parentId; artifactParentId != null; artifactParentId = getArtifactParentKey(artifactId)) {
            artifactId = artifactParentId;
        }
        //If the eldest parent is the child, adding a dependency between them creates a cycle
        if (artifactId != null && artifactId.equals(childId)) {
            throw new DependencyViolationException(
                        parentId,
                        childId,
                        "This creates a cycle",
                        "type_cycle");
        }

        // Both artifacts are loaded only after the structural checks pass; their status class
        // strings ("Close" or "Open") drive the next check.
        ArtifactDO parentDO 			= mArtifactHelper.getArtifactData(parentId);
        ArtifactDO childDO 			    = mArtifactHelper.getArtifactData(childId);

        //Can't make Open item depend on closed item
        if ("Close".equals(parentDO.getStatusClass())
            && "Open".equals(childDO.getStatusClass())) {
            // Only a closed parent over an open child is rejected; an open parent with a closed
            // child, or two artifacts in the same class, passes on to the planning-folder rule.
            throw new DependencyMetastatusErrorViolationException(parentId, childId);
        }

        // Runs last, so the planning-folder rule only ever sees pairs that already passed the
        // permission, single-parent, cycle and status checks.
        planningService.assertPlanningFolderRuleForModifyDependency(parentDO, childDO);
    }
    
    /**
     * Creates a new dependency between two artifacts.
     * 
     * @param  parentId                     Parent artifact
     * @param  childId                      Child artifact
     * @param  description                  Description of relationship
     * @param  createdByUsername            Username of creator
     * @param  lastModifiedByUsername       Username of last modifier
     * @param  dateCreated                  Date originally created
     * @param  dateLastModified             Date last modified
     * @param  replace                      Confirmation
     * @param  checkPermission              Will check permission
     * @throws NoSuchObjectException 
     * @throws RBACPermissionDeniedException 
     * @throws DependencyViolationException 
     * @throws PlanningFolderRuleViolationException 
     * 
     */
    public void createOrEditDependency(ArtifactKey parentId,
                                 ArtifactKey childId,
                                 String description,
                                 String createdByUsername,
                                 String lastModifiedByUsername,
                                 Date dateCreated,
                                 Date dateLastModified,
                                 boolean replace,
                                 boolean checkPermission)
            throws NoSuchObjectException, DependencyViolationException,
            RBACPermissionDeniedException, PlanningFolderRuleViolationException  {
        // The same dependency relationship type is used for the write here and for every read in
        // this class, so created rows are the ones the listing queries find.
        Relationship type = ArtifactDependencyRelationship.getRelationship();

        // A set is used, so a request whose parentId equals its childId asks for a single lock
        // rather than two on the same item.
        Collection toBeLockedIds = new HashSet();
        toBeLockedIds.add(parentId);
        toBeLockedIds.add(childId);

        try {
            // Both items are locked under the name add_dependency before validation and the write;
            // if either lock cannot be taken, the lock info is passed back inside a
            // DependencyViolationException and nothing is validated or written.
            ItemLockManager.getInstance().createLocks(toBeLockedIds, "add_dependency");
        } catch (ItemLockException e) {
             throw new DependencyViolationException(e.getLockInfo());
        }

        try{
            // Validation runs inside the same try block as the write, so any violation, permission
            // or planning-folder exception propagates before createOrUpdateRelationship is
            // reached; the catch below only handles InvalidRelationshipException.
            validateCreateOrEditDependency(parentId, childId, checkPermission);
            relationshipService.createOrUpdateRelationship(parentId, childId, type, description, "",
                    createdByUsername, lastModifiedByUsername, dateCreated, dateLastModified, replace);
        } catch(InvalidRelationshipException e) {
            // InvalidRelationshipException is not part of this method's throws clause, so it is
            // wrapped in SfSystemException and reaches the caller in that form.
            throw new SfSystemException(e);
        } 
    }  
    
    /**
     * Validate user's permission to create the dependency between artifact according 
     * to the ConfigurationDO.getIsEnableDependencyWithOneEditPermission setting
     * @param parentId
     * @param childId
     * @throws NoSuchObjectException 
     * @throws RBACPermissionDeniedException 
     */
    private void validateCreateOrEditDependencyPermission(ArtifactKey parentId,
            ArtifactKey childId) throws NoSuchObjectException, RBACPermissionDeniedException {
        // The configuration is read on each call, so a change to the one-edit-permission setting
        // applies to the next validation without restarting this bean.
        ConfigurationDO config = configurationHelperBean.getConfiguration();
        // Each artifact is tested against its own project path, which lets parent and child belong
        // to different projects with separate edit rights.
        ProjectPath parentProjectPath = coreService.getItemPath(parentId)
                .getProjectPath();
        ProjectPath childProjectPath = coreService.getItemPath(childId).getProjectPath();
        boolean parentDoesNotHavePermission = !accessControlService.hasPermission(
                parentProjectPath, ArtifactType.CATEGORY_EDIT.EDIT, parentId);
        boolean childDoesNotHavePermission = !accessControlService.hasPermission(
                childProjectPath, ArtifactType.CATEGORY_EDIT.EDIT, childId);

        // The message depends only on the setting, not on which artifact failed: with the setting
        // on, every denial reports the "either" wording, with it off every denial reports the
        // "both" wording.
        String errorMessage = "User must have edit permission on both artifacts, parent and child";
        if (config.getIsEnableDependencyWithOneEditPermission()) {
            errorMessage = "User must have edit permission on either parent or child artifact";
        }
        // Outcomes: no edit right on either end is always denied; exactly one missing right is
        // denied only when the setting is off; rights on both ends always pass. Example: setting
        // on and edit right only on the parent returns normally, while the same case with the
        // setting off throws.
        if (parentDoesNotHavePermission && childDoesNotHavePermission) {
            throw new RBACPermissionDeniedException(errorMessage);
        } else if (parentDoesNotHavePermission || childDoesNotHavePermission) {
            if (!config.getIsEnableDependencyWithOneEditPermission()) {
                throw new RBACPermissionDeniedException(errorMessage);
            }
        }
    }

    /** 
     * Removes the dependency between two artifacts.
     * 
     * @param  parentId   Parent artifact
     * @param  childId    Child artifact
     * @throws NoSuchRelationshipException
     * @throws NoSuchObjectException 
     * 
     */
    public void removeDependency(ArtifactKey parentId, ArtifactKey childId)
            throws NoSuchRelationshipException, NoSuchObjectException {
        Relationship type = ArtifactDependencyRelationship.getRelationship();
        // Deletes the dependency-typed relationship between the two keys through the relationship
        // service; no locks or validation are applied, and exceptions from the delete reach the
        // caller unchanged.
        relationshipService.deleteRelationship(parentId, childId, type);
    }
    
    /**
     * Accepts an ArtifactKey and returns its parent as an ArtifactDO  
     * @param artifactKey
     * @return Parent to the given child, or null if it has none
     * @throws NoSuchObjectException 
     */
    public ArtifactDO getArtifactParent(ArtifactKey artifactKey) throws NoSuchObjectException {
        
        // When the artifact has no parent the method returns null without loading anything;
        // otherwise the parent key is turned into its full data object.
        ArtifactDO parentDO = null;
        ArtifactKey parentKey = getArtifactParentKey(artifactKey);
        
        if (parentKey != null) {
            parentDO = mArtifactHelper.getArtifactData(parentKey);
        }
        
        return parentDO;
    }

    /**
     * Returns a list of dependencies of an artifact in the specified direction. Direction should be one of
     * ORIGIN (child) or TARGET (parent).
     * 
     * @param  artifactId           Root of the list
     * @param  dependencyRole       Relationship role
     * @return                      List of dependencies found
     * @throws NoSuchObjectException
     * @throws NoSuchRelationshipException
     * 
     */
    public ArtifactDependencyList listDependencies(ArtifactKey artifactId,
                                         RelationshipRole dependencyRole,
                                         boolean addHasChildren,
                                         boolean addTrackerIcon,
                                         boolean withTargetDetail)
                                         throws NoSuchRelationshipException, NoSuchObjectException {
        // The base query comes from the relationship service for this artifact, role and type; the
        // rest of the method only adds joins, members and selects onto it, reusing its targetId
        // and originId fields as the join points.
        Relationship type = ArtifactDependencyRelationship.getRelationship();
        Query relationshipQuery = relationshipService.getRelationshipListQuery(artifactId,
                dependencyRole, type);

        // Because we select both origin and target IDs this method is a little more complicated
        FieldElement targetField = relationshipQuery						
           .getFieldElement("targetId");
        FieldElement originField = relationshipQuery						
           .getFieldElement("originId");
        
        // join with the item table so we can get the title
        ItemFields item1 = new ItemFields();
        ItemFields item2 = new ItemFields();
        
        // Two ItemFields instances with distinct aliases let the item table be joined twice in one
        // query, once for the target end and once for the origin end, so both titles come back in
        // the same row.
        String targetItemTableAlias = "targetItem";
        String originItemTableAlias = "originItem";
        
        FieldElement targetTitleField = relationshipQuery.addMember(item1.title(), 
                "targetTitle", targetItemTableAlias);
        FieldElement originTitleField = relationshipQuery.addMember(item2.title(), 
                "originTitle", originItemTableAlias);
        
        // These item id members are what the join clauses below tie to the relationship's targetId
        // and originId, which is what makes each title belong to the right end.
        FieldElement targetIdField = relationshipQuery.addMember(item1.id(),
                "targetItemId", targetItemTableAlias);
        FieldElement originIdField = relationshipQuery.addMember(item2.id(),
                "originItemId", originItemTableAlias);
        
        // join with the artifact table so we can get the status
        ArtifactFields targetArtifactFields = new ArtifactFields();
        ArtifactFields originArtifactFields = new ArtifactFields();
        
        // Separate aliases let the artifact table be joined once per end as well; the joins
        // themselves are added after the tracker and target-detail branch.
        String targetArtifactTableAlias = "targetArtifact";
        String originArtifactTableAlias = "originArtifact";
        
        // Retrieve each title
        relationshipQuery.addSelect(targetTitleField);
        relationshipQuery.addSelect(originTitleField);
        
        // Add the joins between the relationships, target and source
        relationshipQuery.addWhere(new JoinClause(targetField, targetIdField));
        relationshipQuery.addWhere(new JoinClause(originField, originIdField));
        
        // withTargetDetail takes precedence: with both flags set the tracker columns are skipped,
        // and target detail is added only when the role is ORIGIN. With neither flag, or with
        // withTargetDetail under a TARGET role, no extra columns are added here.
        if (addTrackerIcon && !withTargetDetail) {
	        // add tracker icon
	        TrackerFields trackerFields = new TrackerFields();
	        // The tracker icon and title are selected; the tracker id member is only used to join
	        // the tracker to an item folder.
	        FieldElement trackerIconFieldElement = relationshipQuery.addMember(trackerFields.icon(), 
	                "trackerIcon");
	        FieldElement trackerIdFieldElement = relationshipQuery.addMember(trackerFields.id(), 
                    "trackerId");
	        FieldElement trackerTitleFieldElement = relationshipQuery.addMember(trackerFields.extensionFolder().title(), 
	                "trackerTitle");
	        relationshipQuery.addSelect(trackerIconFieldElement);
	        relationshipQuery.addSelect(trackerTitleFieldElement);
	        
	        // add the constraints
	        if (RelationshipRole.TARGET.equals(dependencyRole)) {
	        	// we are looking a the 'origin'
	        	FieldElement originFolderIdField = relationshipQuery.addMember(item2.folder().id(),
	                    "originItemFolderId", originItemTableAlias);
	        	// For the TARGET role the tracker is joined to the origin item's folder; for any
	        	// other role it is joined to the target item's folder, so the icon shown belongs
	        	// to the end named by that choice.
	        	relationshipQuery.addWhere(new JoinClause(trackerIdFieldElement, originFolderIdField));
	        } else {
	        	// we are looking at the 'target'
	        	FieldElement targetFolderIdField = relationshipQuery.addMember(item1.folder().id(), 
	        			"targetItemFolderId", targetItemTableAlias);
	        	relationshipQuery.addWhere(new JoinClause(trackerIdFieldElement, targetFolderIdField));
	        }
        } else if (withTargetDetail && RelationshipRole.ORIGIN.equals(dependencyRole)) {
        	// populateTargetDetail is handed the same item field objects, artifact fields and
        	// aliases that this method joins, so whatever it adds can refer to the already joined
        	// target and origin rows.
        	populateTargetDetail(relationshipQuery, item1, targetItemTableAlias,
					item2, originItemTableAlias, targetArtifactFields,
					targetArtifactTableAlias);
        }
        
        // Artifact rows are joined for both ends whatever branch ran above, because the status
        // joins below need each artifact's status id.
        FieldElement targetArtifactIdField = relationshipQuery.addMember(targetArtifactFields.id(), "targetArtifactId", targetArtifactTableAlias);
        FieldElement originArtifactIdField = relationshipQuery.addMember(originArtifactFields.id(), "originArtifactId", originArtifactTableAlias);
        
        relationshipQuery.addWhere(new JoinClause(targetField, targetArtifactIdField));
        relationshipQuery.addWhere(new JoinClause(originField, originArtifactIdField));
        
        // Also get the status information from the field value table
        FieldValueFields targetFieldValueFields = new FieldValueFields();
        FieldValueFields originFieldValueFields = new FieldValueFields();
        String targetFieldValueTableAlias = "targetFieldValue";
        String originFieldValueTableAlias = "originFieldValue";
        // Status resolution is a two-step join: the artifact's status id is matched to a
        // field-value row, which then supplies both the displayed status value and its class.
        FieldElement targetArtifactStatusIdField = relationshipQuery.addMember(targetArtifactFields.status().id(), 
                "targetArtifactStatusId", targetArtifactTableAlias);
        FieldElement originArtifactStatusIdField = relationshipQuery.addMember(originArtifactFields.status().id(),
                "originArtifactStatusId", originArtifactTableAlias);
        
        FieldElement targetFieldValueIdEl = relationshipQuery
            .addMember(targetFieldValueFields.id(), "targetFieldValueId", targetFieldValueTableAlias);
        FieldElement originFieldValueIdEl = relationshipQuery.addMember(originFieldValueFields.id(), "originFieldValueId", originFieldValueTableAlias);

        relationshipQuery.addWhere(new EqualityClause(targetArtifactStatusIdField, EqualityClause.EQUALS, targetFieldValueIdEl));
        relationshipQuery.addWhere(new EqualityClause(originArtifactStatusIdField, EqualityClause.EQUALS, originFieldValueIdEl));
        
        // Add the title of these statuses
        FieldElement targetFieldValueValueEl = relationshipQuery.addMember(targetFieldValueFields.value(), "targetStatus", targetFieldValueTableAlias);
        FieldElement originFieldValueValueEl = relationshipQuery.addMember(originFieldValueFields.value(), "originStatus", originFieldValueTableAlias);
        // Add the "status class"
        FieldElement targetFieldValueValueClassEl = relationshipQuery.addMember(targetFieldValueFields.valueClass(), "targetStatusClass", targetFieldValueTableAlias);
        FieldElement originFieldValueValueClassEl = relationshipQuery.addMember(originFieldValueFields.valueClass(), "originStatusClass", originFieldValueTableAlias);
        

        // Status values and status classes are selected for origin and target alike, so each row
        // carries enough to compare the two ends' classes.
        relationshipQuery.addSelect(originFieldValueValueEl);
        relationshipQuery.addSelect(targetFieldValueValueEl);
        relationshipQuery.addSelect(originFieldValueValueClassEl);
        relationshipQuery.addSelect(targetFieldValueValueClassEl);
        
        // The query result is collected into a fresh ArtifactDependencyList, and the loop below
        // treats every element as an ArtifactDependencyRow.
        ArtifactDependencyList list = (ArtifactDependencyList) relationshipQuery
            .execute(new ArtifactDependencyList());
        // The current user is fetched once and reused for every row's view check and for
        // addChildrenInfo, so all rows are judged for the same username.
        UserDO currentUser = authenticationService.getCurrentUser();
        String currentUsername = currentUser.getUsername(); 
        // check for view permission on artifact target/origin
        for(Object listElement : list) {
            ArtifactDependencyRow artifactDependencyRow = (ArtifactDependencyRow)listElement;
            ArtifactKey interestedKey;
            // The row end whose view permission is tested is the target when the role is ORIGIN
            // and the origin for any other role.
            if(RelationshipRole.ORIGIN.equals(dependencyRole)) {
                interestedKey = artifactDependencyRow.getTargetId();
            } else {
                interestedKey = artifactDependencyRow.getOriginId();
            }
            boolean visible = false;
            try {
                // An InvalidUsernameException leaves visible at false, so a failed lookup hides
                // the row instead of failing the whole listing.
                visible = accessControlService.hasPermission(currentUsername, ArtifactType.CATEGORY_VIEW.VIEW, interestedKey);
            } catch (InvalidUsernameException e) {
            }
            artifactDependencyRow.setHasViewPermission(visible);
            // Hidden rows stay in the list with ids, titles, descriptions and statuses cleared and
            // the view flag false, so callers still see that a dependency exists but not what it
            // links; status classes and tracker columns are not cleared here.
            if(!visible) {
                artifactDependencyRow.setOriginId(null);
                artifactDependencyRow.setTargetId(null);
                artifactDependencyRow.setOriginTitle(null);
                artifactDependencyRow.setTargetTitle(null);
                artifactDependencyRow.setForwardDescription(null);
                artifactDependencyRow.setBackDescription(null);
                artifactDependencyRow.setOriginStatus(null);
                artifactDependencyRow.setTargetStatus(null);
            }
        }
        
        if(addHasChildren) {
            // Child information is added only after the view check, so it works on rows whose ids
            // may already have been cleared.
            addChildrenInfo(list, currentUsername, true, true);
        }
        
        return list;
    }

    /**
     * Lists the dependencies of an artifact for copying, by calling the detailed
     * listDependencies variant.
     * 
     * @param projectKey
     * @param artifactId
     * @param dependencyRole
     * @return
     * @throws NoSuchRelationshipException
     * @throws NoSuchObjectException
     */
    public ArtifactDependencyList listDependenciesToCopy(ProjectKey projectKey, ArtifactKey artifactId,
            RelationshipRole dependencyRole)
            throws NoSuchRelationshipException, NoSuchObjectException {
        // Delegates to the eleven-argument listDependencies with fixed flag values and a null
        // argument, so copying always uses one preset configuration of that query.
        return listDependencies(projectKey, artifactId, dependencyRole, false, false, false, true, true, true, null, false);
    }

    /**
     * Counts live dependency pairs that would end as a closed parent over an open child if the
     * given status values switched class; both lists hold status field-value ids and must be
     * non-null, since their sizes are read directly.
     */
    public int validMetaStatusChange(List openToCloseIds, List closeToOpenIds) {
        // With both lists empty no status changes, so the count is 0; returning early also keeps
        // findArtifactDependency from reaching its final branch with an empty list of ids.
        if ((openToCloseIds.size() == 0) && (closeToOpenIds.size() == 0))
        {
            return 0;
        }
        List list = findArtifactDependency(openToCloseIds, closeToOpenIds, false);
        return list.size();
    }
    
    /**
     * Unlike validMetaStatusChange this runs the query in find mode, so it returns every artifact
     * on either end of a dependency that touches any changed status, not only conflicting pairs.
     */
    public Set getAffectedArtifactIdList(List openToCloseIds, List closeToOpenIds) {
        
        Set affectedArtifacts = new HashSet();
        List list = findArtifactDependency(openToCloseIds, closeToOpenIds, true);
        for(int i=0; i<list.size();i++) {
            // Each row holds parentId then childId, in the order they are selected at the end of
            // findArtifactDependency; the set drops artifacts appearing in several pairs. Example:
            // rows (A,B) and (A,C) yield {A,B,C}.
            Object objectsRow[] = (Object[])list.get(i);
            affectedArtifacts.add(objectsRow[0]);
            affectedArtifacts.add(objectsRow[1]);
        }
        return affectedArtifacts;
    }
    
    /**
     * Builds one query over non-deleted dependency relationships joined to both artifacts, both
     * items and both status field values, then adds either the find-mode filter or one of three
     * conflict filters chosen by which lists are non-empty; it returns parent/child artifact id
     * pairs.
     */
    private List findArtifactDependency(List openToCloseIds, List closeToOpenIds,  boolean isFindRelatedIdMode) {         
        Query query = new Query();
        RelationshipFields relnFields = new RelationshipFields();
        final FieldElement relationshipTypeElement = query.addMember(relnFields.relationshipTypeName(), "relationshipTypeName");
        Relationship type = ArtifactDependencyRelationship.getRelationship();
        // Only relationships of the dependency type that are not deleted are considered.
        query.addWhere(new EqualityClause(relationshipTypeElement, EqualityClause.EQUALS, type.getName()));
        FieldElement deletedElement = query.addMember(relnFields.deleted(), "deleted");
        query.addWhere(new EqualityClause(deletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        
        ArtifactFields artifactParentFields = new ArtifactFields();
        ArtifactFields artifactChildFields = new ArtifactFields();
        String parentArtifactTableAlias = "parentArtifact";
        String childArtifactTableAlias = "childArtifact";
        FieldElement originIdElement = query.addMember(relnFields.originId(), "originId");
        FieldElement targetIdElement = query.addMember(relnFields.targetId(), "targetId");
        final FieldElement parentId = query.addMember(artifactParentFields.id(), "parentId", parentArtifactTableAlias);
        final FieldElement childId = query.addMember(artifactChildFields.id(), "childId", childArtifactTableAlias);
        
        // The relationship's origin is treated as the parent artifact and its target as the child,
        // which is the reading the conflict clauses below rely on.
        query.addWhere(new EqualityClause(originIdElement, EqualityClause.EQUALS, parentId));
        query.addWhere(new EqualityClause(targetIdElement, EqualityClause.EQUALS, childId));
        
        // join with the item table so deleted items can be excluded
        ItemFields itemParentFields = new ItemFields();
        ItemFields itemChildFields = new ItemFields();
        
        String parentItemTableAlias = "parentItem";
        String childItemTableAlias = "childItem";
        FieldElement parentItemIdEl = query.addMember(itemParentFields.id(), "parentItemId", parentItemTableAlias);
        FieldElement childItemIdEl = query.addMember(itemChildFields.id(), "childItemId", childItemTableAlias);
        // Joining each artifact to its item row lets pairs be dropped when either item is deleted,
        // even if the relationship itself is still live.
        query.addWhere(new EqualityClause(parentItemIdEl, EqualityClause.EQUALS, parentId));
        query.addWhere(new EqualityClause(childItemIdEl, EqualityClause.EQUALS, childId));
        FieldElement childDeletedEl = query.addMember(itemChildFields.deleted(), "childDeleted", childItemTableAlias);
        FieldElement parentDeletedEl = query.addMember(itemParentFields.deleted(), "parentDeleted", parentItemTableAlias);
        query.addWhere(new EqualityClause(parentDeletedEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        
        query.addWhere(new EqualityClause(childDeletedEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        
        String parentFieldValueTableAlias = "parentFieldValue";
        String childFieldValueTableAlias = "childFieldValue";
        FieldValueFields fieldValueParentFields = new FieldValueFields();
        FieldValueFields fieldValueChildFields = new FieldValueFields(); 
        // Each artifact's status id is joined to its field-value row so the clauses can test both
        // the value id, which is in the change lists, and its current class.
        FieldElement parentArtifactStatusEl = query.addMember(artifactParentFields.status().id(), "parentStatusValueId", parentArtifactTableAlias);
        FieldElement childArtifactStatusEl = query.addMember(artifactChildFields.status().id(), "childStatusValueId", childArtifactTableAlias);
        final FieldElement parentFieldValueIdEl = query.addMember(fieldValueParentFields.id(), "parentFieldValueId", parentFieldValueTableAlias);
        final FieldElement childFieldValueIdEl = query.addMember(fieldValueChildFields.id(), "childFieldValueId", childFieldValueTableAlias);
        FieldElement parentFieldValueClassEl = query.addMember(fieldValueParentFields.valueClass(), "parentFieldValueClass", parentFieldValueTableAlias);
        FieldElement childFieldValueClassEl = query.addMember(fieldValueChildFields.valueClass(), "childFieldValueClass", childFieldValueTableAlias);
        query.addWhere(new EqualityClause(parentArtifactStatusEl, EqualityClause.EQUALS, parentFieldValueIdEl));
        query.addWhere(new EqualityClause(childArtifactStatusEl, EqualityClause.EQUALS, childFieldValueIdEl));
        // Pairs whose ends share one status value are excluded: reclassifying that value moves
        // both ends to the same class, so it can never split them into closed parent and open
        // child.
        query.addWhere(new EqualityClause(parentFieldValueIdEl, EqualityClause.NOT_EQUALS, childFieldValueIdEl));
        
        // These flags only choose the branch; find mode uses both lists directly, so it needs them
        // non-null.
        boolean openToCloseExists = (openToCloseIds != null) && (openToCloseIds.size() > 0);
        boolean closeToOpenExists = (closeToOpenIds != null) && (closeToOpenIds.size() > 0);
        // Find mode ignores classes and matches any pair where the parent's or the child's status
        // value appears in either list.
        if (isFindRelatedIdMode) {
            List allIds = new ArrayList();
            allIds.addAll(openToCloseIds);
            allIds.addAll(closeToOpenIds);
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(new InClause(parentFieldValueIdEl, allIds));
            orCombiner.add(new InClause(childFieldValueIdEl, allIds));
            query.addWhere(orCombiner);
        } else if (openToCloseExists && closeToOpenExists) {
            addOpeningAndClosingToValidMetaStatusChange(query, openToCloseIds, closeToOpenIds, parentFieldValueIdEl,
                    parentFieldValueClassEl, childFieldValueIdEl, childFieldValueClassEl);            
        } else if (openToCloseExists){
            addOnlyClosingClausesToValidMetaStatusChange(query, openToCloseIds, parentFieldValueIdEl,
                    childFieldValueIdEl, childFieldValueClassEl);
        } else {
            addOnlyOpeningClausesToValidMetaStatusChange(query, closeToOpenIds, parentFieldValueIdEl,
                    parentFieldValueClassEl, childFieldValueIdEl);
        }
                
        // Parent then child: getAffectedArtifactIdList reads the rows in this order.
        query.addSelect(parentId);  
        query.addSelect(childId);
        
        // The selected parent and child ids come back as one row per matching pair;
        // validMetaStatusChange uses only the number of rows.
        return query.selectMultiple(null);
    }        

    /**
     * Adds two OR'ed conflict cases for when statuses both open and close. Case A: the parent's
     * status is unchanged and currently closed while the child's status reopens. Case B: the
     * parent's status closes while the child either keeps an unchanged open status or reopens.
     * Example: openToClose=[s1], closeToOpen=[s2]; parent s1 with child s2 matches B, a parent on
     * unchanged closed s3 with child s2 matches A, and a child on s1 under parent s1 is excluded
     * by the not-equal rule.
     */
    private void addOpeningAndClosingToValidMetaStatusChange(Query query, List openToCloseIds, List closeToOpenIds,
            final FieldElement parentFieldValueIdEl, FieldElement parentFieldValueClassEl,
            final FieldElement childFieldValueIdEl, FieldElement childFieldValueClassEl) {
        List allStatusChangeIds = new ArrayList();
        allStatusChangeIds.addAll(openToCloseIds);
        allStatusChangeIds.addAll(closeToOpenIds);
        OrCombiner orCombiner = new OrCombiner();
        query.addWhere(orCombiner);
        
        // unchanged closed parent with a child being reopened
        AndCombiner andCombinerA = new AndCombiner();
        orCombiner.add(andCombinerA);
        InClause inclauseA1 = new InClause(parentFieldValueIdEl, allStatusChangeIds);
        inclauseA1.setNot(true);
        andCombinerA.add(inclauseA1);
        andCombinerA.add(new EqualityClause(parentFieldValueClassEl, EqualityClause.EQUALS, "Close"));
        andCombinerA.add(new InClause(childFieldValueIdEl, closeToOpenIds));
        
        // parent being closed with a child that stays or becomes open
        AndCombiner andCombinerB = new AndCombiner();
        orCombiner.add(andCombinerB);
        andCombinerB.add(new InClause(parentFieldValueIdEl, openToCloseIds));
        OrCombiner orCombinerB1 = new OrCombiner();
        andCombinerB.add(orCombinerB1);
        AndCombiner andCombinerB1A = new AndCombiner();
        orCombinerB1.add(andCombinerB1A);
        andCombinerB1A.add(new EqualityClause(childFieldValueClassEl, EqualityClause.EQUALS, "Open"));
        InClause inclauseB1A1 = new InClause(childFieldValueIdEl, allStatusChangeIds);
        inclauseB1A1.setNot(true);
        andCombinerB1A.add(inclauseB1A1);
        orCombinerB1.add(new InClause(childFieldValueIdEl, closeToOpenIds));
                        
    }

    /**
     * Only statuses closing: a pair conflicts when the parent's status is in openToCloseIds and
     * the child's status is currently open and not itself closing. Example: openToClose=[s1];
     * parent s1 with child on open s2 counts, child on s1 or on a closed status does not.
     */
    private void addOnlyClosingClausesToValidMetaStatusChange(Query query, List openToCloseIds,
            FieldElement parentFieldValueIdEl, FieldElement childFieldValueIdEl, FieldElement childFieldValueClassEl) {
        AndCombiner andCombinerOnlyClosing = new AndCombiner();
        InClause parentInClosingIds = new InClause(parentFieldValueIdEl, openToCloseIds);
        andCombinerOnlyClosing.add(parentInClosingIds);
        andCombinerOnlyClosing.add(new EqualityClause(childFieldValueClassEl, EqualityClause.EQUALS, "Open"));
        InClause childNotInClosingIds = new InClause(childFieldValueIdEl, openToCloseIds);
        childNotInClosingIds.setNot(true);
        andCombinerOnlyClosing.add(childNotInClosingIds);
        query.addWhere(andCombinerOnlyClosing);
    }
    
    /**
     * Only statuses opening: a pair conflicts when the child's status is in closeToOpenIds and the
     * parent's status is currently closed and not itself reopening; the local variable names
     * mention closing but the clauses test exactly these conditions.
     */
    private void addOnlyOpeningClausesToValidMetaStatusChange(Query query, List closeToOpenIds,
            FieldElement parentFieldValueIdEl, FieldElement parentFieldValueClassEl, FieldElement childFieldValueIdEl) {
        AndCombiner andCombinerOnlyClosing = new AndCombiner();
        InClause parentInClosingIds = new InClause(childFieldValueIdEl, closeToOpenIds);
        andCombinerOnlyClosing.add(parentInClosingIds);
        andCombinerOnlyClosing.add(new EqualityClause(parentFieldValueClassEl, EqualityClause.EQUALS, "Close"));
        InClause childNotInClosingIds = new InClause(parentFieldValueIdEl, closeToOpenIds);
        childNotInClosingIds.setNot(true);
        andCombinerOnlyClosing.add(childNotInClosingIds);
        query.addWhere(andCombinerOnlyClosing);
    }

	/**
	 * Returns dependency rows (targetId, originId) for a set of artifacts, matching them as
	 * origins when needChildren is set and as targets otherwise, with optional filters on the
	 * target's status class, on shared planning folder and on team.
	 */
	private ArtifactDependencyList listDependenciesByEndpoint(List artifactIds,
			boolean needChildren, boolean includeDependenciesFromSubPlanningFolders,
			boolean includeClosedDependencies, TeamKey teamKey, boolean filterItemsWithNoTeam) {

	    Query relationshipQuery = new Query();

		RelationshipFields relnFields = new RelationshipFields();

		FieldElement originIdElement = relationshipQuery					
				.addMember(relnFields.originId(), "originId");
		FieldElement targetIdElement = relationshipQuery				
				.addMember(relnFields.targetId(), "targetId");
		FieldElement relationshipTypeElement = relationshipQuery					
				.addMember(relnFields.relationshipTypeName(), "relationshipTypeName");
		FieldElement deletedElement = relationshipQuery				
				.addMember(relnFields.deleted(), "deleted");					
		
		// Add targetIdElement first
		relationshipQuery.addSelect(targetIdElement);
		relationshipQuery.addSelect(originIdElement);
		// SELECT targetId, originId
		// from relationship
		// WHERE relationshipTypeName = <dependency type>
		// AND deleted = 0
		// AND targetId IN [ids] or originId IN [ids]

		Relationship type = ArtifactDependencyRelationship.getRelationship();	
		relationshipQuery.addWhere(new EqualityClause(relationshipTypeElement,
				EqualityClause.EQUALS, type.getName()));
		relationshipQuery.addWhere(new EqualityClause(deletedElement,
				EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		/*
		 * Create a List of InClauses to handle list of artifacts > 1000
		 * elements.
		 */
		List inClauses = new ArrayList();
		int artfLen = artifactIds.size();
		// The ids are cut into slices of at most 1000 that become OR'ed IN clauses. Example: 2500
		// ids give slices 0-1000, 1000-2000 and 2000-2500; exactly 1000 ids stay one list, and
		// 1001 give 0-1000 and 1000-1001. The slices are subList views of the caller's list.
		if (artfLen > 1000) {

			int startIndex = 0;
			int endIndex = 1000;
			do {
				endIndex = startIndex + 1000;
				if (endIndex > artfLen) {
					endIndex = artfLen;
				}

				inClauses.add(artifactIds.subList(startIndex, endIndex));

				startIndex = endIndex;
			} while (endIndex < artfLen);
		} else {
			inClauses.add(artifactIds);
		}

		// loop across inclause lists adding them to the relationshipQuery in a
		// OR combiner
		FieldElement selectorElement;

		// With needChildren the given ids are matched on the origin end, so the rows list their
		// targets; otherwise they are matched on the target end, so the rows list their origins.
		if (needChildren) {
			selectorElement = originIdElement;
		} else {
			selectorElement = targetIdElement;
		}
		// A single slice becomes a plain IN clause; several slices are OR'ed so the combined
		// condition still matches any listed id.
		if (inClauses.size() == 1) {
			List partialList = (List) inClauses.get(0);
			relationshipQuery.addWhere(new InClause(selectorElement, partialList,
					false, true));
		} else {
			OrCombiner orCombiner = new OrCombiner();
			for (int i = 0; i < inClauses.size(); i++) {
				List partialList = (List) inClauses.get(i);
				orCombiner.add(new InClause(selectorElement, partialList, false,
						true));
			}

			relationshipQuery.addWhere(orCombiner);
		}

		// In case we don't want closed dependencies
		if (!includeClosedDependencies) {
			// The artifact table is joined on the target end only, so this filter keeps
			// dependencies whose target has an open status class whatever the origin's status.
			ArtifactFields artifactFields = new ArtifactFields();
			FieldElement targetStatusValueClass = relationshipQuery
					.addMember(artifactFields.status().valueClass(), "targetStatusValueClass");

			FieldElement artifactIdEl = relationshipQuery.addMember(
					artifactFields.id(), "artifactId");

			relationshipQuery.addWhere(new EqualityClause(targetIdElement,
					EqualityClause.EQUALS, artifactIdEl));
		  	relationshipQuery.addWhere(new EqualityClause(targetStatusValueClass,
					EqualityClause.EQUALS, "Open"));	
		}
		
		// Both ends are joined to their items and must share one planning folder id, which drops
		// dependencies that cross into another planning folder, including sub planning folders.
		if (!includeDependenciesFromSubPlanningFolders) {
			ItemFields itemFields = new ItemFields();
			FieldElement targetField = relationshipQuery
					.getFieldElement("targetId");
			FieldElement originField = relationshipQuery
					.getFieldElement("originId");
			FieldElement targetIdField = relationshipQuery.addMember(itemFields.id(),"targetItemId", "targetItem");
	        FieldElement originIdField = relationshipQuery.addMember(itemFields.id(),"originItemId", "originItem");
	        relationshipQuery.addWhere(new JoinClause(targetField, targetIdField));
	        relationshipQuery.addWhere(new JoinClause(originField, originIdField));
			FieldElement targetPlanningFolderIdField = relationshipQuery.addMember(itemFields.planningFolder().id(),"targetPlanningFolderId", "targetItem");
			FieldElement originPlanningFolderIdField = relationshipQuery.addMember(itemFields.planningFolder().id(),"originPlanningFolderId", "originItem");
			relationshipQuery.addWhere(new EqualityClause(targetPlanningFolderIdField, EqualityClause.EQUALS, originPlanningFolderIdField));
		}
		
		// Team restrictions are added after every other clause, just before the query runs.
		addTeamInformation(relationshipQuery, teamKey, filterItemsWithNoTeam);
		return (ArtifactDependencyList) relationshipQuery.execute(new ArtifactDependencyList());
	}

    /**
     * Lists the dependencies whose origin is an item in the given planning folder
     * (or one of its sub planning folders) of the given project.
     *  
     * @param projectId                           project of the planning folder
     * @param planningFolderPath                  planning folder to look in
     * @param includeDependenciesFromSubFolders   whether children outside the planning folder are included
     * @param includeClosedDependencies           whether closed children are included
     * @return List of ArtifactDependencyRows
     */
	private ArtifactDependencyList listDependenciesByEndpoint(String projectId,
			FolderPath planningFolderPath, boolean includeDependenciesFromSubFolders,
			boolean includeClosedDependencies, TeamKey teamKey, boolean filterItemsWithNoTeam) {

		// Returns dependencies whose origin is a non-deleted item in the project's planning folder
		// or any folder below it, with the target's folder id selected alongside target and
		// origin.
		Query relationshipQuery = new Query();

		RelationshipFields relnFields = new RelationshipFields();
		ItemFields itemFields1 = new ItemFields();
		ItemFields targetItemFields = new ItemFields();
		
		FieldElement originIdElement = relationshipQuery
				.addMember(relnFields.originId(), "originId");
		FieldElement targetIdElement = relationshipQuery
				.addMember(relnFields.targetId(), "targetId");
		FieldElement relationshipTypeElement = relationshipQuery
				.addMember(relnFields.relationshipTypeName(), "relationshipTypeName");
		FieldElement deletedElement = relationshipQuery
				.addMember(relnFields.deleted(), "deleted");
		// The target is joined to a second item row aliased item2, so the target's folder id can
		// be selected; the grouping method passes it into each ExtendedArtifactKey.
		FieldElement targetFolderIdElement = relationshipQuery.addMember(targetItemFields.folder().id(),
                "targetFolderId", "item2", true);
		FieldElement targetItemIdElement = relationshipQuery.addMember(targetItemFields.id(), "targetItemId", "item2", true);
		// Add targetIdElement first
		relationshipQuery.addSelect(targetIdElement);
		relationshipQuery.addSelect(originIdElement);
		relationshipQuery.addSelect(targetFolderIdElement);

		Relationship type = ArtifactDependencyRelationship.getRelationship();
		relationshipQuery.addWhere(new EqualityClause(relationshipTypeElement,
				EqualityClause.EQUALS, type.getName()));
		relationshipQuery.addWhere(new EqualityClause(targetIdElement,
                EqualityClause.EQUALS, targetItemIdElement));
		relationshipQuery.addWhere(new EqualityClause(deletedElement,
				EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		
		// This unaliased item member only constrains anything when sub folders are excluded, where
		// it is tied to the target id.
		FieldElement itemId = relationshipQuery.addMember(itemFields1.id(),"id");
		// Restrict the children to the planning folder itself
		if(!includeDependenciesFromSubFolders){

			// Without sub folders the target item's planning folder path must equal the given path
			// exactly, so only children placed directly in that planning folder remain.
			final FieldElement targetItemPlanningFolderPath = relationshipQuery.addMember(itemFields1.planningFolder().path(), "targetItemPfPath");
			
			relationshipQuery.addWhere(new EqualityClause(targetItemPlanningFolderPath, EqualityClause.EQUALS, planningFolderPath.getFolderPathString()));
			relationshipQuery.addWhere(new EqualityClause(targetIdElement, EqualityClause.EQUALS, itemId));
		}
		// In case we don't want closed dependencies
		if (!includeClosedDependencies) {
			ArtifactFields artifactFields = new ArtifactFields();
			// As in the other overload, only the target end's status class is filtered, keeping
			// dependencies whose target is open.
			FieldElement targetStatusValueClass = relationshipQuery
					.addMember(artifactFields.status().valueClass(), "targetStatusValueClass");

			FieldElement artifactIdEl = relationshipQuery.addMember(
					artifactFields.id(), "artifactId");

			relationshipQuery.addWhere(new EqualityClause(targetIdElement,
					EqualityClause.EQUALS, artifactIdEl));
			relationshipQuery.addWhere(new EqualityClause(targetStatusValueClass,
					EqualityClause.EQUALS, "Open"));	
		}
		addTeamInformation(relationshipQuery, teamKey, filterItemsWithNoTeam);
		// create a subquery to get item ids restricted to planning folder path and
		// join them with relationship query
		
		Query subQuery = new Query();
		// The subquery collects ids of non-deleted items whose planning folder lies in the given
		// project and at the given path or below it.
		ItemFields itemFields = new ItemFields();
		FolderFields folderFields = new FolderFields();
		FieldElement itemIdElement = subQuery.addMember( itemFields.id(),"id");
		FieldElement deletedItemElement = subQuery.addMember( itemFields.deleted(),"deleted2");
		FieldElement planningFolderIdElement = subQuery.addMember(itemFields.planningFolder().id(),"pfId");
		FieldElement folderIdElement = subQuery.addMember(folderFields.id(), "folderId2");
		FieldElement folderPathElement = subQuery.addMember(folderFields.path(), "pathString");
		FieldElement projectIdElement = subQuery.addMember(folderFields.project().id(),"projectId");
		subQuery.addWhere(new EqualityClause(deletedItemElement,
				EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		subQuery.addWhere(new EqualityClause(planningFolderIdElement,EqualityClause.EQUALS, folderIdElement));
		subQuery.addWhere(new EqualityClause(projectIdElement,EqualityClause.EQUALS,projectId));
		OrCombiner orCombiner = new OrCombiner();
		orCombiner.add(new EqualityClause(folderPathElement,EqualityClause.EQUALS, planningFolderPath.getFolderPathString()));
		// The trailing dot limits the LIKE match to real sub folders. Example: for path a.b it
		// matches a.b and a.b.c but not a.bc.
		orCombiner.add(new EqualityClause(folderPathElement,EqualityClause.LIKE, planningFolderPath.getFolderPathString() + "." +"%"));
		subQuery.addWhere(orCombiner);
		subQuery.addSelect(itemIdElement);
		// Origins are restricted to the subquery's item ids, so the planning-folder scope applies
		// to the origin end; the target end is limited only by the filters above.
		relationshipQuery.addWhere(new InClause(originIdElement,subQuery));
		return (ArtifactDependencyList) relationshipQuery.execute(new ArtifactDependencyList());
	}

	/**
	 * Lists all dependencies of type parent in Direction of query.
	 * It only fetches a list of origin and target ids for each relationship.
	 */
	public ArtifactDependencyList listSimpleParentDependencies(List artifactIds) throws NoSuchRelationshipException,
			NoSuchObjectException {
		// Matches the given ids on the target end, so each row names a parent; sub planning
		// folders and closed targets are included and no team filter is applied.
		return listDependenciesByEndpoint(artifactIds, false, true, true, null, false);
	}

	/**
	 * Lists all dependencies of type ChildDependencyRow in Direction of query.
	 * It only fetches a list of origin and target ids for each relationship.
	 */
    public Map listSimpleChildDependencies(List artifactIds, boolean includeDependenciesFromSubPlanningFolders, boolean includeClosedDependencies, TeamKey teamKey, boolean filterItemsWithNoTeam) throws NoSuchRelationshipException,
			NoSuchObjectException {
		// Matches the given ids on the origin end and groups the resulting targets by their
		// origin.
		ArtifactDependencyList<ArtifactDependencyRow> list = listDependenciesByEndpoint(artifactIds, true, includeDependenciesFromSubPlanningFolders, includeClosedDependencies, teamKey, filterItemsWithNoTeam);
		return listSimpleChildDependencies(list);
	}

    /**
     * Lists all dependencies of type ChildDependencyRow in Direction of query.
     * It only fetches a list of origin and target ids for each relationship.
     */
    public Map listSimpleChildDependencies(String projectId, FolderPath planningFolderPath, boolean includeDependenciesFromSubFolders, boolean includeClosedArtifacts, TeamKey teamKey, boolean filterItemsWithNoTeam) throws NoSuchRelationshipException,
            NoSuchObjectException {
        // Same grouping as the id-list overload, fed from the planning-folder query instead of a
        // list of artifact ids.
        ArtifactDependencyList<ArtifactDependencyRow> list = listDependenciesByEndpoint(projectId, planningFolderPath, includeDependenciesFromSubFolders, includeClosedArtifacts, teamKey, filterItemsWithNoTeam);
        return listSimpleChildDependencies(list);
    }
    
	/**
	 * Groups the dependency rows by origin id. Each origin maps to the list of its
	 * children as ExtendedArtifactKeys.
	 */
	private Map listSimpleChildDependencies(
			ArtifactDependencyList<ArtifactDependencyRow> list) throws NoSuchRelationshipException,
			NoSuchObjectException {
		// Builds a map from each origin to its targets in row order. Example: rows (A,B), (A,C),
		// (D,E) give {A:[B,C], D:[E]}; an empty list gives an empty map. Putting the list back on
		// every row is harmless because it is the same list object.
		Map<ObjectKey, List> result = new HashMap<ObjectKey, List>();
		for(int i = 0; i< list.size(); i++) {
		    ArtifactDependencyRow row = list.get(i);
		        
			ObjectKey origin = row.getOriginId();
			List children = result.get(origin);
			if (children == null) {
				children = new ArrayList();
			}
			children.add(new ExtendedArtifactKey(row.getTargetId(), row.getTargetFolderId()));
			result.put(origin, children);
		}
		return (Map) result;
	}
    
	/* Counts the dependencies of an artifact in the given role. */
	public int getDependencyCount(ArtifactKey artifactId, RelationshipRole dependencyRole)
	    			throws NoSuchRelationshipException, NoSuchObjectException {
		
	    // The count is the size of the map returned by the relationship service for this artifact,
	    // role and dependency type.
	    int count = 0;
	
		Relationship type = ArtifactDependencyRelationship.getRelationship();
		Map<String, String> dependencyList = relationshipService.getRelationshipList(artifactId, dependencyRole, type);
		count = dependencyList.size();
		
		return count;
	}
	
    /**
     * Lists the parents with autosumming on that have a child in the given tracker.
     */
    public List listArtifactsWithChildInTrackerAndAutosummingOn(FolderKey trackerKey, boolean excludeArtifactsInTracker) {
        // Checks the parent's autosumming flag; the field-name string selects which flag the
        // shared query tests.
        String fieldName = "autosumming";
        return listArtifactsWithChildInTrackerAndAutoSummingOn(trackerKey, excludeArtifactsInTracker, fieldName);
    }
    
    public List listArtifactsWithChildInTrackerAndAutoSummingPointsOn(FolderKey trackerKey, boolean excludeArtifactsInTracker) {
    	// Checks the parent's autoSummingPoints flag instead, through the same shared query.
    	String fieldName = "autoSummingPoints";
    	return listArtifactsWithChildInTrackerAndAutoSummingOn(trackerKey, excludeArtifactsInTracker, fieldName);

    }

	
	/**
	 * Returns distinct rows of parent id, parent project id and parent folder id for live
	 * dependencies whose child is a non-deleted item in the given tracker and whose parent has the
	 * chosen autosumming flag set and sits in the child's project.
	 */
	private List listArtifactsWithChildInTrackerAndAutoSummingOn(FolderKey trackerKey, boolean excludeArtifactsInTracker, String
			autoSummingFieldName) {
        Query relationshipQuery = new Query();
        
        RelationshipFields relnFields = new RelationshipFields();
        ArtifactFields parentArtfFields = new ArtifactFields();
        ItemFields childItemFields = new ItemFields();
        final FieldElement originIdElement = relationshipQuery.addMember(relnFields.originId(), "originId");
        final FieldElement targetIdElement = relationshipQuery.addMember(relnFields.targetId(), "targetId");
        final FieldElement relationshipTypeElement = relationshipQuery.addMember(relnFields.relationshipTypeName(),
            "relationshipTypeName");
        final FieldElement deletedElement = relationshipQuery.addMember(relnFields.deleted(), "deleted");
        relationshipQuery.addSelect(originIdElement);
        // Distinct rows keep a parent with several children in the tracker from being returned
        // more than once.
        relationshipQuery.setDistinct(true);
        
        Relationship type = ArtifactDependencyRelationship.getRelationship();
        relationshipQuery.addWhere(new EqualityClause(relationshipTypeElement, EqualityClause.EQUALS, type.getName()));
        relationshipQuery.addWhere(new EqualityClause(deletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        
        final FieldElement childArtfId = relationshipQuery.addMember(childItemFields.id(), "childArtfId");
        final FieldElement childFolderId = relationshipQuery.addMember(childItemFields.folder().id(), "childFolderId");
        final FieldElement projectIdElement = relationshipQuery.addMember(childItemFields.folder().project().id(),"projectId");
        final FieldElement childDeleted = relationshipQuery.addMember(childItemFields.deleted(), "childDeleted");
        // The child is the relationship's target: it must be a non-deleted item whose folder is
        // the given tracker.
        relationshipQuery.addWhere(new JoinClause(childArtfId, targetIdElement));
        relationshipQuery.addWhere(new EqualityClause(childDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        relationshipQuery.addWhere(new EqualityClause(childFolderId, EqualityClause.EQUALS, trackerKey.getGuid()));
        
        final FieldElement parentArtfId = relationshipQuery.addMember(parentArtfFields.id(), "parentArtfId");
        final FieldElement parentFolderId = 
                        relationshipQuery.addMember(parentArtfFields.extensionItem().folder().id(), "parentFolderId");
        final FieldElement autoSummingField;
        // Only the exact string "autosumming" selects that flag; any other name falls through to
        // autoSummingPoints.
        if("autosumming".equals(autoSummingFieldName)){
            autoSummingField = relationshipQuery.addMember(parentArtfFields.autosumming(), "parentAutosumming");
        } else {
            autoSummingField = relationshipQuery.addMember(parentArtfFields.autoSummingPoints(), "parentAutoSummingPoints");
        }
        final FieldElement parentProjId = relationshipQuery.addMember(parentArtfFields.extensionItem().folder().project().id(), "parentProjectId");
        relationshipQuery.addSelect(parentProjId);
        relationshipQuery.addSelect(parentFolderId);
        // The parent is the relationship's origin, joined as an artifact so its autosumming flags
        // and folder can be tested.
        relationshipQuery.addWhere(new JoinClause(parentArtfId, originIdElement));
        if(excludeArtifactsInTracker) {
            // When requested, parents that live in the same tracker as the child are left out,
            // leaving only parents from other folders.
            relationshipQuery.addWhere(new EqualityClause(parentFolderId, EqualityClause.NOT_EQUALS, trackerKey.getGuid()));
        }
        relationshipQuery.addWhere(new EqualityClause(autoSummingField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        // Parent and child must belong to the same project, so a parent in another project is not
        // returned even with autosumming on.
        relationshipQuery.addWhere(new JoinClause(projectIdElement, parentProjId));
        
     
        // Each result row carries the parent id, then the parent's project id and folder id, in
        // the order they were selected.
        return relationshipQuery.selectMultiple(null);
    }


}
