/*
 * Builds, once at construction, a map from each child artifact id to its dependency parent id. It
 * does this by querying the dependency relationships that are not deleted, scoped to a project or
 * to a set of folders, and then fills the dependency parent field of artifact rows from that map.
 * The constructor runs the query, so the map is complete before protectedProcessRow sees any row,
 * and rows only read it. When RBAC is requested, the query also returns each parent's folder. A
 * pair is kept only if the current user may view that folder, judged from the trackers listed with
 * RBAC plus per-folder checks whose outcomes are cached.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides post processing capabilities for the dependency parent field
 *
 */
public class ParentDependencyPostProcessor extends AbstractPostProcessor {

    //map of child artifact ids to their parent artifact ids
    private Map<String, String> mChildToParentMap = new HashMap<String, String>();

    /**
     * Scopes the query when no folder ids are given, and is used to list the viewable trackers
     * when RBAC is on.
     */
    private ProjectKey mProjectKey;

    /**
     * Null means the whole project; otherwise the query is limited to these folders. This holds a
     * copy of the constructor argument, so later changes to the caller's array do not affect it.
     */
    private String[] mFolderIds;

    /**
     * Constructor.
     * 
     * @param projectKey
     *            the project in the context for which post processing will be done
     * @param folderIds
     *            the folder ids for which post processing will be done.
     * @param rbacRequired
     *            flag to indicate whether rbac checks should be made
     */
    public ParentDependencyPostProcessor(ProjectKey projectKey, String[] folderIds, boolean rbacRequired) {
        this.mProjectKey = projectKey;
        this.mFolderIds = folderIds != null ? Arrays.copyOf(folderIds, folderIds.length) : null;
        // Must come after both fields are set, since the query reads them; all lookups happen
        // here, not per row.
        getParentDependencies(rbacRequired);
    }

    /**
     * @see AbstractPostProcessor#protectedProcessRow(DataRow)
     */
    public boolean protectedProcessRow(DataRow dataRow) {
        // Detail and report rows are handled alike; rows of any other type pass through unchanged.
        if (dataRow instanceof ArtifactDetailRow) {
            ArtifactDetailRow artfRow = (ArtifactDetailRow) dataRow;
            // A child with no kept parent relationship keeps whatever dependency parent value it
            // already had.
            if (mChildToParentMap.containsKey(artfRow.getId().getGuid())) {
                artfRow.setDependencyParent(new ArtifactKey(mChildToParentMap.get(artfRow.getId().getGuid())));
            }
        } else if (dataRow instanceof ArtifactReportRow) {
            ArtifactReportRow artfRow = (ArtifactReportRow) dataRow;
            if (mChildToParentMap.containsKey(artfRow.getId().getGuid())) {
                artfRow.setDependencyParent(new ArtifactKey(mChildToParentMap.get(artfRow.getId().getGuid())));
            }
        }
        // Returns true for every row, whether it was changed or not.
        return true;
    }

    /**
     * This method queries and finds the dependency parents for all artifacts
     * 
     * @param rbacRequired
     *            flag that indicates wheteher rbac checks should be made
     */
    private void getParentDependencies(boolean rbacRequired) {
        // Query the relationship field of parent(origin) and child(target)
        Query query = new Query();
        RelationshipFields fields = new RelationshipFields();
        ArtifactFields artifactFields = new ArtifactFields();
        String relationshipName = ArtifactDependencyRelationship.getRelationship().getName();
        // The four relationship members pass the same table alias, so they refer to one
        // relationship row; origin is the parent and target is the child.
        FieldElement originId = query.addMember(fields.originId(), "relationshipOriginId3", "relationshipTable3");
        FieldElement targetId = query.addMember(fields.targetId(), "relationshipTargetId3", "relationshipTable3");
        FieldElement relName = query.addMember(fields.relationshipTypeName(), "relationshipName3", "relationshipTable3");
        FieldElement relDeleted = query.addMember(fields.deleted(), "relationshipDeleted3", "relationshipTable3");
        FieldElement artfId;
        // We are either looking for all relationships in a given project or the ones in specific folders
        // Do the where clause for project if project specific and in clause for folder if folder specific
        if (this.mFolderIds == null) {
            // Whole-project scope: artifacts whose folder belongs to the given project.
            FieldElement projId = query.addMember(artifactFields.extensionItem().folder().project().id(), "projectId");
            artfId = query.addMember(artifactFields.id(), "artfId");
            query.addWhere(new EqualityClause(projId, EqualityClause.EQUALS, this.mProjectKey.getGuid()));
            query.addWhere(new EqualityClause(targetId, EqualityClause.EQUALS, artfId));
        } else if (this.mFolderIds.length == 1) {
            // A single folder uses an equality clause rather than an IN list.
            FieldElement folderId2 = query.addMember(artifactFields.extensionItem().folder().id(), "folderId");
            artfId = query.addMember(artifactFields.id(), "artfId");
            query.addWhere(new EqualityClause(folderId2, EqualityClause.EQUALS, this.mFolderIds[0]));
            query.addWhere(new EqualityClause(targetId, EqualityClause.EQUALS, artfId));
        } else {
            // Several folders use an IN clause over the copied id array.
            FieldElement folderId3 = query.addMember(artifactFields.extensionItem().folder().id(), "folderId");
            artfId = query.addMember(artifactFields.id(), "artfId");
            query.addWhere(new InClause(folderId3, this.mFolderIds));
        }
        // Ties each relationship's target to an artifact in scope, so only children inside the
        // scope are found; the parent (origin) is not limited by scope.
        query.addWhere(new EqualityClause(targetId, EqualityClause.EQUALS, artfId));
        // Keeps only dependency relationships that are not marked deleted.
        query.addWhere(new EqualityClause(relName, EqualityClause.EQUALS, relationshipName));
        query.addWhere(new EqualityClause(relDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // The select order fixes the layout of each result array: index 0 is the parent id, index
        // 1 the child id, and index 2 the parent's folder when RBAC is on.
        query.addSelect(originId);
        query.addSelect(targetId);

        FieldElement parentFolderIdField = null;
        if (rbacRequired) {
            // Query to find the folder for the parent (origin)
            ItemFields itemFields = new ItemFields();
            FieldElement parentArtfId;
            // Joins the origin to an item to learn which folder holds the parent.
            parentFolderIdField = query.addMember(itemFields.folder().id(), "parentFolderId");
            parentArtfId = query.addMember(itemFields.id(), "parentArtfId");
            query.addWhere(new EqualityClause(originId, EqualityClause.EQUALS, parentArtfId));
            query.addSelect(parentFolderIdField);
        }

        List result = query.selectMultiple(null);

        String userName = null;
        AccessControlService acService = null;
        // Folders the user may view, seeded from the tracker list and grown as per-folder checks
        // pass.
        Set<FolderKey> viewableTrackers = new HashSet<FolderKey>(); // Used for RBAC
        // Folders already refused, so each folder not in the tracker list is checked against
        // access control at most once.
        Set<FolderKey> accessDeniedTrackers = new HashSet<FolderKey>();

        if (rbacRequired) {
            TrackerService trackerService = ServiceUtil.getTrackerService();
            try {
                List<TrackerData> resultList = trackerService.listTrackersWithRBAC(this.mProjectKey,
                        new UserSessionKey[0]);
                for (TrackerData tData : resultList) {
                    viewableTrackers.add(new TrackerKey(tData.getId()));
                }
            } catch (RBACPermissionDeniedException e) {
                // Falls back to the per-folder permission checks below
            } catch (NoSuchObjectException e) {
                // Any other failure to list trackers aborts construction as a system error.
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }
            acService = ServiceUtil.getAccessControlService();
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            UserDO user = authService.getCurrentUserData(false, new UserSessionKey[0]);
            // This user name is what hasViewPermission is checked against for each uncached
            // folder.
            userName = user.getUsername();
        }

        for (Object element : result) {
            Object[] fieldArray = (Object[]) element;
            String parentArtfId = ((ArtifactKey) fieldArray[0]).getGuid();
            String childArtfId = ((ArtifactKey) fieldArray[1]).getGuid();
            if (rbacRequired) {
                // Run RBAC check
                FolderKey fKey = (FolderKey) fieldArray[2];
                try {
                    // Example: if ten relationships have parents in a folder missing from the
                    // tracker list, the first row asks access control and caches the answer. The
                    // other nine then skip the call and are either dropped or kept without asking
                    // again.
                    if (!viewableTrackers.contains(fKey)) {
                        if (accessDeniedTrackers.contains(fKey)) {
                            continue;
                        }
                        if (!acService.hasViewPermission(userName, fKey, new UserSessionKey[0])) {
                            accessDeniedTrackers.add(fKey);
                            continue;
                        }
                        // Add it so that we don't have check again
                        viewableTrackers.add(fKey);
                    }
                } catch (InvalidUsernameException e) {
                    throw new SfSystemException(e);
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }
            // If one child has several parent relationships, the last row read wins, since put
            // replaces the earlier value.
            this.mChildToParentMap.put(childArtfId, parentArtfId);

        }
    }

}
