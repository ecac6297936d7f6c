/*
 * Stores and looks up rank rows that place an item either inside one planning folder or at project
 * level, the "semi-universal" case where no folder key is given. The create method first probes
 * with findByItemAndPf or findSemiUniversalRank and treats their NoSuchObjectException as the
 * signal that no row exists yet. Only then does it build and persist a new ItemRank. The remaining
 * finders bind named-query parameters and return every matching row, including queries that filter
 * by folder paths within a project.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.ItemRank;
import com.galroto.ctf.core.repository.ItemRankRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.types.ItemRankKey;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class ItemRankRepositoryImpl extends BaseRepositoryImpl<ItemRank> implements ItemRankRepository {

    /**
     * Shared by all instances; create uses it only for the debug trace, behind an isDebugEnabled
     * check.
     */
    private static final Logger smLogger = Logger.getLogger(ItemRankRepositoryImpl.class);

    public ItemRankRepositoryImpl() {
        // Passes the entity class to the generic base, which create relies on through
        // super.create.
        super(ItemRank.class);
    }

    @Override
    public ItemRank create(long rank, String itemKey, String pfKey, String projectKey, String assignedPfKey) throws OverflowRankException {
        // The guard means the message string is only concatenated when debug output will actually
        // be written.
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Creating ItemRank with (" + rank + ", " + pfKey + ", " + itemKey + "...)");
        }
        try {

            // A non-empty pfKey means the rank belongs to that planning folder; an empty one makes
            // it a project-wide rank, so the duplicate check must use the matching query.
            if (!StringUtil.isEmpty(pfKey)) {
                // Used only for its exception: a returned row means a duplicate, and
                // NoSuchObjectException jumps to the catch block that does the insert.
                findByItemAndPf(itemKey, pfKey);

                // if this row was found, an exception was not thrown, so we got a duplicate
                throw new SfSystemException("Attempt to create duplicate rank"
                        + " (" + itemKey + ") in planning folder (" + pfKey + ")");
            } else {
                // Same probe for the project-level case, keyed by item and project instead of
                // folder.
                findSemiUniversalRank(itemKey, projectKey);

                // if this row was found, an exception was not thrown, so we got a duplicate
                throw new SfSystemException("Attempt to create duplicate rank"
                        + " (" + itemKey + ") in project (" + projectKey + ")");
            }
        } catch (NoSuchObjectException e) {
            // Check if it is an overflow
            if (rank < 0) {
                // The duplicate check runs before this, so a negative rank is reported only when
                // no row exists yet; for example, rank -5 gives OverflowRankException while 0 is
                // stored normally.
                throw new OverflowRankException(itemKey, rank);
            }

            ItemRank itemRank = new ItemRank();
            // The primary key is the GUID of a freshly generated ItemRankKey, not anything derived
            // from the item or folder.
            ItemRankKey itemRankKey = TfKeyGenerator.generateOldWay(ItemRankKey.class);
            itemRank.setId(itemRankKey.getGuid());
            itemRank.setRank(rank);
            itemRank.setItemId(itemKey);
            // Stored as given, so a project-level rank keeps the empty or null pfKey that sent it
            // down the semi-universal path.
            itemRank.setPlanningFolderId(pfKey);
            itemRank.setProjectId(projectKey);
            itemRank.setAssignedPlanningFolderId(assignedPfKey);

            // Persists through the base repository; the same instance is returned, so callers see
            // the generated id.
            super.create(itemRank);

            return itemRank;
        }
    }

    /**
     * {@inheritDoc}
     */
    public ItemRank findByItemAndPf(String itemId, String pfId) throws NoSuchObjectException {
        // Expects at most one row per item and folder; more than one makes getSingleResult throw
        // NonUniqueResultException, which is not mapped.
        TypedQuery<ItemRank> query = getEntityManager().createNamedQuery("ItemRank.findByItemAndPf", ItemRank.class);
        query.setParameter("itemId", itemId);
        query.setParameter("planningFolderId", pfId);

        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            // Converts JPA's no-result into the domain exception carrying the item id, which
            // create catches to decide it may insert.
            throw new NoSuchObjectException(itemId);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ItemRank findSemiUniversalRank(String itemId, String projectId) throws NoSuchObjectException {
        // Mirrors findByItemAndPf but matches on project, for ranks created without a planning
        // folder key.
        TypedQuery<ItemRank> query = getEntityManager().createNamedQuery("ItemRank.findSemiUniversalRank",
                ItemRank.class);
        query.setParameter("itemId", itemId);
        query.setParameter("projectId", projectId);

        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            // Raised when no project-level row exists for the item; create depends on this path as
            // well.
            throw new NoSuchObjectException(itemId);
        }
    }

    public Collection<ItemRank> findByItem(String itemId) {
        TypedQuery<ItemRank> query = getEntityManager().createNamedQuery("ItemRank.findByItem", ItemRank.class);
        query.setParameter("itemId", itemId);

        // Returns every rank of the item across folders and project level; with no rows the list
        // is empty, not null.
        return query.getResultList();
    }

    /**
     * {@inheritDoc}
     */
    public Collection<ItemRank> findByPlanningFolderPathAndAssignedPlanningFolderPath(String planningFolderPath,
            String projectId, String assignedPlanningFolderPath, String minimumAssignedPlanningFolderPath) {
        // All four values are bound as given, and none is checked for null or emptiness first.
        TypedQuery<ItemRank> query = getEntityManager().createNamedQuery(
                "ItemRank.findByPlanningFolderPathAndAssignedPlanningFolderPath", ItemRank.class);
        query.setParameter("planningFolderPath", planningFolderPath);
        query.setParameter("projectId", projectId);
        query.setParameter("assignedPlanningFolderPath", assignedPlanningFolderPath);
        query.setParameter("minimumAssignedPlanningFolderPath", minimumAssignedPlanningFolderPath);

        return query.getResultList();
    }

    /**
     * {@inheritDoc}
     */
    public Collection<ItemRank> findSemiUniversalRowsByProjectIdAndAssignedPlanningFolderPath(String projectId,
            String assignedPlanningFolderPath, String minimumAssignedPlanningFolderPath) {
        // Project-level counterpart of the folder-path query, filtering on the assigned folder
        // path between the two path arguments.
        TypedQuery<ItemRank> query = getEntityManager().createNamedQuery(
                "ItemRank.findSemiUniversalRowsByProjectIdAndAssignedPlanningFolderPath", ItemRank.class);
        query.setParameter("projectId", projectId);
        query.setParameter("assignedPlanningFolderPath", assignedPlanningFolderPath);
        query.setParameter("minimumAssignedPlanningFolderPath", minimumAssignedPlanningFolderPath);

        return query.getResultList();
    }

    public Collection<ItemRank> findRanksByItemAndPf(String itemId, String pfId) {
        TypedQuery<ItemRank> query = getEntityManager().createNamedQuery("ItemRank.findRanksByItemAndPf",
                ItemRank.class);
        query.setParameter("itemId", itemId);
        query.setParameter("planningFolderId", pfId);

        // Unlike findByItemAndPf, this returns all matches as a list, so zero or several rows
        // cause no exception.
        return query.getResultList();
    }

    public List<ItemRank> findRanksByProject(String projectId) {
        TypedQuery<ItemRank> query = getEntityManager().createNamedQuery("ItemRank.findRanksByProject",
                ItemRank.class);
        query.setParameter("projectId", projectId);

        // Returns a List, not a Collection, so callers can rely on the query's row order.
        return query.getResultList();
    }
}
