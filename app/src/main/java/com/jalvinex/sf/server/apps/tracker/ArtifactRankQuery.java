package com.jalvinex.sf.server.apps.tracker;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.DataSource;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemRankFields;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ItemRankList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;

import java.sql.Types;
import java.util.List;

/**
 * Generates queries for finding artifact ranks under various conditions.
 */
public class ArtifactRankQuery {
    /**
     * Generate the query for the ranks next to where an artifact is to be placed.
     *
     * @param artfToRank artifact id of artifact that is to be ranked.
     * @param beforeRank rank number of the artifact before where we want to put
     *        artfToRank artifact.
     * @param afterRank rank number of the aritfact after where we want to put
     *        artfToRank artifact.
     * @param currentArtfRank current rank of artfToRank artifact. This parameter
     *        is only needed if artfToRank is a child artifact.
     * @param fromAbove This is true if artfToRank artifact below, false if above
     *        the current artifact.
     * @param projectId project Id of the artfToRank artifact.
     * @param pfId planning folder id of the artfToRank artifact.
     * @param addChildConstraint Specifies if we need to restrict the queries to the children of parentArtf.
     * @param parentArtf If artfToRank artifact is a child artifact pass the id
     *                                of the parent artfToRank else pass it as null.
     *
     * @return at most two rows; the column itemId and
     *         column rank in the result set correspond to the
     *         item of the ItemRank record and ItemRank.Rank, the rank number of
     *         the ItemRank record.
     */
    public static DataList executeGetRankNumberQuery(String artfToRank, long beforeRank, long afterRank,
                                                                long currentArtfRank, boolean fromAbove, String projectId,
                                                                String pfId, boolean addChildConstraint, String parentArtf) {
        // Create a combiner query which is the union of these sub-queries
        QueryCombiner unionQuery = new QueryCombiner();

        /** Get ItemRanks for Items with a Planning Folder that matches the given Planning Folder. *
         *  Sublevel 1. */
        // select from item rank, item id, item rank rank, item rank
        // planning folder id.
        // where item rank planning folder = pfId
        // and item rank rank after after Rank order by rank asc/desc
        Query queryMatchingPF = new Query();
        // Get initial item ranks for items with a Planning Folder that matches
        // the given Planning Folder
        ItemRankFields itemRank = new ItemRankFields();
        // Data to be selected.
        FieldElement itemId = queryMatchingPF.addMember(itemRank.item().id(), "itemId");
        FieldElement rank = queryMatchingPF.addMember(itemRank.rank(), "rank");
        // Where clause
        FieldElement planningFolderElement = queryMatchingPF.addMember(itemRank.planningFolder().id(), "pfId");

        queryMatchingPF.addSelect(itemId);
        queryMatchingPF.addSelect(rank);

        BindVariable pfIdVar = new BindVariable("item_rank_pfId");
        queryMatchingPF.addWhere(new EqualityClause(planningFolderElement, EqualityClause.EQUALS, pfIdVar));
        queryMatchingPF.setBindVariableValue(pfIdVar.getName(), pfId);

        if (fromAbove == true) {
            // With fromAbove, beforeRank bounds the rows. With the child constraint,
            // currentArtfRank closes the other side as well; without it only one side is bounded.
            // currentArtfRank is used only when addChildConstraint is true.
            BindVariable beforeRankVar = new BindVariable(
                    "item_rank_before_rank");
            if (addChildConstraint) {
                BindVariable currentArtfRankVar = new BindVariable("item_rank_current_rank");
                queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.LESS_THAN_OR_EQUAL, beforeRankVar));
                queryMatchingPF.setBindVariableValue(beforeRankVar.getName(), beforeRank);
                queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.GREATER_THAN_OR_EQUAL, currentArtfRankVar));
                queryMatchingPF.setBindVariableValue(currentArtfRankVar.getName(), currentArtfRank);
            } else {
                queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.GREATER_THAN, beforeRankVar));
                queryMatchingPF.setBindVariableValue(beforeRankVar.getName(), beforeRank);
            }
            queryMatchingPF.addOrderByColumn(rank, 0);
        } else {
            // In this direction the roles swap: afterRank bounds one side and, for children,
            // currentArtfRank bounds the other.
            BindVariable afterRankVar = new BindVariable(
                    "item_rank_after_rank");
            if (addChildConstraint) {
                BindVariable currentArtfRankVar = new BindVariable("item_rank_current_rank");
                queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.GREATER_THAN_OR_EQUAL, afterRankVar));
                queryMatchingPF.setBindVariableValue(afterRankVar.getName(), afterRank);
                queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.LESS_THAN_OR_EQUAL, currentArtfRankVar));
                queryMatchingPF.setBindVariableValue(currentArtfRankVar.getName(), currentArtfRank);
            } else {
                queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.LESS_THAN, afterRankVar));
                queryMatchingPF.setBindVariableValue(afterRankVar.getName(), afterRank);
            }
            queryMatchingPF.addOrderByColumn(rank, 1);
        }

        // Applies only to siblings. It limits the rows to live dependency children of parentArtf
        // and returns the same query instance it was given.
        if (addChildConstraint) {
            queryMatchingPF = addChildConstraint(queryMatchingPF, artfToRank, parentArtf, itemId);
        }

        /** Get Item Ranks that are in the Semi Universal ProjectId/null PlanningFolderId project. *
         * Sublevel 1. */
        // select from item rank, item id, item rank rank, item rank project id.
        // where item rank project = projectId
        // and item rank planning folder = null
        // and item rank rank after afterrank order by rank asc/desc
        Query querySemiUniversal = new Query();
        // Get initial item ranks
        ItemRankFields itemRank2 = new ItemRankFields();
        // Data to be selected.
        FieldElement itemId2 = querySemiUniversal.addMember(itemRank2.item().id(), "itemId");
        FieldElement rank2 = querySemiUniversal.addMember(itemRank2.rank(), "rank");
        // Where clause
        FieldElement projectElement2 = querySemiUniversal.addMember(itemRank2.project().id(), "projectId");
        FieldElement planningFolderElement2 = querySemiUniversal.addMember(itemRank2.planningFolder().id(), "pfId");

        // Same columns, in the same order, as the first half, as the union requires.
        querySemiUniversal.addSelect(itemId2);
        querySemiUniversal.addSelect(rank2);

        BindVariable projectIdVar = new BindVariable("item_rank_projectId");
        querySemiUniversal.addWhere(new EqualityClause(projectElement2, EqualityClause.EQUALS, projectIdVar));
        querySemiUniversal.setBindVariableValue(projectIdVar.getName(), projectId);
        querySemiUniversal.addWhere(new NullClause(planningFolderElement2, NullClause.IS_NULL));
        if (fromAbove == true) {
            BindVariable beforeRankVar2 = new BindVariable("item_rank_before_rank_2");
            if (addChildConstraint) {
                BindVariable currentArtfRankVar2 = new BindVariable("item_rank_current_rank_2");
                querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.LESS_THAN_OR_EQUAL, beforeRankVar2));
                querySemiUniversal.setBindVariableValue(beforeRankVar2.getName(), beforeRank);
                querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.GREATER_THAN_OR_EQUAL, currentArtfRankVar2));
                querySemiUniversal.setBindVariableValue(currentArtfRankVar2.getName(), currentArtfRank);
            } else {
                querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.GREATER_THAN, beforeRankVar2));
                querySemiUniversal.setBindVariableValue(beforeRankVar2.getName(), beforeRank);
            }
            querySemiUniversal.addOrderByColumn(rank2, 0);
        } else {
            BindVariable afterRankVar2 = new BindVariable("item_rank_after_rank_2");
            if (addChildConstraint) {
                BindVariable currentArtfRankVar2 = new BindVariable("item_rank_current_rank_2");
                querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.GREATER_THAN_OR_EQUAL, afterRankVar2));
                querySemiUniversal.setBindVariableValue(afterRankVar2.getName(), afterRank);
                querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.LESS_THAN_OR_EQUAL, currentArtfRankVar2));
                querySemiUniversal.setBindVariableValue(currentArtfRankVar2.getName(), currentArtfRank);
            } else {
                querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.LESS_THAN, afterRankVar2));
                querySemiUniversal.setBindVariableValue(afterRankVar2.getName(), afterRank);
            }
            querySemiUniversal.addOrderByColumn(rank2, 1);
        }

        // Applied to this half as well, with its own itemId column, so both halves are limited to
        // the same siblings.
        if (addChildConstraint) {
            querySemiUniversal = addChildConstraint(querySemiUniversal, artfToRank, parentArtf, itemId2);
        }

        unionQuery.addQuery(queryMatchingPF);
        unionQuery.addQuery(querySemiUniversal);
        // The limit applies to the combined union, not to each sub-query, so the two rows may both
        // come from one half or one from each.
        unionQuery.setLimit(2);
        return unionQuery.execute();
    }

    /**
     * Generate the query for the item ranks between the artifact's rank and a target rank,
     * restricted to items assigned below the given planning folder path.
     *
     * @param artfToRankRank current rank of the artifact that is to be ranked.
     * @param beforeRank rank number of the artifact before where we want to put
     *        the artifact.
     * @param afterRank rank number of the aritfact after where we want to put
     *        the artifact.
     * @param fromAbove This is true if the artifact is below, false if above
     *        the current artifact.
     * @param projectId project Id of the artifact.
     * @param pfId planning folder id of the artifact.
     * @param minimumPlanningFolderPath path whose descendant folders the items must be assigned to.
     *
     * @return rows with the columns itemId, rank, projectPath and folderPath.
     */
    public static DataList executeGetItemRanksQueryWithPathConstraint(long artfToRankRank,
            long beforeRank,
            long afterRank,
            boolean fromAbove,
            String projectId,
            String pfId,
            String minimumPlanningFolderPath) {
        // Create a combiner query which is the union of these sub-queries
        QueryCombiner unionQuery = new QueryCombiner();

        /** Get ItemRanks for Items with a Planning Folder that matches the given Planning Folder. *
         * Sublevel 1. */
        // select from item rank, item rank item id, item rank rank, item rank project,
        // item rank planning folder, item rank assigned planning folder, folder path.
        // where item rank planning folder = pf id
        // and foldder path like = pfPath.%
        // and item rank rank between beforeRank and afterRank
        Query queryMatchingPF = new Query();
        // Get initial item ranks for items with a Planning Folder that matches
        // the given Planning Folder
        ItemRankFields itemRank = new ItemRankFields();
        FolderFields folderFields = new FolderFields();
        // Data to be selected.
        FieldElement itemId = queryMatchingPF.addMember(itemRank.item().id(), "itemId");
        FieldElement rank = queryMatchingPF.addMember(itemRank.rank(), "rank");
        // Where clause
        FieldElement planningFolderElement = queryMatchingPF.addMember(itemRank.planningFolder().id(), "pfId");
        FieldElement assignedPlanningFolderElement = queryMatchingPF.addMember(itemRank.assignedPlanningFolder().id(),
                "assignedPfId");
        FieldElement folderPathElement = queryMatchingPF.addMember(folderFields.path(), "folderPath");
        FieldElement folderIdElement = queryMatchingPF.addMember(folderFields.id(), "folderId");
        FieldElement projectPath = queryMatchingPF.addMember(folderFields.project().path(), "projectPath");

        //select columns
        queryMatchingPF.addSelect(itemId);
        queryMatchingPF.addSelect(rank);
        queryMatchingPF.addSelect(projectPath);
        queryMatchingPF.addSelect(folderPathElement);
        //where clauses
        BindVariable pfIdVar = new BindVariable("pfIdvar");
        queryMatchingPF.addWhere(new EqualityClause(planningFolderElement, EqualityClause.EQUALS, pfIdVar));
        queryMatchingPF.setBindVariableValue(pfIdVar.getName(), pfId);

        // Joins the folder row on the item's assigned planning folder, so folderPath and
        // projectPath describe the folder the item is assigned to, not the planning folder it is
        // ranked in.
        queryMatchingPF.addWhere(new EqualityClause(assignedPlanningFolderElement, EqualityClause.EQUALS, folderIdElement));

        //get those values to which the moved folder is assigned
        BindVariable folderPathVar = new BindVariable("folderPathVar");
        queryMatchingPF.addWhere(new EqualityClause(folderPathElement, EqualityClause.LIKE, folderPathVar));
        // Only the descendant pattern is bound here. Items assigned to the folder at
        // minimumPlanningFolderPath itself are left out, unlike
        // addAssignedToPlanningFolderConstraint, which also matches the exact path. For "p1.f2"
        // the bound value is "p1.f2.%".
        queryMatchingPF.setBindVariableValue(folderPathVar.getName(), minimumPlanningFolderPath + ".%");

        BindVariable artfToRankRankVar = new BindVariable("artfToRankRankVar");
        if (fromAbove == true) { //dragged up
            // When fromAbove (dragged up), beforeRank and the artifact's own rank bound the window
            // from both sides. An artifact at rank 10 dragged up under rank 4 yields the ranks
            // between 4 and 10.
            BindVariable beforeRankVar = new BindVariable("beforeRankVar");
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.LESS_THAN_OR_EQUAL, beforeRankVar));
            queryMatchingPF.setBindVariableValue(beforeRankVar.getName(), beforeRank);
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.GREATER_THAN_OR_EQUAL, artfToRankRankVar));
            queryMatchingPF.setBindVariableValue(artfToRankRankVar.getName(), artfToRankRank);
            queryMatchingPF.addOrderByColumn(rank, 1);
        } else {//dragged down
            // When dragged down, the window runs from the artifact's own rank to afterRank. An
            // artifact at rank 4 dragged down to 10 yields the ranks between 4 and 10.
            BindVariable afterRankVar = new BindVariable("afterRankVar");
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.GREATER_THAN_OR_EQUAL, afterRankVar));
            queryMatchingPF.setBindVariableValue(afterRankVar.getName(), afterRank);
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.LESS_THAN_OR_EQUAL, artfToRankRankVar));
            queryMatchingPF.setBindVariableValue(artfToRankRankVar.getName(), artfToRankRank);
            queryMatchingPF.addOrderByColumn(rank, 0);
        }

        /** Get Item Ranks that are in the Semi Universal ProjectId/null PlanningFolderId project. *
         * Sublevel 1. */
        // select from item rank, item rank item id, item rank rank, item rank project,
        // item rank planning folder, item rank assigned planning folder,
        // folder, folder.id, folder.path, project path,
        // where project id = projectId
        // and planning folder id = null
        // and assigned planning folder id = folder id
        // and folder path like pfPath.%
        // and item rank rank between beforeRank and afterRank
        Query querySemiUniversal = new Query();
        // Get initial item ranks
        ItemRankFields itemRank2 = new ItemRankFields();
        FolderFields folderFields2 = new FolderFields();

        //select columns
        FieldElement itemId2Element = querySemiUniversal.addMember(itemRank2.item().id(), "itemId");
        FieldElement rank2Element = querySemiUniversal.addMember(itemRank2.rank(), "rank");
        FieldElement projectElement2 = querySemiUniversal.addMember(itemRank2.project().id(), "projectId");
        FieldElement planningFolderElement2 = querySemiUniversal.addMember(itemRank2.planningFolder().id(), "pfId");
        FieldElement assignedPlanningFolderElement2 = querySemiUniversal.addMember(
                itemRank2.assignedPlanningFolder().id(), "assignedPfId");
        FieldElement folderPathElement2 = querySemiUniversal.addMember(folderFields2.path(), "folderPath");
        FieldElement folderId2Element = querySemiUniversal.addMember(folderFields2.id(), "folderId");
        FieldElement projectPath2Element = querySemiUniversal.addMember(folderFields2.project().path(), "projectPath");

        // The select list matches the first half column for column (itemId, rank, projectPath,
        // folderPath), since a union needs the same number and order of columns.
        querySemiUniversal.addSelect(itemId2Element);
        querySemiUniversal.addSelect(rank2Element);
        querySemiUniversal.addSelect(projectPath2Element);
        querySemiUniversal.addSelect(folderPathElement2);

        //where clauses
        BindVariable projectIdVar = new BindVariable("item_rank_projectId");
        querySemiUniversal.addWhere(new EqualityClause(projectElement2, EqualityClause.EQUALS, projectIdVar));
        querySemiUniversal.setBindVariableValue(projectIdVar.getName(), projectId);

        querySemiUniversal.addWhere(new NullClause(planningFolderElement2, NullClause.IS_NULL));

        // Same join on the assigned planning folder as in the first half, so the path columns mean
        // the same thing in both halves of the union.
        querySemiUniversal.addWhere(new EqualityClause(assignedPlanningFolderElement2, EqualityClause.EQUALS,
                folderId2Element));

        //get those values to which the moved folder is assigned
        BindVariable folderPathVar2 = new BindVariable("folder_path_2");
        querySemiUniversal.addWhere(new EqualityClause(folderPathElement2, EqualityClause.LIKE, folderPathVar2));
        // This is the same descendant-only pattern as in the first half.
        querySemiUniversal.setBindVariableValue(folderPathVar2.getName(), minimumPlanningFolderPath + ".%");

        BindVariable artfToRankRankVar2 = new BindVariable("artfToRankRankVar2");
        if (fromAbove == true) {
            BindVariable beforeRankVar2 = new BindVariable("beforeRankVar2");
            querySemiUniversal.addWhere(new EqualityClause(rank2Element, EqualityClause.LESS_THAN_OR_EQUAL, beforeRankVar2));
            querySemiUniversal.setBindVariableValue(beforeRankVar2.getName(), beforeRank);
            querySemiUniversal.addWhere(new EqualityClause(rank2Element, EqualityClause.GREATER_THAN_OR_EQUAL, artfToRankRankVar2));
            querySemiUniversal.setBindVariableValue(artfToRankRankVar2.getName(), artfToRankRank);
            querySemiUniversal.addOrderByColumn(rank2Element, 1);
        } else {
            BindVariable afterRankVar2 = new BindVariable("afterRankVar2");
            querySemiUniversal.addWhere(new EqualityClause(rank2Element, EqualityClause.GREATER_THAN_OR_EQUAL, afterRankVar2));
            querySemiUniversal.setBindVariableValue(afterRankVar2.getName(), afterRank);
            querySemiUniversal.addWhere(new EqualityClause(rank2Element, EqualityClause.LESS_THAN_OR_EQUAL, artfToRankRankVar2));
            querySemiUniversal.setBindVariableValue(artfToRankRankVar2.getName(), artfToRankRank);
            querySemiUniversal.addOrderByColumn(rank2Element, 0);
        }

        unionQuery.addQuery(queryMatchingPF);
        unionQuery.addQuery(querySemiUniversal);
        return unionQuery.execute();
    }

    /**
     * Generate the query for the item ranks on one side of the given rank, restricted to
     * items assigned to the given planning folder or its descendants.
     *
     * @param artfRank current rank of artfIdToMove.
     * @param projectId project Id of the artfIdToMove artifact.
     * @param pfId planning folder id of the artfToRank artifact.
     * @param planningFolderPath path of the planning folder currently being computed
     *
     * @return rows with the columns itemId, rank, assignedPfId, folderPath and projectPath.
     */
    public static DataList executeGetBiggerRanksWithPathConstraintQuery(long artfRank,
            String projectId,
            String pfId,
            String planningFolderPath) {
        // Create a combiner query which is the union of these sub-queries
        QueryCombiner unionQuery = new QueryCombiner();

        /** Get ItemRanks for Items with a Planning Folder that matches the given Planning Folder. *
         * Sublevel 1. */
        // select from item rank, item rank item id, item rank rank, item rank project,
        // item rank planning folder, item rank assigned planning folder, folder path.
        // where item rank planning folder = pf id
        // and item rank rank after artfRank
        Query queryMatchingPF = new Query();
        // Get initial item ranks for items with a Planning Folder that matches
        // the given Planning Folder
        ItemRankFields itemRank = new ItemRankFields();
        FolderFields folderFields = new FolderFields();
        // Data to be selected.
        FieldElement itemId = queryMatchingPF.addMember(itemRank.item().id(), "itemId");
        FieldElement rank = queryMatchingPF.addMember(itemRank.rank(), "rank");
        // Where clause
        FieldElement planningFolderElement = queryMatchingPF.addMember(itemRank.planningFolder().id(), "pfId");
        FieldElement assignedPlanningFolderElement = queryMatchingPF.addMember(itemRank.assignedPlanningFolder().id(),
                "assignedPfId");
        FieldElement folderPathElement = queryMatchingPF.addMember(folderFields.path(), "folderPath");
        FieldElement folderIdElement = queryMatchingPF.addMember(folderFields.id(), "folderId");
        FieldElement projectPath = queryMatchingPF.addMember(folderFields.project().path(), "projectPath");

        //select columns
        queryMatchingPF.addSelect(itemId);
        queryMatchingPF.addSelect(rank);
        queryMatchingPF.addSelect(assignedPlanningFolderElement);
        queryMatchingPF.addSelect(folderPathElement);
        queryMatchingPF.addSelect(projectPath);
        //where clauses
        BindVariable pfIdVar = new BindVariable("pfIdvar");
        queryMatchingPF.addWhere(new EqualityClause(planningFolderElement, EqualityClause.EQUALS, pfIdVar));
        queryMatchingPF.setBindVariableValue(pfIdVar.getName(), pfId);

        // Joins the folder row on the assigned planning folder, so the path constraint that
        // follows tests the folder each item is assigned to.
        queryMatchingPF.addWhere(new EqualityClause(assignedPlanningFolderElement, EqualityClause.EQUALS, folderIdElement));

        //get those values to which the moved folder is assigned
        addAssignedToPlanningFolderConstraint(folderFields, planningFolderPath, queryMatchingPF);

        // The bind is named afterRankVar but holds artfRank. Only one side is bounded, so every
        // rank on that side of artfRank in the folder subtree is returned, with no limit.
        BindVariable afterRankVar = new BindVariable("afterRankVar");
        queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.GREATER_THAN, afterRankVar));
        queryMatchingPF.setBindVariableValue(afterRankVar.getName(), artfRank);
        queryMatchingPF.addOrderByColumn(rank, 0);

        /** Get Item Ranks that are in the Semi Universal ProjectId/null PlanningFolderId project. *
         * Sublevel 1. */
        // select from item rank, item rank item id, item rank rank, item rank project,
        // item rank planning folder, item rank assigned planning folder,
        // folder, folder.id, folder.path, project path,
        // where project id = projectId
        // and planning folder id = null
        // and assigned planning folder id = folder id
        // and item rank rank after artfRank
        Query querySemiUniversal = new Query();
        // Get initial item ranks
        ItemRankFields itemRank2 = new ItemRankFields();
        FolderFields folderFields2 = new FolderFields();

        //select columns
        FieldElement itemId2Element = querySemiUniversal.addMember(itemRank2.item().id(), "itemId");
        FieldElement rank2Element = querySemiUniversal.addMember(itemRank2.rank(), "rank");
        FieldElement projectElement2 = querySemiUniversal.addMember(itemRank2.project().id(), "projectId");
        FieldElement planningFolderElement2 = querySemiUniversal.addMember(itemRank2.planningFolder().id(), "pfId");
        FieldElement assignedPlanningFolderElement2 = querySemiUniversal.addMember(
                itemRank2.assignedPlanningFolder().id(), "assignedPfId");
        FieldElement folderPathElement2 = querySemiUniversal.addMember(folderFields2.path(), "folderPath");
        FieldElement folderId2Element = querySemiUniversal.addMember(folderFields2.id(), "folderId");
        FieldElement projectPath2Element = querySemiUniversal.addMember(folderFields2.project().path(), "projectPath");

        // The column order (itemId, rank, assignedPfId, folderPath, projectPath) must stay
        // identical to the first half for the union.
        querySemiUniversal.addSelect(itemId2Element);
        querySemiUniversal.addSelect(rank2Element);
        querySemiUniversal.addSelect(assignedPlanningFolderElement2);
        querySemiUniversal.addSelect(folderPathElement2);
        querySemiUniversal.addSelect(projectPath2Element);

        //where clauses
        BindVariable projectIdVar = new BindVariable("item_rank_projectId");
        querySemiUniversal.addWhere(new EqualityClause(projectElement2, EqualityClause.EQUALS, projectIdVar));
        querySemiUniversal.setBindVariableValue(projectIdVar.getName(), projectId);

        querySemiUniversal.addWhere(new NullClause(planningFolderElement2, NullClause.IS_NULL));

        querySemiUniversal.addWhere(new EqualityClause(assignedPlanningFolderElement2, EqualityClause.EQUALS,
                folderId2Element));

        //get those values to which the moved folder is assigned
        addAssignedToPlanningFolderConstraint(folderFields2, planningFolderPath, querySemiUniversal);

        // Same single-sided bound on artfRank as in the first half.
        BindVariable afterRankVar2 = new BindVariable("afterRankVar2");
        querySemiUniversal.addWhere(new EqualityClause(rank2Element, EqualityClause.GREATER_THAN, afterRankVar2));
        querySemiUniversal.setBindVariableValue(afterRankVar2.getName(), artfRank);
        querySemiUniversal.addOrderByColumn(rank2Element, 0);

        unionQuery.addQuery(queryMatchingPF);
        unionQuery.addQuery(querySemiUniversal);
        return unionQuery.execute();
    }

    /**
     * Get the highest rank number in the planning folder or in the project's semi universal ranks.
     *
     * @param pfId Planning Folder.
     * @param projectId Identifier of project.
     *
     * @return Max value; 0 if no data.
     */
    public static long executeGetHighestRankNumberQuery(String pfId, String projectId) {
        // Create a combiner query which is the union of these sub-queries
        QueryCombiner unionQuery = new QueryCombiner();

        /** Get ItemRanks for Items with a Planning Folder that matches the given Planning Folder. *
         * Sublevel 1. */
        Query queryMatchingPF = new Query();
        ItemRankFields itemRank = new ItemRankFields();
        // Where clause
        FieldElement rank = queryMatchingPF.addMember(itemRank.rank(), "rank");
        FieldElement planningFolderElement = queryMatchingPF.addMember(itemRank.planningFolder().id(), "pfId");

        BindVariable pfIdVar = new BindVariable("item_rank_pfId");
        queryMatchingPF.addWhere(new EqualityClause(planningFolderElement, EqualityClause.EQUALS, pfIdVar));
        queryMatchingPF.setBindVariableValue(pfIdVar.getName(), pfId);

        FieldElement maxRank = queryMatchingPF.addOperator(Aggregators.MAX, rank, "maxRank");
        // BIGINT makes the MAX come back as a Long, and the (Long) casts on the result depend on
        // that.
        maxRank.setSqlType(Types.BIGINT);
        queryMatchingPF.addSelect(maxRank);

        /** Get ItemRanks that are in the Semi Universal ProjectId/null PlanningFolderId project. *
         * Sublevel 1. */
        Query querySemiUniversal = new Query();
        ItemRankFields itemRank2 = new ItemRankFields();
        // Where clause
        FieldElement rank2 = querySemiUniversal.addMember(itemRank2.rank(), "rank");
        FieldElement projectElement2 = querySemiUniversal.addMember(itemRank2.project().id(), "projectId");
        FieldElement planningFolderElement2 = querySemiUniversal.addMember(itemRank2.planningFolder().id(), "pfId");

        BindVariable projectIdVar = new BindVariable("item_rank_projectId");
        querySemiUniversal.addWhere(new EqualityClause(projectElement2, EqualityClause.EQUALS, projectIdVar));
        querySemiUniversal.setBindVariableValue(projectIdVar.getName(), projectId);
        querySemiUniversal.addWhere(new NullClause(planningFolderElement2, NullClause.IS_NULL));
        FieldElement maxRank2 = querySemiUniversal.addOperator(Aggregators.MAX, rank2, "maxRank");
        // This uses the same type as the first sub-query's MAX, so both elements of the union can
        // be cast to Long.
        maxRank2.setSqlType(Types.BIGINT);
        querySemiUniversal.addSelect(maxRank2);
        querySemiUniversal.addOrderByColumn(maxRank2, 1);

        unionQuery.addQuery(queryMatchingPF);
        unionQuery.addQuery(querySemiUniversal);
        List rankList = unionQuery.selectSingle(null);
        // The combined result holds one MAX per sub-query. A single element is returned as is.
        // With two, the first non-zero value wins, not the larger one: [0, 42] gives 42, [17, 42]
        // gives 17 and [0, 0] gives 0.
        if (rankList.size() == 1) {
            return ((Long) rankList.get(0)).longValue();
        } else {
            // compare the two values returned and grab the non zero value
            return ((Long) rankList.get(0)).longValue() == 0 ? ((Long) rankList.get(1)).longValue()
                    : ((Long) rankList.get(0)).longValue();
        }
    }

    /**
     * Get the highest rank of the items in the planning folder and its descendants,
     * or in the project's semi universal ranks.
     *
     * @param pfPath the assigned PF path prefix to search for
     * @param projectId Identifier of project to which the folder is assigned
     *
     * @return Max value; 0 if no data.
     */
    public static long executeGetHighestRankInPFAndDescendantsQuery(String pfPath, String projectId) {
        // Create a combiner query which is the union of these sub-queries
        QueryCombiner unionQuery = new QueryCombiner();

        /********************************************
         * select max(item_rank.rank)
         * from item_rank, folder
         * where item_rank.planning_folder_id = folder.id //item ranks with Planning Folders.
         * and (folder.path = pfPath or folder.path like pfPath.%)
         * and item_rank.project_id = projectId
         * and item_rank.project_id = folder.project_id
         ********************************************/
        Query queryMatchingPF = new Query();
        ItemRankFields itemRank = new ItemRankFields();
        FolderFields folderFields = new FolderFields();
        // Where clause
        FieldElement rank = queryMatchingPF.addMember(itemRank.rank(), "rank");
        FieldElement planningFolderElement = queryMatchingPF.addMember(itemRank.planningFolder().id(), "pfId");

        FieldElement folderIdElement = queryMatchingPF.addMember(folderFields.id(), "folderId");
        FieldElement projectElement = queryMatchingPF.addMember(itemRank.project().id(), "projectId");
        FieldElement folderProjectElement = queryMatchingPF.addMember(folderFields.project().id(), "folderProjectId");

        // Here the folder row is joined on the ranking planning folder, not the assigned one. The
        // path test therefore selects ranks held in the folder at pfPath and in its descendants.
        queryMatchingPF.addWhere(new EqualityClause(planningFolderElement, EqualityClause.EQUALS, folderIdElement));
        addAssignedToPlanningFolderConstraint(folderFields, pfPath, queryMatchingPF);

        BindVariable projectIdVar = new BindVariable("item_rank_projectId");
        queryMatchingPF.addWhere(new EqualityClause(projectElement, EqualityClause.EQUALS, projectIdVar));
        queryMatchingPF.setBindVariableValue(projectIdVar.getName(), projectId);
        // Ties the folder to the same project as the item rank, so an equal path in another
        // project cannot match.
        queryMatchingPF.addWhere(new EqualityClause(projectElement, EqualityClause.EQUALS, folderProjectElement));

        FieldElement maxRank = queryMatchingPF.addOperator(Aggregators.MAX, rank, "maxRank");
        // BIGINT keeps the (Long) casts on the combined result valid.
        maxRank.setSqlType(Types.BIGINT);
        queryMatchingPF.addSelect(maxRank);

        /**********************************************
         * select max(rank)
         * where project = _projectId and planning_folder = null
         ***********************************************/
        //Get ItemRanks that are in the Semi Universal ProjectId/null PlanningFolderId project.
        Query querySemiUniversal = new Query();
        ItemRankFields itemRank2 = new ItemRankFields();
        // Where clause
        FieldElement rank2 = querySemiUniversal.addMember(itemRank2.rank(), "rank");
        FieldElement projectElement2 = querySemiUniversal.addMember(itemRank2.project().id(), "projectId");
        FieldElement planningFolderElement2 = querySemiUniversal.addMember(itemRank2.planningFolder().id(), "pfId");
        // This is the same bind name as in the first half, set on this sub-query to the same
        // projectId.
        BindVariable projectIdVar2 = new BindVariable("item_rank_projectId");
        querySemiUniversal.addWhere(new EqualityClause(projectElement2, EqualityClause.EQUALS, projectIdVar2));
        querySemiUniversal.setBindVariableValue(projectIdVar2.getName(), projectId);
        querySemiUniversal.addWhere(new NullClause(planningFolderElement2, NullClause.IS_NULL));
        FieldElement maxRank2 = querySemiUniversal.addOperator(Aggregators.MAX, rank2, "maxRank");
        maxRank2.setSqlType(Types.BIGINT);
        querySemiUniversal.addSelect(maxRank2);
        querySemiUniversal.addOrderByColumn(maxRank2, 1);

        unionQuery.addQuery(queryMatchingPF);
        unionQuery.addQuery(querySemiUniversal);
        List rankList = unionQuery.selectSingle(null);
        // This picks a value the same way as executeGetHighestRankNumberQuery: the first non-zero
        // MAX wins, so [0, 7] gives 7 and [3, 7] gives 3.
        if (rankList.size() == 1) {
            return ((Long) rankList.get(0)).longValue();
        } else {
            // compare the two values returned and grab the non zero value
            return ((Long) rankList.get(0)).longValue() == 0 ? ((Long) rankList.get(1)).longValue()
                    : ((Long) rankList.get(0)).longValue();
        }
    }

    /**
     * Restricts the query to folders whose path is the given path or a descendant of it.
     *
     * @param folderFields fields for a folder
     * @param pfPath the assigned PF path prefix to search for
     * @param queryMatchingPF the query to add the WhereClause to
     */
    private static void addAssignedToPlanningFolderConstraint(FolderFields folderFields, String pfPath,
            Query queryMatchingPF) {
        // A new path member is added on every call. The caller must tie the folder fields passed
        // in to the item rank row itself, as every caller does with an equality on the folder id.
        FieldElement folderPathElement = queryMatchingPF.addMember(folderFields.path(), "folderPathElement");

        // These names are fixed, so a query that calls this method should not bind folderPathVar
        // or folderPathVar2 to any other value.
        BindVariable folderPathVar = new BindVariable("folderPathVar");
        BindVariable folderPathVar2 = new BindVariable("folderPathVar2");

        // get all items that are assigned to the exact PF
        WhereElement exactClause = new EqualityClause(folderPathElement, EqualityClause.EQUALS, folderPathVar);

        //and also any items that are assigned to descendant PFs
        WhereElement descendantClause = new EqualityClause(folderPathElement, EqualityClause.LIKE, folderPathVar2);

        // combine the clauses
        queryMatchingPF.addWhere(new OrCombiner(new WhereElement[] { exactClause,
                descendantClause }));

        // Both the exact path and the descendant pattern are bound. For pfPath "p1.f2" this gives
        // "p1.f2" and "p1.f2.%", and the dot before the wildcard keeps a sibling such as "p1.f20"
        // out. A null pfPath is not guarded here; Java concatenation would bind the text "null.%"
        // for the descendant pattern.
        queryMatchingPF.setBindVariableValue(folderPathVar.getName(), pfPath);
        queryMatchingPF.setBindVariableValue(folderPathVar2.getName(), pfPath + ".%");
    }

    /**
     * Find the item ranks of an artifact in the planning folders with the given paths.
     *
     * @param folderArray String[] array of paths for the planning folder and the assigned folders
     * @param projectId  Identifier of the project
     * @param artf  Artifact identifier.
     * @return ItemRankList
     */
    public static ItemRankList findRanks(String[] folderArray, String projectId, String artf) {
        // Defaults to leaving out the assigned planning folder column.
        return findRanks(folderArray, projectId, artf, false);
    }

    /**
     * Find the item ranks of an artifact in the planning folders with the given paths.
     *
     * @param folderArray String[] array of paths for the planning folder and the assigned folders
     * @param projectId  Identifier of the project
     * @param artf  Artifact identifier.
     * @param addAssignedPfs Specifies whether we need to return AsssignedPF information along with Rank information.
     * @return ItemRankList
     */
    public static ItemRankList findRanks(String[] folderArray, String projectId, String artf, boolean addAssignedPfs) {
        Query queryWithPathNotNull = new Query();

        ItemRankFields itemRankFields = new ItemRankFields();
        FieldElement itemId = queryWithPathNotNull.addMember(itemRankFields.item().id(), "itemId");
        FieldElement rank = queryWithPathNotNull.addMember(itemRankFields.rank(), "rank");
        FieldElement planningFolderElement = queryWithPathNotNull
                .addMember(itemRankFields.planningFolder().id(), "planningFolderId");
        FieldElement projectElement = queryWithPathNotNull.addMember(itemRankFields.project().id(), "projectId");
        FieldElement planningFolderPathElement = queryWithPathNotNull.addMember(itemRankFields.planningFolder().path(),
                "planningFolderPathString");

        // select clause
        queryWithPathNotNull.addSelect(itemId);
        queryWithPathNotNull.addSelect(rank);
        queryWithPathNotNull.addSelect(planningFolderPathElement);
        queryWithPathNotNull.addSelect(planningFolderElement);
        // The assignedPlanningFolderId column is present in the result only when addAssignedPfs is
        // true.
        if (addAssignedPfs) {
            FieldElement assignedPfId = queryWithPathNotNull.addMember(itemRankFields.assignedPlanningFolder().id(),
                    "assignedPlanningFolderId");
            queryWithPathNotNull.addSelect(assignedPfId);
        }

        // where clause
        queryWithPathNotNull.addWhere(new EqualityClause(projectElement, EqualityClause.EQUALS, projectId));
        // projectId and artf are passed into the clauses directly rather than through named bind
        // variables.
        queryWithPathNotNull.addWhere(new EqualityClause(itemId, EqualityClause.EQUALS, artf));

        // A null folderArray drops the path restriction, so ranks in every planning folder of the
        // project are returned. A non-null array limits rows to exactly those paths.
        if (folderArray != null) {
            queryWithPathNotNull.addWhere(new InClause(planningFolderPathElement, folderArray));
        }
        return (ItemRankList) queryWithPathNotNull.execute(new ItemRankList());
    }

    /**
     * This method will get the Item Rank records for the input artf id in project projectId,
     * ordered by planning folder path; if folderPath is given, only those whose planning
     * folder path lies below it. On PostgreSQL only the first record is returned.
     *
     * @param projectId  Identifier of the project
     * @param artf  Artifact identifier.
     * @param folderPath  Planning folder path.
     * @return ItemRankList ItemRank records for the artf passed in.
     */
    public static ItemRankList findFirstPFWithRankforArtf(String projectId, String artf, String folderPath) {
        Query queryWithPathNotNull = new Query();

        ItemRankFields itemRankFields = new ItemRankFields();
        FieldElement itemId = queryWithPathNotNull.addMember(itemRankFields.item().id(), "itemId");
        FieldElement rank = queryWithPathNotNull.addMember(itemRankFields.rank(), "rank");
        FieldElement planningFolderElement = queryWithPathNotNull
                .addMember(itemRankFields.planningFolder().id(), "planningFolderId");
        FieldElement projectElement = queryWithPathNotNull.addMember(itemRankFields.project().id(), "projectId");
        FieldElement planningFolderPathElement = queryWithPathNotNull.addMember(itemRankFields.planningFolder().path(),
                "planningFolderPathString");

        // select clause
        queryWithPathNotNull.addSelect(itemId);
        queryWithPathNotNull.addSelect(rank);
        queryWithPathNotNull.addSelect(planningFolderPathElement);
        queryWithPathNotNull.addSelect(planningFolderElement);

        // where clause
        queryWithPathNotNull.addWhere(new EqualityClause(projectElement, EqualityClause.EQUALS, projectId));
        queryWithPathNotNull.addWhere(new EqualityClause(itemId, EqualityClause.EQUALS, artf));

        // path constraint
        if (folderPath != null) {
            BindVariable folderPathVar = new BindVariable("folderPathVar");
            // Descendants only: folderPath "p1" binds "p1.%", so a rank held in the folder p1
            // itself is not returned. A null folderPath skips this constraint entirely.
            queryWithPathNotNull.addWhere(new EqualityClause(planningFolderPathElement, EqualityClause.LIKE, folderPathVar));
            queryWithPathNotNull.setBindVariableValue(folderPathVar.getName(), folderPath + ".%");
        }

        // order by clause
        queryWithPathNotNull.addOrderByColumn(planningFolderPathElement, 0);

        // The constant comes first, so a null database type skips the limit instead of throwing.
        // On any other database every matching row is returned in path order, and the caller must
        // take the first one.
        if ("PostgreSQL".equals(DataSource.getDatabaseType())) {
            queryWithPathNotNull.setLimit(1);
        }

        return (ItemRankList) queryWithPathNotNull.execute(new ItemRankList());
    }

    /**
     * Find the semi universal item ranks of an artifact.
     *
     * @param projectId  Identifier of the project
     * @param artf  Artifact identifier.
     * @return ItemRankList
     */
    public static ItemRankList findRanksWithSemiUniversalNumber(String projectId, String artf) {
        // Defaults to leaving out the assigned planning folder column.
        return findRanksWithSemiUniversalNumber(projectId, artf, false);
    }

    /**
     * Find the semi universal item ranks of an artifact.
     *
     * @param projectId  Identifier of the project
     * @param artf  Artifact identifier.
     * @param addAssignedPfs Specifies whether we need to return AsssignedPF information along with Rank information.
     * @return ItemRankList
     */
    public static ItemRankList findRanksWithSemiUniversalNumber(String projectId, String artf, boolean addAssignedPfs) {
        /** Get ItemRanks that are in the Semi Universal ProjectId/null PlanningFolderId project. *
         * Sublevel 1. */
        Query querySemiUniversal = new Query();
        ItemRankFields itemRankFields2 = new ItemRankFields();
        // Data to be selected.
        FieldElement itemId2 = querySemiUniversal.addMember(itemRankFields2.item().id(), "itemId");
        FieldElement rank2 = querySemiUniversal.addMember(itemRankFields2.rank(), "rank");
        // Where clause
        FieldElement planningFolderElement2 = querySemiUniversal.addMember(itemRankFields2.planningFolder().id(),
                "planningFolderId");

        FieldElement projectElement2 = querySemiUniversal.addMember(itemRankFields2.project().id(), "projectId");

        // Select
        querySemiUniversal.addSelect(itemId2);
        querySemiUniversal.addSelect(rank2);
        // The assigned planning folder column is added only on request.
        if (addAssignedPfs) {
            FieldElement assignedPlanningFolderElement2 = querySemiUniversal.addMember(itemRankFields2
                    .assignedPlanningFolder().id(),
                    "assignedPlanningFolderId");
            querySemiUniversal.addSelect(assignedPlanningFolderElement2);
        }

        BindVariable projectIdVar = new BindVariable("projectId");
        querySemiUniversal.addWhere(new EqualityClause(projectElement2, EqualityClause.EQUALS, projectIdVar));
        querySemiUniversal.setBindVariableValue(projectIdVar.getName(), projectId);

        BindVariable artfIdVar = new BindVariable("artfId");
        querySemiUniversal.addWhere(new EqualityClause(itemId2, EqualityClause.EQUALS, artfIdVar));
        querySemiUniversal.setBindVariableValue(artfIdVar.getName(), artf);

        // Rows with no planning folder are the project's semi universal ranks, so each artifact's
        // rank here is independent of any planning folder.
        querySemiUniversal.addWhere(new NullClause(planningFolderElement2, NullClause.IS_NULL));

        return (ItemRankList) querySemiUniversal.execute(new ItemRankList());
    }

    /**
     * Generate the findSibling query.
     *
     * @param artfToRank artifact id of artifact that is to be ranked.
     * @param beforeRank rank number of the artifact before where we want to put
     *        artfToRank artifact.
     * @param afterRank rank number of the aritfact after where we want to put
     *        artfToRank artifact.
     * @param currentArtfRank current rank of artfToRank artifact.
     * @param fromAbove This is true if artfToRank artifact below, false if above
     *        the current artifact.
     * @param projectId project Id of the artfToRank artifact.
     * @param pfId planning folder id of the artfToRank artifact.
     * @param parentArtf If artfToRank artifact is a child artifact pass the id
     *                                of the parent artfToRank else pass it as null.
     * @return at most two rows; the column itemId and
     *         column rank in the result set correspond to the
     *         item of the ItemRank record and ItemRank.Rank, the rank number of
     *         the ItemRank record.
     */
    public static DataList findSibling(String artfToRank, long beforeRank, long afterRank,
                                                  long currentArtfRank, boolean fromAbove, String projectId, String pfId,
                                                  String parentArtf) {
        // findSibling always turns the child constraint on. currentArtfRank therefore closes the
        // window on the second side, and rows are limited to other children of parentArtf.
        return executeGetRankNumberQuery(artfToRank, beforeRank, afterRank, currentArtfRank, fromAbove,
             projectId, pfId, true, parentArtf);
    }

    // Restricts the query to other children of parentArtf through non deleted dependency relationships.
    private static Query addChildConstraint(Query query, String artfToRank, String parentArtf, FieldElement itemIdField) {
        RelationshipFields relationshipFields = new RelationshipFields();
        FieldElement isDeletedField = query.addMember(relationshipFields.deleted(), "deleted");
        FieldElement targetIdField = query.addMember(relationshipFields.targetId(), "targetId");
        FieldElement originIdField = query.addMember(relationshipFields.originId(), "originId");
        FieldElement relationshipType = query.addMember(relationshipFields.relationshipTypeName(), "relationshipType");
        // Only dependency relationships count, and the next clause drops those flagged deleted.
        query.addWhere(new EqualityClause(relationshipType, EqualityClause.EQUALS,
                ArtifactDependencyRelationship.getRelationship().getName()));
        query.addWhere(new EqualityClause(isDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        BindVariable parentArtfIdVar = new BindVariable("parent_artf_id");
        // The parent is the origin of the relationship and the ranked item its target.
        query.addWhere(new EqualityClause(originIdField, EqualityClause.EQUALS, parentArtfIdVar));
        query.setBindVariableValue(parentArtfIdVar.getName(), parentArtf);
        // Joins the relationship's target to the item rank row, so each remaining row belongs to a
        // child of parentArtf.
        query.addWhere(new EqualityClause(targetIdField, EqualityClause.EQUALS, itemIdField));
        BindVariable artfToRankIdVar = new BindVariable("artf_id");
        query.addWhere(new EqualityClause(targetIdField, EqualityClause.NOT_EQUALS, artfToRankIdVar));
        query.setBindVariableValue(artfToRankIdVar.getName(), artfToRank);
        return query;
    }

    /**
     * Generate the query to get the artifacts between the artifact's rank and a target rank.
     *
     * @param artfToRankRank rank number of the artfToRank artifact.
     * @param beforeRank rank number of the artifact before where we want to put
     *        artfToRank artifact.
     * @param afterRank rank number of the artifact after where we want to put
     *        artfToRank artifact.
     * @param fromAbove This is true if artfToRank artifact below, false if above
     *        the current artifact.
     * @param projectId project Id of the artifact whos rank we are modifying.
     * @param pfId planning folder id of the artifact whose rank we are modifying.
     *
     * @return rows whose column itemId and
     *         column rank correspond to the
     *         item of the ItemRank record and ItemRank.Rank, the rank number of
     *         the ItemRank record.
     */
    public static  DataList executeGetArtifactsInSequenceQuery(long artfToRankRank, long beforeRank,
                                                                          long afterRank, boolean fromAbove, String projectId,
                                                                          String pfId) {
        // Create a combiner query which is the union of these sub-queries
        QueryCombiner unionQuery = new QueryCombiner();

        /** Get ItemRanks for Items with a Planning Folder that matches the given Planning Folder. *
         * Sublevel 1. */
        Query queryMatchingPF = new Query();
        // Get initial item ranks for items with a Planning Folder that matches
        // the given Planning Folder
        ItemRankFields itemRank = new ItemRankFields();
        // Data to be selected.
        FieldElement itemId = queryMatchingPF.addMember(itemRank.item().id(), "itemId");
        FieldElement rank = queryMatchingPF.addMember(itemRank.rank(), "rank");
        // Where clause
        FieldElement planningFolderElement = queryMatchingPF.addMember(itemRank.planningFolder().id(), "pfId");

        queryMatchingPF.addSelect(itemId);
        queryMatchingPF.addSelect(rank);

        BindVariable pfIdVar = new BindVariable("pf_Id");
        queryMatchingPF.addWhere(new EqualityClause(planningFolderElement, EqualityClause.EQUALS, pfIdVar));
        queryMatchingPF.setBindVariableValue(pfIdVar.getName(), pfId);
        BindVariable artfToRankRankVar = new BindVariable("artfToRankRankVar");
        if (fromAbove == true) {
            // Dragging up, beforeRank and artfToRankRank bound the sequence from both sides. For
            // example, an artifact at rank 10 moved above rank 4 returns the ranks between 4 and
            // 10.
            BindVariable beforeRankVar = new BindVariable("beforeRankVar");
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.LESS_THAN_OR_EQUAL, beforeRankVar));
            queryMatchingPF.setBindVariableValue(beforeRankVar.getName(), beforeRank);
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.GREATER_THAN_OR_EQUAL, artfToRankRankVar));
            queryMatchingPF.setBindVariableValue(artfToRankRankVar.getName(), artfToRankRank);
            queryMatchingPF.addOrderByColumn(rank, 1);
        } else {
            // Dragging down, the sequence runs from artfToRankRank to afterRank. For example, an
            // artifact at rank 4 moved below rank 10 returns the ranks between 4 and 10.
            BindVariable afterRankVar = new BindVariable("afterRankVar");
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.GREATER_THAN_OR_EQUAL, afterRankVar));
            queryMatchingPF.setBindVariableValue(afterRankVar.getName(), afterRank);
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.LESS_THAN_OR_EQUAL, artfToRankRankVar));
            queryMatchingPF.setBindVariableValue(artfToRankRankVar.getName(), artfToRankRank);
            queryMatchingPF.addOrderByColumn(rank, 0);
        }

        /** Get ItemRanks that are in the Semi Universal ProjectId/null PlanningFolderId project. *
         * Sublevel 1. */
        Query querySemiUniversal = new Query();
        // Get initial item ranks
        ItemRankFields itemRank2 = new ItemRankFields();
        // Data to be selected.
        FieldElement itemId2 = querySemiUniversal.addMember(itemRank2.item().id(), "itemId");
        FieldElement rank2 = querySemiUniversal.addMember(itemRank2.rank(), "rank");
        // Where clause
        FieldElement projectElement2 = querySemiUniversal.addMember(itemRank2.project().id(), "projectId");
        FieldElement planningFolderElement2 = querySemiUniversal.addMember(itemRank2.planningFolder().id(), "pfId");

        // The select list (itemId, rank) matches the first half for the union.
        querySemiUniversal.addSelect(itemId2);
        querySemiUniversal.addSelect(rank2);

        BindVariable projectIdVar = new BindVariable("project_Id");
        querySemiUniversal.addWhere(new EqualityClause(projectElement2, EqualityClause.EQUALS, projectIdVar));
        querySemiUniversal.setBindVariableValue(projectIdVar.getName(), projectId);
        querySemiUniversal.addWhere(new NullClause(planningFolderElement2, NullClause.IS_NULL));
        BindVariable artfToRankRankVar2 = new BindVariable("artfToRankRankVar2");

        // Same window as in the first half, so both halves return the same slice of ranks.
        if (fromAbove == true) {
            BindVariable beforeRankVar2 = new BindVariable("beforeRankVar2");
            querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.LESS_THAN_OR_EQUAL, beforeRankVar2));
            querySemiUniversal.setBindVariableValue(beforeRankVar2.getName(), beforeRank);
            querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.GREATER_THAN_OR_EQUAL, artfToRankRankVar2));
            querySemiUniversal.setBindVariableValue(artfToRankRankVar2.getName(), artfToRankRank);
            querySemiUniversal.addOrderByColumn(rank2, 1);
        } else {
            BindVariable afterRankVar2 = new BindVariable("afterRankVar2");
            querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.GREATER_THAN_OR_EQUAL, afterRankVar2));
            querySemiUniversal.setBindVariableValue(afterRankVar2.getName(), afterRank);
            querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.LESS_THAN_OR_EQUAL, artfToRankRankVar2));
            querySemiUniversal.setBindVariableValue(artfToRankRankVar2.getName(), artfToRankRank);
            querySemiUniversal.addOrderByColumn(rank2, 0);
        }

        unionQuery.addQuery(queryMatchingPF);
        unionQuery.addQuery(querySemiUniversal);
        return unionQuery.execute();
    }

    /**
     * Returns one page of up to ten item ranks on one side of startingRank, taken both from the
     * planning folder pfId and from the project's rows with no planning folder.
     */
    public static ItemRankList executeGetNextRanks(long startingRank, String projectId, String pfId, int pageNumber,
            boolean after) {
        // Create a combiner query which is the union of these sub-queries
        QueryCombiner unionQuery = new QueryCombiner();

        /** Get ItemRanks for Items with a Planning Folder that matches the given Planning Folder. *
         * Sublevel 1. */
        Query queryMatchingPF = new Query();
        // Get initial item ranks for items with a Planning Folder that matches
        // the given Planning Folder
        ItemRankFields itemRank = new ItemRankFields();
        // Data to be selected.
        FieldElement id = queryMatchingPF.addMember(itemRank.id(), "id");
        FieldElement itemId = queryMatchingPF.addMember(itemRank.item().id(), "itemId");
        FieldElement rank = queryMatchingPF.addMember(itemRank.rank(), "rank");
        // Where clause
        FieldElement planningFolderElement = queryMatchingPF.addMember(itemRank.planningFolder().id(),
                "planningFolderId");

        FieldElement assignedPlanningFolderElement = queryMatchingPF.addMember(itemRank.assignedPlanningFolder().id(),
                "assignedPlanningFolderId");

        queryMatchingPF.addSelect(id);
        queryMatchingPF.addSelect(itemId);
        queryMatchingPF.addSelect(rank);
        queryMatchingPF.addSelect(assignedPlanningFolderElement);
        queryMatchingPF.addSelect(planningFolderElement);

        BindVariable pfIdVar = new BindVariable("pf_Id");
        queryMatchingPF.addWhere(new EqualityClause(planningFolderElement, EqualityClause.EQUALS, pfIdVar));
        queryMatchingPF.setBindVariableValue(pfIdVar.getName(), pfId);
        BindVariable startingRankVar = new BindVariable("starting_rank");
        // The after flag picks which side of startingRank is paged through and the order direction
        // with it. Both halves make the same choice, so the union pages in one direction.
        if (after == true) {
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.GREATER_THAN, startingRankVar));
        } else {
            queryMatchingPF.addWhere(new EqualityClause(rank, EqualityClause.LESS_THAN, startingRankVar));
        }
        // The value is set once after the branch because both branches use the same variable.
        queryMatchingPF.setBindVariableValue(startingRankVar.getName(), startingRank);
        if (after) {
            queryMatchingPF.addOrderByColumn(rank, 0);
        } else {
            queryMatchingPF.addOrderByColumn(rank, 1);
        }

        /** Get ItemRanks that are in the Semi Universal ProjectId/null PlanningFolderId project. *
         * Sublevel 1. */
        Query querySemiUniversal = new Query();
        // Get initial item ranks
        ItemRankFields itemRank2 = new ItemRankFields();
        // Data to be selected.
        FieldElement id2 = querySemiUniversal.addMember(itemRank2.id(), "id");
        FieldElement itemId2 = querySemiUniversal.addMember(itemRank2.item().id(), "itemId");
        FieldElement rank2 = querySemiUniversal.addMember(itemRank2.rank(), "rank");
        // Where clause
        FieldElement projectElement2 = querySemiUniversal.addMember(itemRank2.project().id(), "projectId");
        FieldElement planningFolderElement2 = querySemiUniversal.addMember(itemRank2.planningFolder().id(),
                "planningFolderId");
        FieldElement assignedPlanningFolderElement2 = querySemiUniversal.addMember(itemRank2
                .assignedPlanningFolder().id(),
                "assignedPlanningFolderId");

        // The column order (id, itemId, rank, assignedPlanningFolderId, planningFolderId) must
        // match the first half for the union.
        querySemiUniversal.addSelect(id2);
        querySemiUniversal.addSelect(itemId2);
        querySemiUniversal.addSelect(rank2);
        querySemiUniversal.addSelect(assignedPlanningFolderElement2);
        querySemiUniversal.addSelect(planningFolderElement2);

        BindVariable projectIdVar2 = new BindVariable("project_Id2");
        querySemiUniversal.addWhere(new EqualityClause(projectElement2, EqualityClause.EQUALS, projectIdVar2));
        querySemiUniversal.setBindVariableValue(projectIdVar2.getName(), projectId);
        querySemiUniversal.addWhere(new NullClause(planningFolderElement2, NullClause.IS_NULL));
        BindVariable startingRankVar2 = new BindVariable("starting_rank2");
        // This branch must agree with the first half's branch on after, or the two halves would
        // page in opposite directions.
        if (after == true) {
            querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.GREATER_THAN, startingRankVar2));
        } else {
            querySemiUniversal.addWhere(new EqualityClause(rank2, EqualityClause.LESS_THAN, startingRankVar2));
        }
        querySemiUniversal.setBindVariableValue(startingRankVar2.getName(), startingRank);
        if (after) {
            querySemiUniversal.addOrderByColumn(rank2, 0);
        } else {
            querySemiUniversal.addOrderByColumn(rank2, 1);
        }

        unionQuery.addQuery(queryMatchingPF);
        unionQuery.addQuery(querySemiUniversal);
        // Paging applies to the union as a whole, ten rows per page: pageNumber 0 starts at offset
        // 0 and pageNumber 3 at offset 30. The product is int arithmetic, so a pageNumber above
        // 214748364 wraps to a negative offset.
        unionQuery.setLimit(10);
        unionQuery.setOffset(pageNumber * 10);
        return (ItemRankList) unionQuery.execute(new ItemRankList());
    }

    /**
     * Query to get the item rank records by planningFolderId or the Artifact Root level unassigned pf.
     *
     * @param projectId  projectid under which we are trying to get all the Item ranks.
     * @param planningFolderId Planning folder id under which we are trying to get all the item ranks.
     * @param assignedPlanningFolderPath  Only get those Item ranks whose assigned planning folder path matches this.
     * @param filters Filters to be applied to the set of ranks
     * @return DataList of ItemRank Data Objects
     * @throws SearchQuerySyntaxException when the query can't be executed
     */
    public static ItemRankList executeGetItemRanksForPFQuery(String projectId, String planningFolderId,
                                                                        String assignedPlanningFolderPath, Filter filters)
                                                                        throws SearchQuerySyntaxException {
        // Create a combiner query which is the union of these sub-queries
        QueryCombiner unionQuery = new QueryCombiner();

        /** Get ItemRanks for Items with a Planning Folder that matches the given Planning Folder. *
         * Sublevel 1. */
        unionQuery.addQuery(getQueryItemRanksNotSemiUniversal(planningFolderId, filters));


        /** Get ItemRanks that are in the Semi Universal ProjectId/null PlanningFolderId project. *
         * Sublevel 1. */
        Query querySemiUniversal = new Query();
        // Get initial item ranks
        ItemRankFields itemRank2 = new ItemRankFields();
        // Data to be selected.
        FieldElement itemId2Element = querySemiUniversal.addMember(itemRank2.item().id(), "itemId");
        FieldElement rank2Element = querySemiUniversal.addMember(itemRank2.rank(), "rank");
        // Where clause
        FieldElement projectElement2 = querySemiUniversal.addMember(itemRank2.project().id(), "projectId");
        FieldElement planningFolderElement2 = querySemiUniversal.addMember(itemRank2.planningFolder().id(), "planningFolderId");
        FieldElement assignedPlanningFolderElement2 = querySemiUniversal.addMember(itemRank2.assignedPlanningFolder()
                .id(), "assignedPlanningFolderId");

        // The columns (itemId, rank, assignedPlanningFolderId) match what
        // getQueryItemRanksNotSemiUniversal selects, in the same order, for the union.
        querySemiUniversal.addSelect(itemId2Element);
        querySemiUniversal.addSelect(rank2Element);
        querySemiUniversal.addSelect(assignedPlanningFolderElement2);

        BindVariable projectIdVar2 = new BindVariable("item_rank_projectId_2");
        querySemiUniversal.addWhere(new EqualityClause(projectElement2, EqualityClause.EQUALS, projectIdVar2));
        querySemiUniversal.setBindVariableValue(projectIdVar2.getName(), projectId);
        querySemiUniversal.addWhere(new NullClause(planningFolderElement2, NullClause.IS_NULL));

        // get all items that are assigned to the right PF
        if (assignedPlanningFolderPath != null) {
            FolderFields folderFields = new FolderFields();
            // Joins the folder on the assigned planning folder; the helper then matches that
            // folder's path or its descendants.
            FieldElement folderIdElement = querySemiUniversal.addMember(folderFields.id(), "folderId");
            querySemiUniversal.addWhere(new EqualityClause(assignedPlanningFolderElement2, EqualityClause.EQUALS,
                    folderIdElement));
            addAssignedToPlanningFolderConstraint(folderFields, assignedPlanningFolderPath, querySemiUniversal);
        }
        // Filters are applied to each half separately; the first half receives them in
        // getQueryItemRanksNotSemiUniversal.
        if (filters != null) {
            querySemiUniversal.addFilter(filters);
        }

        unionQuery.addQuery(querySemiUniversal);


        return (ItemRankList) unionQuery.execute(new ItemRankList());
    }

    /**
     * Query to get the item rank records by planningFolderId that are not at the Artifact Root level unassigned pf.
     *
     * @param planningFolderId Planning folder id under which we are trying to get all the item ranks.
     * @param filters for the table of contents
     * @return Query of ItemRank Data Objects
     * @throws SearchQuerySyntaxException if filter is unreadable
     */

    private static Query getQueryItemRanksNotSemiUniversal(String planningFolderId, Filter filters) throws SearchQuerySyntaxException {
        Query queryMatchingPF = new Query();
        // Get initial item ranks for items with a Planning Folder that matches
        // the given Planning Folder
        ItemRankFields itemRank = new ItemRankFields();
        // Data to be selected.
        FieldElement itemId = queryMatchingPF.addMember(itemRank.item().id(), "itemId");
        FieldElement rank = queryMatchingPF.addMember(itemRank.rank(), "rank");
        // Where clause
        FieldElement assignedPlanningFolderElement = queryMatchingPF.addMember(itemRank.assignedPlanningFolder().id(), "assignedPlanningFolderId");
        FieldElement planningFolderElement = queryMatchingPF.addMember(itemRank.planningFolder().id(), "planningFolderId");


        // select clause
        queryMatchingPF.addSelect(itemId);
        queryMatchingPF.addSelect(rank);
        // This column list is also what the semi universal half of executeGetItemRanksForPFQuery
        // selects, so the two must change together.
        queryMatchingPF.addSelect(assignedPlanningFolderElement);

        // where clause
        BindVariable planningFolderVar = new BindVariable("planningFolderVar");
        // Only the planning folder id restricts this half. It has no project or path condition, so
        // assignedPlanningFolderPath in the caller does not narrow these rows.
        queryMatchingPF.addWhere(new EqualityClause(planningFolderElement, EqualityClause.EQUALS, planningFolderVar));

        // set the bind variables
        queryMatchingPF.setBindVariableValue(planningFolderVar.getName(), planningFolderId);

        // add associated filters
        if (filters != null) {
            queryMatchingPF.addFilter(filters);
        }
        return queryMatchingPF;
    }

}
