/*
 * Declares storage of ItemRank rows, which tie an item to a display position within a planning
 * folder. It also declares lookups by item, by folder paths and by project.
 */
package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.ItemRank;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;

import java.util.Collection;
import java.util.List;

public interface ItemRankRepository extends BaseRepository<ItemRank> {

    /**
     * Creation declares OverflowRankException from the tracker services package, so callers must
     * catch it or pass it on. Each rank carries both a planning folder and an assigned planning
     * folder, as well as the project id.
     */
    ItemRank create(long displayPosition, String item, String planningFolder, String assignedPf, String projId) throws OverflowRankException;

    ItemRank findByItemAndPf(String item, String parentFolder) throws NoSuchObjectException;

    ItemRank findSemiUniversalRank(String item, String parentFolder) throws NoSuchObjectException;

    Collection<ItemRank> findByItem(String item);

    Collection<ItemRank> findByPlanningFolderPathAndAssignedPlanningFolderPath(String projectPath, String pfolder, String apfolder, String exclude);

	Collection<ItemRank> findSemiUniversalRowsByProjectIdAndAssignedPlanningFolderPath(String projectId, String item, String assignedPlanningFolder);

	Collection<ItemRank> findRanksByItemAndPf(String itemId, String parentFolder);

	List<ItemRank> findRanksByProject(String projId);

	@Override
	void remove(ItemRank itemRank);

}
